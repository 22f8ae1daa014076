/*
 * Immutable pair of a trace code and its priority, set in the constructor and only read
 * afterwards.
 */
package com.ctrip.ubt.mobile.common;

/**
 * Legacy trace handle returned by the deprecated traceWithCode: the trace code and its priority.
 */
public class UBTObject {
    private String type;
    private short priority;

    public UBTObject(String type, short priority) {
        this.type = type;
        this.priority = priority;
    }

    public String getType() {
        return type;
    }

    public short getPriority() {
        return priority;
    }
}
