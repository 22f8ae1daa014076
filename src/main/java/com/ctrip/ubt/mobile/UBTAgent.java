/*
 * Declares the agent's entry points: one-time setup and lifecycle hooks, senders for actions,
 * metrics, monitors, traces, private traces and exposures, page-view tracking, and hooks for
 * hybrid and React Native pages. Most senders have overloads that add an extendedData map or an
 * explicit priority. Callers reach them through a single implementation, so new entry points must
 * be added both here and there.
 */
package com.ctrip.ubt.mobile;

import android.content.Context;

import com.ctrip.ubt.mobile.common.UBTObject;

import java.util.Map;

/**
 * The public API of the agent, implemented by UBTMobileAgent.
 */
public interface UBTAgent {
    /**
     * The context, app id, process flag and environment are given once here. Only the client code
     * can be changed later, through updateClientCode.
     */
    void init(Context mContext, String appID, String clientcode, boolean runInMainProcess, Environment env);

    void updateClientCode(String clientCode);

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onDestory();

    @Deprecated
    void sendEvent(String actionCode, String target, String categoryId, Map<String, Object> customProperty);

    @Deprecated
    void sendEvent(String actionCode, String target, String categoryId, Map<String, Object> customProperty, Map<String, String> extendedData);

    void sendMetric(String metricName, Number value, Map<String, ? extends Object> client_tags);

    void sendMetric(String metricName, Number value, Map<String, ?> client_tags, Map<String, String> extendedData);

    /**
     * priority uses the same short scale as the per-type defaults in DispatcherContext, where 99
     * is the realtime queue.
     */
    void sendMetric(String metricName, Number value, Map<String, ?> tags, short priority);

    void trackMonitor(String metricName, Number value, Map<String, ?> client_tags);

    void trackMonitor(String metricName, Number value, Map<String, ? extends Object> client_tags, Map<String, String> extendedData);

    void trace(String trace_code, Object client_data);

    void trace(String trace_code, Object client_data, short priority);

    void privateTrace(String trace_code, Map<String, String> client_data, Map<String, String> extendedData);

    void trace(String trace_code, Object client_data, Map<String, String> extendedData);

    @Deprecated
    UBTObject traceWithCode(String type);

    void setGlobalVars(Map<String, Object> vars);

    /**
     * Returns an int handle, like the startPageView overloads below.
     */
    int createPageviewIdentify();

    int startPageView(String pageId);

    int startPageView(String pageId, Map<String, Object> attr);

    int startPageView(String pageId, Map<String, Object> attr, Map<String, String> extendedData);

    void endPageView();

    @Deprecated
    void appendCurrentPVAttributes(Map<String, Object> attribute);

    void initDeltaMetric(String metricName, double initialValue);

    void sendDeltaMetric(String metricName, double currentValue, Map<String, String> latestAttr);

    void appTerminated();

    /**
     * Returns the current page as a String map.
     */
    Map<String, String> getCurrentPage();

    String startHybridPage(String hybridPageId);

    void wrapReactJSException(Map rnData);

    /**
     * The code selects the handling. For example, "test_case_record" is routed to the listener
     * held by RecordCaseManager.
     */
    Map<String, String> trackJSLog(String code, Map data);

    void trackExposure(String key, int duration, String data, Map<String, String> extendedData);
}
