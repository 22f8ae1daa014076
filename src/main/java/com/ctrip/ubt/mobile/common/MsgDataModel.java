/*
 * Holds one event's pending Wire builder and turns it into a Message when asked. Callers create it
 * with the type and priority, may cache it, and call makeMessage once the page view to attach is
 * known. makeMessage changes the shared builder, so building the same model twice keeps the first
 * page view unless the second call passes another one.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.Exposure;
import com.ctrip.ubt.protobuf.Malfunction;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

/**
 * An event whose message is not built yet: its type, priority, Wire builder and routing key.
 * Exposures also carry the page they target.
 */
public class MsgDataModel {
    private UBTDataType dataType;
    private short priority;
    private Object dataBuilder;
    private String routing_key;
    private String ctTargetPage;

    public MsgDataModel(UBTDataType dataType, short priority, Object dataBuilder, String routingKey) {
        this(dataType, priority, dataBuilder, routingKey, null);
    }

    public MsgDataModel(UBTDataType dataType, short priority, Object dataBuilder, String routingKey, String ctTargetPage) {
        this.dataType = dataType;
        this.priority = priority;
        this.dataBuilder = dataBuilder;
        this.routing_key = routingKey;
        this.ctTargetPage = ctTargetPage;
    }

    /**
     * Builds the payload for this type. A non-null targetPv binds the event to that page view
     * (its pvid and page). Sid and payload meta are left to the collector and the agent. Returns
     * null when the builder does not fit the type or building fails.
     */
    public Message makeMessage(PageView targetPv) {
        try {
            // The single payload field set in the switch decides what kind of payload this
            // becomes.
            Payload.Builder payload = new Payload.Builder();
            // Boxed: a builder with no ts gives null here, which falls back to the current time
            // below.
            Long ts;
            // The schema version. Metric and trace payloads, private traces included, use "3", and
            // every other type uses "1".
            String version = "1";
            switch (dataType) {
                case m_action:
                    // The cast throws ClassCastException when the builder does not match dataType,
                    // and the catch below turns that into a null result.
                    UserAction.Builder action = (UserAction.Builder) dataBuilder;
                    if (targetPv != null) {
                        // Overwrites any pvid and page already in the builder. With targetPv null,
                        // the builder's own values stay.
                        action.pvid(targetPv.pvid).page(targetPv.page);
                    }
                    ts = action.ts;
                    payload.action(action.build());
                    break;
                case m_metric:
                    UserMetric.Builder metric = (UserMetric.Builder) dataBuilder;
                    if (targetPv != null) {
                        metric.pvid(targetPv.pvid).page(targetPv.page);
                    }
                    ts = metric.ts;
                    version = "3";
                    payload.metric(metric.build());
                    break;
                case m_monitor:
                    Monitor.Builder monitor = (Monitor.Builder) dataBuilder;
                    if (targetPv != null) {
                        monitor.pvid(targetPv.pvid).page(targetPv.page);
                    }
                    ts = monitor.ts;
                    payload.monitor(monitor.build());
                    break;
                case m_trace:
                // Private traces share the UserTrace builder and version with normal traces. Only
                // the payload field they go into differs.
                case m_private:
                    UserTrace.Builder trace = (UserTrace.Builder) dataBuilder;
                    if (targetPv != null) {
                        trace.pvid(targetPv.pvid).page(targetPv.page);
                    }
                    ts = trace.ts;
                    version = "3";
                    if (dataType == UBTDataType.m_private) {
                        payload.privateTrace(trace.build());
                    } else {
                        payload.trace(trace.build());
                    }
                    break;
                case m_malfunction:
                    Malfunction.Builder malfunction = (Malfunction.Builder) dataBuilder;
                    if (targetPv != null) {
                        malfunction.pvid(targetPv.pvid).page(targetPv.page);
                    }
                    ts = malfunction.ts;
                    payload.malfunction(malfunction.build());
                    break;
                case m_exposure:
                    Exposure.Builder exposure = (Exposure.Builder) dataBuilder;
                    if (targetPv != null) {
                        exposure.pvid(targetPv.pvid).page(targetPv.page);
                    }
                    ts = exposure.ts;
                    payload.exposure(exposure.build());
                    break;
                // Any type without a case above returns null without building anything.
                default:
                    LogCatUtil.e("MsgDataModel", "makeMessage, unsupported type:" + dataType);
                    return null;
            }

            // The type name and the ordinal both come from the enum, so m_metric gives the type
            // "m_metric" with its declaration index as typeId.
            Message message = new Message(dataType.name(), dataType.ordinal(), version, priority,
                    (ts != null) ? ts : System.currentTimeMillis(), payload.build(), routing_key);
            message.setLocalUBTDataType(dataType);
            return message;
        } catch (Throwable e) {
            LogCatUtil.e("MsgDataModel", "makeMessage exception", e);
        }

        return null;
    }

    public UBTDataType getDataType() {
        return dataType;
    }

    public short getPriority() {
        return priority;
    }

    public Object getDataBuilder() {
        return dataBuilder;
    }

    public String getRouting_key() {
        return routing_key;
    }
}
