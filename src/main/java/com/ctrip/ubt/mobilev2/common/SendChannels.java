/*
 * Lists the three channels a package can go out on: TCP, HTTP and TCP_IPV6.
 */
package com.ctrip.ubt.mobilev2.common;

/**
 * 发送通道
 */
public enum SendChannels {
    TCP,
    HTTP,
    TCP_IPV6
}
