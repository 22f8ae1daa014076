/*
 * Declares the hooks UBT calls on an app-supplied proxy: page view identifier creation, page view
 * start and end notifications, and the hand-off of metrics and traces. The metric and trace hooks
 * receive the still-open builder together with the refer page view id, priority, routing key and
 * options. They return a UBTProxyResult that tells UBT whether to send the event itself.
 */
package com.ctrip.ubt.proxy;

import com.ctrip.ubt.mobile.common.UBTCachePVModel;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A proxy the app sets with UBTMobileAgent.setUbtAgentProxy. It is told about page views and may
 * take metrics and traces; what it leaves unhandled UBT sends itself. It can send through
 * UBTMobileAgent.sendMetricFromProxy / sendTraceFromProxy.
 */
public interface IUBTAgentProxy {
    AtomicInteger createPageViewIdentifyProxy(AtomicInteger currentPVIdentify);

    String createPageViewIdentifyWithID(String prePageId, int currentPVIdentify, String referRelateID);

    void endPageViewProxy();

    void endPageViewWithIDProxy(int referRelativeID);

    void endPageViewWithIDProxy(String preRefer, String preReferPageId);

    void sendPageViewProxy(String referPVId, UBTCachePVModel model);

    UBTProxyResult sendMetricProxy(UserMetric.Builder builder, String referPVId, short priority, String routingKey, Map<String, String> options);

    UBTProxyResult sendTraceProxy(UserTrace.Builder builder, String referPVId, short priority, String routingKey, Map<String, String> options);
}
