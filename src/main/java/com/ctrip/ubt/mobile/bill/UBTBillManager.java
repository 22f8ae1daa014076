/*
 * Counts tracking messages into per-minute bill records and uploads them to a report service. The
 * batch entry points group messages by event type, minute window and, in one path, app version,
 * then pass each group to the private addUBTEvent. That method builds a BillModel and either saves
 * it through BillDBManager or queues it in BillQueue. startUploadBill schedules a timer that calls
 * uploadBill, which reads rows of past minutes from the database in batches, posts them as JSON
 * and removes rows only after a success response. Nothing is recorded or scheduled while
 * DispatcherContext's openBill is false.
 */
package com.ctrip.ubt.mobile.bill;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.bill.store.BillDBManager;
import com.ctrip.ubt.mobile.bill.store.BillQueue;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTDataType;
import com.ctrip.ubt.mobile.metric.SystemInfoMetric;
import com.ctrip.ubt.mobile.util.AppStatus;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.protobuf.MapFieldEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton from a lazy holder class; the one instance owns the upload timer and the isUploading
 * guard, so they are shared by every caller.
 */
public class UBTBillManager {
    private static final String LOG_TAG = "UBTBillManager";
    /**
     * Assigned only after schedule succeeds, so a failed start leaves the earlier value.
     */
    private Timer timer = null;
    /**
     * Rows per post. A batch of exactly this size means more rows may be waiting, so uploadBill
     * loops; a smaller batch ends the loop after its post.
     */
    private static int BillSendLimit = 100;
    public static UBTBillManager getInstance() {
        return UBTBillManagerHolder.INSTANCE;
    }

    /**
     * One task object for the whole instance; it passes "timer" as the source, so uploadBill skips
     * these runs while the app is in the background.
     */
    private TimerTask uploadBillTask = new TimerTask() {

        @Override
        public void run() {
            uploadBill("timer");
        }
    };
    /**
     * True for the whole of uploadBill, so a call that arrives while an upload loop is running
     * returns at once. Set by compareAndSet, so two calls at once cannot both start.
     */
    private final AtomicBoolean isUploading = new AtomicBoolean(false);

    /**
     * The JVM creates INSTANCE on the first getInstance call, once, even with several threads.
     */
    private static class UBTBillManagerHolder {

        private static final UBTBillManager INSTANCE = new UBTBillManager();

    }

    // 一次批量的bill上报
    public void sendUBTDataHandleWithStep(List<Message> msgList, String pptId, UBTEventStep step) {
        // Each distinct event type, app version and offer minute becomes one bill with its count;
        // for example three messages of one type and version offered at 10:00:05, 10:00:40 and
        // 10:01:10 give two bills, with counts 2 and 1.
        if(msgList == null || msgList.isEmpty()) {
            return;
        }
        try {
            Map<String, Long> ubtCountMap = new HashMap<>();
            for (Message message : msgList) {
                // Negative type ids and ids that valueOf does not map are skipped, so they are
                // never counted.
                if(message == null || message.getTypeId() < 0) {
                    continue;
                }
                UBTDataType type = UBTDataType.valueOf(message.getTypeId());
                if(type == null) {
                    continue;
                }
                String eventType = BillModel.parseBillEventType(type);
                // eventType -> appver -> windowsts
                String key = eventType + "-" + getAppVerFromMessage(message) + "-" + String.valueOf(getCurrentWindowTs(message.getOfferTime()));

                // First sight of a key gives 1; each later message with the same key adds 1.
                long count = ubtCountMap.containsKey(key) ? 1 + ubtCountMap.get(key) : 1;
                ubtCountMap.put(key, count);
            }
            if(!ubtCountMap.isEmpty()) {
                for (Map.Entry<String, Long> entry : ubtCountMap.entrySet()) {
                    if(entry == null || TextUtils.isEmpty(entry.getKey()) || !entry.getKey().contains("-")) {
                        continue;
                    }
                    // With an empty app version the key looks like "A--60000", which split turns
                    // into three parts, so the length check still passes and the substring below
                    // yields "".
                    String[] datas = entry.getKey().split("-");
                    if(datas == null || datas.length < 3) {
                        continue;
                    }
                    // Always saved to the DB. An unparsable window becomes 0, which the private
                    // addUBTEvent replaces with the current minute. The app version lies between
                    // the first and the last "-", since it may hold "-" itself.
                    String appVer = entry.getKey().substring(datas[0].length() + 1, entry.getKey().lastIndexOf("-"));
                    addUBTEvent(datas[0], step, entry.getValue(), pptId, appVer, true, parseLong(datas[datas.length - 1]));
                }
            }
        } catch (Exception e) {
            // An exception here stops the loop, so groups not yet reached are not saved.
            e.printStackTrace();
        }
    }

    /**
     * Empty or non-numeric text gives 0, which the private addUBTEvent treats as "use the current
     * minute".
     */
    private long parseLong(final String data) {
        if(TextUtils.isEmpty(data)) {
            return 0;
        }
        try {
            return Long.parseLong(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Scans the payload meta agent list for the first entry keyed "appver" and returns its value;
     * a missing payload, meta or list gives "".
     */
    private String getAppVerFromMessage(Message message) {
        if(message == null) {
            return "";
        }
        try {
            if(message.getPayload() == null || message.getPayload().payload_meta == null) {
                return "";
            }
            List<MapFieldEntry> agent = message.getPayload().payload_meta.agent;
            if(agent == null) {
                return "";
            }

            for(int index = 0 ; index < agent.size() ; index++) {
                if(agent.get(index) == null) {
                    continue;
                }
                String key = agent.get(index).key;
                if("appver".equals(key)) {
                    return agent.get(index).value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // 一次批量的bill上报
    public void addUBTEvent(List<Message> msgList, UBTEventStep step, String pptId, boolean isSaveToDB) {
        // Same grouping as sendUBTDataHandleWithStep but keyed only by event type and minute;
        // every group gets the current app version from SystemInfoMetric, and the caller picks DB
        // or queue.
        if(msgList == null || msgList.isEmpty()) {
            return;
        }

        Map<String, Long> ubtCountMap = new HashMap<>();
        for (Message message : msgList) {
            if(message == null || message.getTypeId() < 0) {
                continue;
            }
            UBTDataType type = UBTDataType.valueOf(message.getTypeId());
            if(type == null) {
                continue;
            }
            String eventType = BillModel.parseBillEventType(type);

            String key = eventType + "-" + String.valueOf(getCurrentWindowTs(message.getOfferTime()));

            long count = ubtCountMap.containsKey(key) ? 1 + ubtCountMap.get(key) : 1;
            ubtCountMap.put(key, count);
        }

        String appVer = SystemInfoMetric.getAppVer();
        if(!ubtCountMap.isEmpty()) {
            for (Map.Entry<String, Long> entry : ubtCountMap.entrySet()) {
                if(entry == null || TextUtils.isEmpty(entry.getKey()) || !entry.getKey().contains("-")) {
                    continue;
                }
                String[] datas = entry.getKey().split("-");
                if(datas == null || datas.length < 2) {
                    continue;
                }
                // datas[1] is the minute window; an offer time of 0 or less gave window 0, which
                // becomes the current minute.
                addUBTEvent(datas[0], step, entry.getValue(), pptId, appVer, isSaveToDB, parseLong(datas[1]));
            }
        }
    }

    // 单条bill的上报
    public void addUBTEvent(UBTDataType eventType, UBTEventStep step, long count, long contextWindowTs) {
        // Defaults the report type to "unknown" and sends the bill to the in-memory queue rather
        // than straight to the DB.
        addUBTEvent(eventType, step, count, "unknown", false, contextWindowTs);
    }

    // 单条bill的上报
    public void addUBTEvent(UBTDataType eventType, UBTEventStep step, long count, String pptId, boolean isSaveDB, long contextWindowTs) {
        // The context time is floored to its minute, for example 125000 becomes 120000; a value of
        // 0 or less is passed as -1 so the current minute is used.
        addUBTEvent(BillModel.parseBillEventType(eventType), step, count, pptId, SystemInfoMetric.getAppVer(), isSaveDB, contextWindowTs > 0 ? getCurrentWindowTs(contextWindowTs) : -1);
    }


    // event -> step
    private void addUBTEvent(String eventType, UBTEventStep step, long count, String pptId, String appVer, boolean isSaveToDB, long contextWindowTs) {

        // Zero or negative counts and a null step record nothing.
        if (count <= 0 || step == null) {
            return;
        }

        if (!DispatcherContext.getInstance().openBill()) {
            return;
        }

        String appId = UBTInitiator.getInstance().getMcdConfigAPPID();
        // windowTs is always the minute the bill is recorded, while billContextWindow is the
        // minute its events belong to, falling back to the recording minute.
        long currentWindowTs = getCurrentWindowTs(System.currentTimeMillis());
        long billContextWindow = (contextWindowTs <= 0) ? currentWindowTs : contextWindowTs;
        BillModel billItem = new BillModel(eventType, step.getDescription(), currentWindowTs, billContextWindow, count, appId, appVer);

        // The pptId is stored as the report type, which saveBillItems uses as part of the key for
        // merging rows.
        billItem.setReportType(pptId);
        // A DB save merges at once into a matching row; a queued bill is saved later by the
        // queue's background task.
        if (isSaveToDB) {
            BillDBManager.getInstance().saveBillItems(billItem);
        } else {
            BillQueue.getInstance().enqueue(billItem);
        }
    }

    /**
     * First run after 5 s, then every billIntervalMin minutes, for example 5 → 300,000 ms. The
     * same TimerTask can be scheduled only once, so a second call throws IllegalStateException,
     * which is caught here. A non-positive interval also throws and is caught. Either way the
     * timer made by that call is cancelled, so its thread ends.
     */
    public void startUploadBill() {
        Timer uploadTimer = null;
        try {
            if (!DispatcherContext.getInstance().openBill()) {
                return;
            }
            uploadTimer = new Timer("UbtUploadBill");
            // The long literal makes the product long, so a large minute count does not overflow
            // int.
            long interval = DispatcherContext.getInstance().billIntervalMin() * 60000L;
            uploadTimer.schedule(uploadBillTask, 5000L, interval);
            timer = uploadTimer;
        }catch (Exception e){
            if (uploadTimer != null) {
                uploadTimer.cancel();
            }
            e.printStackTrace();
        }
    }

    /**
     * Floors a millisecond time to the start of its minute, for example 125000 becomes 120000; 0
     * or negative gives 0.
     */
    private long getCurrentWindowTs(long timestamp) {
        if (timestamp <= 0) {
            return 0;
        }
        return timestamp - timestamp % 60000L;
    }

    public void uploadBill(String source) {
        // Quick exits: an upload already running, or the agent in restrict mode.
        if (isUploading.get() || UBTMobileAgent.getInstance().isRestrictMode()) {
            return;
        }
        //timer会在onpause时,仍然上报,此时暂时不上报
        if("timer".equals(source) && !AppStatus.getInstance().isAppOnForeground()) {
            return;
        }

        // The earlier get is only a shortcut; this compareAndSet is what lets only one caller
        // through.
        if (!isUploading.compareAndSet(false, true)) {
            return;
        }
        // A one-element array because the anonymous listener can only change an effectively final
        // variable. Two non-2xx responses end the loop; so does a 2xx post whose rows were not
        // removed.
        final int[] httpFailCount = new int[]{0};
        // Starting at the limit makes the loop body run at least once.
        int sendCount = BillSendLimit;
        while (sendCount >= BillSendLimit && httpFailCount[0] < 2) {

            JSONObject uploadData = new JSONObject();
            List<Long> msgIds = new ArrayList<>();

            try {
                // Only rows whose windowTs is before the current minute are read, so rows recorded
                // this minute wait for a later run.
                List<BillModel> queryList = BillDBManager.getInstance().query(sendCount, getCurrentWindowTs(System.currentTimeMillis()));
                if (queryList == null || queryList.isEmpty()) {
                    break;
                }

                // The real batch size; fewer rows than the limit means the table is drained and
                // the loop ends after this post.
                sendCount = queryList.size();
                JSONArray billList = new JSONArray();
                for (int i = 0; i < queryList.size(); i++) {
                    BillModel item = queryList.get(i);
                    // Null items are skipped and their ids are not collected, so they are never
                    // removed by this batch.
                    if (item != null) {
                        billList.put(item.toUploadData());
                        msgIds.add(item.getId());
                    }
                }
                if (billList.length() < 1) {
                    break;
                }

                uploadData.put("head", getSOAHeader());
                uploadData.put("ubtBills", billList);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (uploadData.length() < 1) {
                break;
            }

            // Kept so the response check can tell whether this post added an HTTP failure.
            final int failCountBefore = httpFailCount[0];
            // The returned body is what parseResponseData checks; the listener only counts non-2xx
            // status codes.
            String responseData = HttpDownUtil.sendPost(getRequestUrl(), uploadData.toString(), true, new HttpDownUtil.HttpPostFinishedListener() {
                @Override
                public void onPostFinished(String serverUrl, int statusCode, String message) {
                    if (statusCode >= 200 && statusCode < 300) {
                        // 200
                    } else {
                        httpFailCount[0] += 1;
                    }
                }
            });
            LogCatUtil.d(LOG_TAG, "uploadBill post count:" + sendCount + ";responseData:" + responseData);
            // Rows are removed only when the response body has code 1. Otherwise they stay in the
            // DB for a later run, and this run stops so the same rows are not posted again.
            if (!parseResponseData(responseData, msgIds) && httpFailCount[0] == failCountBefore) {
                break;
            }
        }
        // Cleared after the loop so the next timer or manual call can start an upload.
        isUploading.set(false);
    }

    /**
     * Returns true only when the rows were removed.
     */
    private boolean parseResponseData(String responseData, List<Long> msgIds) {
        // An empty or null body counts as failure and removes nothing.
        if (TextUtils.isEmpty(responseData)) {
            return false;
        }
        try {
            JSONObject responseJson = new JSONObject(responseData);
            // optInt gives 0 when "code" is missing or not a number, so such a body is a failure.
            int code = responseJson.optInt("code");
            if (code == 1 && BillDBManager.getInstance().remove(msgIds)) {
                LogCatUtil.d(LOG_TAG, "uploadBill success, remove count:" + (msgIds == null ? -1 : msgIds.size()));
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the request head: client version, cid, a fixed syscode "32", the app id, and an
     * extension array holding one entry named vid with the value from getVid. An exception leaves
     * a partly filled head, which is still sent.
     */
    private JSONObject getSOAHeader() {
        JSONObject head = new JSONObject();
        JSONArray patch = new JSONArray();
        try {
            head.put("cver", UBTInitiator.getInstance().getMcdConfigAPPVer());
            head.put("cid", UBTInitiator.getInstance().getConfigRequestCid());
            head.put("syscode", "32");
            head.put("appid", UBTInitiator.getInstance().getMcdConfigAPPID());

            JSONObject extData = new JSONObject();
            extData.put("name", "vid");
            extData.put("value", UBTMobileAgent.getInstance().getVid());
            patch.put(extData);
            head.put("extension", patch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return head;
    }

    /**
     * PRD uses the https production endpoint and any other environment the http test endpoint.
     * When isOverseaUrlTranform is true, the production host is swapped for the overseas host;
     * test URLs keep their host because the prefix does not match.
     */
    private String getRequestUrl() {
        String requestUrl = "";
        if(UBTInitiator.getInstance().getEnvironment() == Environment.PRD) {
            requestUrl = "https://m.vendor.example/restapi/soa2/33314/json/report";
        } else {
            requestUrl = "http://m.uat.staging.example/restapi/soa2/33314/json/report";
        }

        if(UBTInitiator.getInstance().isOverseaUrlTranform() && requestUrl.startsWith("https://m.vendor.example/restapi/soa2/")) {
            requestUrl = requestUrl.replaceFirst("https://m.vendor.example/", "https://m.oversea.example/");
        }
        return requestUrl;
    }
}
