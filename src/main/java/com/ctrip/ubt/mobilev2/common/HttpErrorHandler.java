/*
 * Turns HTTP sending failures into "sdk_internal_error" user-metric messages. logTCPResponseError
 * and logAllConnectIpFail each keep their own timestamp and send at most one report per TIME_LIMIT
 * (60000 ms). Each report carries the stored latest_success_pvid and latest_clean_db_info
 * settings. httpSendError passes the message through FillSid.fillSid, converts it with
 * makeMetricUBTData and sends it in real time over HTTP, saving it to the DB when that send fails.
 */
package com.ctrip.ubt.mobilev2.common;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.bill.UBTBillManager;
import com.ctrip.ubt.mobile.bill.UBTEventStep;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTData;
import com.ctrip.ubt.mobile.common.UBTDataType;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.mobilev2.collect.FillSid;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.mobilev2.upload.HTTPSendData;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserMetric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpErrorHandler {
    private final static String LOG_TAG = "UBTMobileAgent-HttpErrorHandler" ;
    private static final long TIME_LIMIT = 60 * 1000;
    private long tcpResponseErrorTs = 0;
    private int errorCount = 0;
    private long firstRecordErrorTs = 0;
    public static HttpErrorHandler getInstance(){
        return HttpErrorHandlerHolder.INSTANCE;
    }
    private static class HttpErrorHandlerHolder{
        private static final HttpErrorHandler INSTANCE = new HttpErrorHandler();
    }

    private long allConnectIpFailTs = 0;


    /**
     * Goes through logTCPResponseError and is rate-limited with it; the code lands in the report's
     * code field and the message in errorInfo.
     */
    public void httpErrorCollect(String code, String domain, String message) {
        Error error = new Error("sender.http", domain);
        error.setCode(code);
        error.setCustomerMessage(message);
        HttpErrorHandler.getInstance().logTCPResponseError(error);
    }

    /*
     * sends at most one tcp response error metric per TIME_LIMIT.
     */


    public void logTCPResponseError(Error error) {
        try {
            if (null != error) {
                // The timestamp starts at 0, so the first call always reports. After that, an
                // error at 0 s is sent, one at 30 s is dropped and one at 60 s is sent. The
                // timestamp is set after httpSendError returns, whatever the send's outcome.
                if ((System.currentTimeMillis() - tcpResponseErrorTs) >= TIME_LIMIT) {
                    Map data = new HashMap();
                    data.put("code", error.getCode());
                    data.put("domain", error.getDomain());
                    data.put("message", error.getMessage());
                    data.put("errorInfo", error.getCustomerMessage());

                    data.put("latest_success_pvid", getLatestSuccessPvId());
                    data.put("latest_clean_db_info", getLatestCleanDBInfo());

                    Message msg = UBTMobileAgent.getInstance().makeCustomerUserMetricMsg("sdk_internal_error", 1, data);
                    httpSendError(msg);
                    tcpResponseErrorTs = System.currentTimeMillis();
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
    }

    public void logAllConnectIpFail(Error error) {
        try {
            if (null != error) {
                // Has its own timestamp, so an all-IPs failure is reported even right after a TCP
                // response error; code and domain are fixed to -204 and sender.http.
                if ((System.currentTimeMillis() - allConnectIpFailTs) >= TIME_LIMIT) {
                    Map data = new HashMap();
                    data.put("code", "-204");
                    data.put("domain", "sender.http");
                    data.put("message", error.getMessage());
                    data.put("errorInfo", error.getCustomerMessage());

                    data.put("latest_success_pvid", getLatestSuccessPvId());
                    data.put("latest_clean_db_info", getLatestCleanDBInfo());

                    Message msg = UBTMobileAgent.getInstance().makeCustomerUserMetricMsg("sdk_internal_error", 1, data);
                    httpSendError(msg);
                    allConnectIpFailTs = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void httpSendError(Message msg) {
        try {
            if (null == msg) { return; }
            // A null message or the useHttpSendError switch being off ends the call with nothing
            // sent or stored.
            if (!DispatcherContext.getInstance().useHttpSendError()) { return; }
            List<Message> list = new ArrayList<>();
            list.add(msg);
            // The first returned message replaces the original; if fillSid returns null or an
            // empty list, the original is sent unchanged.
            List<Message> finalList = FillSid.fillSid(list);
            if (null != finalList && finalList.size() >= 1) {
                msg = finalList.get(0);
            }
            UBTData data = makeMetricUBTData(msg);
            boolean ret = HTTPSendData.getInstance().realTimeSendUBTData(data);

            // A failed realtime send stores the message in the DB instead of dropping it. Only a
            // successful send is recorded in UBTBillManager, as one m_metric sent over http.
            if (!ret) {
                DBManager.saveMessages(Collections.singletonList(msg));
            } else {
                UBTBillManager.getInstance().addUBTEvent(UBTDataType.m_metric, UBTEventStep.UBTEventStepSend, 1L,"http",true, msg.getOfferTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Lays out a metric payload as UBTData. The body list holds pvid, ts, page, metric_name,
     * metric_value, tags and sequence in that order, and six common fields follow as agent, appid,
     * cid, vid, sid and custvars. Positions, not names, identify each value. A null message or
     * payload yields null, and a payload without a metric yields a UBTData with no body or common
     * fields.
     */
    public static UBTData makeMetricUBTData(Message message) {
        //check payload is valid or not.
        if(message==null||message.getPayload()==null){
            return null;
        }
        UBTData result = new UBTData("m_metric","3");
        UserMetric metric = message.getPayload().metric;
        if(metric!=null) {
            List<Object> bodyList = new ArrayList<>();
            bodyList.add(metric.pvid);
            bodyList.add(metric.ts);
            bodyList.add(metric.page);
            bodyList.add(metric.metric_name);
            bodyList.add(metric.metric_value);
            Map tags = TypeConvertUtil.mapFieldEntryToMap(metric.tags);
            bodyList.add(tags);
            bodyList.add(metric.sequence);
            Payload.PayloadMeta pm = message.getPayload().payload_meta;
            if (pm != null) {
                result.addCommon(TypeConvertUtil.mapFieldEntryToMap(pm.agent));
                result.addCommon(pm.appid);
                result.addCommon(pm.cid);
                result.addCommon(pm.vid);
                result.addCommon(metric.sid);
                result.addCommon(TypeConvertUtil.mapFieldEntryToMap(pm.custvars));
            }else{
                result.addCommon(new HashMap<String, String>());
                result.addCommon(UBTMobileAgent.getInstance().getAppID());
                result.addCommon(UBTMobileAgent.getInstance().getClientCode());
                result.addCommon(UBTMobileAgent.getInstance().getVid());
                result.addCommon(metric.sid);
                result.addCommon(new HashMap<String, String>());
            }
            result.putBody(bodyList);
        }
        return result;
    }

    /**
     * These settings readers return an empty string when the key was never stored.
     */
    public static String getLatestSuccessPvId(){
        return ConfigService.getSettings(DispatcherContext.getInstance().getContext(),"latest_success_pvid","");
    }

    public static String getLatestSuccessPvTs(){return ConfigService.getSettings(DispatcherContext.getInstance().getContext(),"latest_success_pv_ts","");}

    private static String getLatestCleanDBInfo() {
        return ConfigService.getSettings(DispatcherContext.getInstance().getContext(), "latest_clean_db_info", "");
    }

    /**
     * Sends a fixed test report and skips the rate limit because it calls httpSendError directly;
     * a null or empty code is sent as an empty string.
     */
    public void testHttpGetUBTData(String code) {
        Map data = new HashMap();
        code = TextUtils.isEmpty(code) ? "" : code;
        data.put("code", code);
        data.put("domain", "sender.http");
        data.put("message", "just for testing...");
        data.put("errorInfo", "customer error testing...");

        data.put("latest_success_pvid", getLatestSuccessPvId());
        data.put("latest_clean_db_info", getLatestCleanDBInfo());
        Message msg = UBTMobileAgent.getInstance().makeCustomerUserMetricMsg("sdk_internal_error", 1, data);
        httpSendError(msg);
    }
}
