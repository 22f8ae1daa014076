/*
 * An immutable answer a proxy returns for a metric or trace, read by UBT through its two getters.
 */
package com.ctrip.ubt.proxy;

/**
 * What the proxy did with a metric or trace. proxyHandle false means UBT sends it as usual;
 * needTopicSend asks UBT to send a handled one now as well.
 */
public class UBTProxyResult {
    private final boolean proxyHandle;
    private final boolean needTopicSend;

    /**
     * needTopicSend defaults to false, so UBT does not also send an event the proxy has handled.
     */
    public UBTProxyResult(boolean proxyHandle) {
        this(proxyHandle, false);
    }

    public UBTProxyResult(boolean proxyHandle, boolean needTopicSend) {
        this.proxyHandle = proxyHandle;
        this.needTopicSend = needTopicSend;
    }

    public boolean isProxyHandle() {
        return proxyHandle;
    }

    public boolean isNeedTopicSend() {
        return needTopicSend;
    }
}
