/*
 * Two-value enum that selects a sender queue, with REALTIME and NORMAL declared as static aliases.
 */
package com.ctrip.ubt.mobile.common;

/**
 * Sender queue of a message: the realtime table or the normal one.
 */
public enum UBTPriorityType {
    UBTPriorityHigh,
    UBTPriorityNormal;

    /**
     * Aliases, not extra constants: ConfigManager switches on UBTPriorityHigh/UBTPriorityNormal
     * while the senders are created with REALTIME/NORMAL, so both names must be the same constant.
     */
    public static final UBTPriorityType REALTIME = UBTPriorityHigh, NORMAL = UBTPriorityNormal;
}
