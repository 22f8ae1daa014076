package com.ctrip.ubt.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.bill.UBTBillManager;
import com.ctrip.ubt.mobile.bill.UBTEventStep;
import com.ctrip.ubt.mobile.common.CacheMsgDataModel;
import com.ctrip.ubt.mobile.common.DeltaMetricModel;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.IRecordCaseListener;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.MsgDataModel;
import com.ctrip.ubt.mobile.common.UBTCacheLRU;
import com.ctrip.ubt.mobile.common.UBTCachePVModel;
import com.ctrip.ubt.mobile.common.UBTDataType;
import com.ctrip.ubt.mobile.common.UBTObject;
import com.ctrip.ubt.mobile.common.WriteSequence;
import com.ctrip.ubt.mobile.metric.CDNCheck;
import com.ctrip.ubt.mobile.metric.LoadTimeMetric;
import com.ctrip.ubt.mobile.metric.ReactExceptionHandle;
import com.ctrip.ubt.mobile.metric.SystemInfoMetric;
import com.ctrip.ubt.mobile.service.CoreConfigInfoManager;
import com.ctrip.ubt.mobile.service.DiscardKeyService;
import com.ctrip.ubt.mobile.util.AppStatus;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.EmulatorUtils;
import com.ctrip.ubt.mobile.util.JsonUtil;
import com.ctrip.ubt.mobile.util.LimitedQueue;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.PxDipUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;
import com.ctrip.ubt.mobile.util.UUIDUtil;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.mobilev2.collect.FillSid;
import com.ctrip.ubt.mobilev2.common.HttpErrorHandler;
import com.ctrip.ubt.mobilev2.upload.SendDataUtils;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Exposure;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.Malfunction;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.Payload;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;
import com.ctrip.ubt.proxy.IUBTAgentProxy;
import com.ctrip.ubt.proxy.UBTProxyResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class UBTMobileAgent implements UBTAgent {
    /**
     * Visitor id placed in every payload meta. getInnerVid fills it once and then keeps returning
     * it; it stays empty while blockUBT is set.
     */
    public    String                                                vid                    = "";
    /**
     * Optional proxy. When set, identify creation, page-view start/end and, unless disabled,
     * metric and trace sends are offered to it first.
     */
    private   IUBTAgentProxy                                        ubtAgentProxy;
    private   String                                                clientCode;
    /**
     * Loaded from the UBT_LAST_ACTIONTIME config entry during base setup and written back by
     * updateSessionInfo on termination; LoadTimeMetric.check also receives it.
     */
    public    volatile  long                                        lastActionTime;
    private   Environment                                           currentEnv;
     private   String                                               appID;
    /**
     * Identify created for the sdk_app_launch page view sent during base setup in the main
     * process.
     */
    private   int                                                   defaultPvIdentify;

    /**
     * Snapshot of latestPv taken whenever a page view is ended; genExposureBuilder uses it to
     * credit exposures to the page that was just left.
     */
    private  PageView                                               endPageViewPv          = null;
    /**
     * Tri-state cache: null means the main-process check has not produced an answer yet.
     * isRunInMainProcess fills it, and fast_init may replace it with the caller's flag when the
     * main-process check is blocked.
     */
    private   Boolean                                               runInMainProcess       = null;
    /**
     * Last network type the receiver wrote into meta; a broadcast with the same type skips the
     * meta and agent update.
     */
    private   String                                                saveAccess             = "";
    /**
     * USB connection state as "1" or "0", updated only by USB broadcasts and exposed through
     * getCurrentUSBStatus.
     */
    private   String                                                usbStatus              = "0";

    // time when UBT init started
    private   long                                                  ubtStartTs             = 0;
    /**
     * Capacity of referQueue: at most five refer actions are kept, the oldest dropped first by the
     * LimitedQueue.
     */
    private   int                                                   referQueueSize         = 5;
    /**
     * Ordered history of trace refer actions; genTraceBuilder reads its joined string form as the
     * previous refer before appending a new entry.
     */
    private   LimitedQueue<String>                                  referQueue             = new LimitedQueue<>(referQueueSize);
    // queue holding the latest three page views
    private   LimitedQueue<PageView.Builder>                        latestPVQueue          = new LimitedQueue<>(3);
    /**
     * Cap on sectionCacheList. Once 200 events wait for a section page view,
     * isContextCorrelationSend sends new ones at once without section context instead of caching
     * them.
     */
    private static final  int                                       CacheListLimitSize     = 200;
    /**
     * Broadcast action for USB state; added to the receiver's filter next to connectivity changes
     * so one receiver handles both.
     */
    private static final  String                                    USBACTION              = "android.hardware.usb.action.USB_STATE";
    /**
     * Set by setNeedBlockUBT. When true, both init overloads stop after pre_init and getInnerVid
     * never generates a visitor id.
     */
    private   boolean                                               blockUBT               = false;
    // whether restrict mode is on
    private   boolean                                               restrictMode           = false;
    /**
     * Highest numeric PVSpecify identify seen on a page view. needAddToCache refuses to cache
     * events that point at a lower identify, since that page view has already gone out.
     */
    private   long                                                  currentMaxPvIdentify   = 0;

    /**
     * Keeps the access and usb entries current in two places at once: the meta map, used when the
     * agent list is rebuilt, and the agent list inside glcommonBuilder, which payload meta copies
     * directly.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String access = SystemInfoMetric.getNetType(context);
                if (!saveAccess.equals(access)) {
                    meta.put("access", access);
                    glcommonBuilder = updateCommonBuilderMeta(glcommonBuilder, "access", access);
                    saveAccess = access;
                }
                // Connectivity broadcasts also land here; for them usbcurrentStatus stays "0" and
                // is only logged, so the stored USB status changes only on real USB broadcasts.
                boolean isUSB = USBACTION.equals(intent.getAction());
                String usbcurrentStatus = "0";
                if (isUSB && intent.getExtras() != null) {
                    // A missing "connected" extra reads as false, so a USB broadcast without it
                    // records "0".
                    boolean isConnected = intent.getExtras().getBoolean("connected");
                    if (isConnected) {
                        usbcurrentStatus = "1";
                    }
                    if (!usbStatus.equals(usbcurrentStatus)) {
                        meta.put("usb", usbcurrentStatus);
                        glcommonBuilder = updateCommonBuilderMeta(glcommonBuilder, "usb", usbcurrentStatus);
                        usbStatus = usbcurrentStatus;
                    }
                }

                LogCatUtil.i("UBTMobileAgent", "networkChangeReceiver on receive, network change to:" + access + ";usb:" + usbcurrentStatus);
            }catch (Throwable e){
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
        }
    };

    /**
     * Holder-class idiom: the instance is created when UBTMobileAgentHolder is first loaded, which
     * the JVM does once and in a thread-safe way.
     */
    public static UBTMobileAgent getInstance() {
        return UBTMobileAgentHolder.instance;
    }

    /**
     * With true, checkEvent still records the API bill step but skips both the repeat and the
     * per-second limits.
     */
    public void setCloseUBTLimit(boolean closeUBTLimit) {
        this.closeUBTLimit = closeUBTLimit;
    }

    /**
     * Returns false for every event until the dispatcher context finishes init or while the server
     * has disabled event adding. Page views and exposures then pass without the discard list;
     * every other key is dropped when DiscardKeyService marks it for discard.
     */
    private boolean preCheckKeyIsValid(String type, String key) {
        if (!DispatcherContext.getInstance().contextInitHasComplete() || DispatcherContext.getInstance().addEventDisabled()) {
            LogCatUtil.e("UBTMobileAgent", "Context Init not Complete or Server Set UBT-SDK DISABLED....." + "Event type:" + type);
            return false;
        }

        if ("m_pv".equals(type) || "m_exposure".equals(type)) {
            return true;
        }

        return !DiscardKeyService.getInstance().isNeedToDiscard(key);
    }

    // limits both repeated events of the same type and events per second
    private boolean checkEvent(final String type, final String key, UBTDataType dataType, long timestamp) {
        // The API bill entry is recorded before any limit check, so billing counts events that are
        // later dropped as overloaded.
        UBTBillManager.getInstance().addUBTEvent(dataType, UBTEventStep.UBTEventStepApi, 1, timestamp);

        if(closeUBTLimit){
            return true;
        }

        boolean sended = true;
        long actualValue = -1;
        long limitedValue = -1;
        // Repeats are counted per event category (the type such as m_action, compared
        // case-insensitively), not per key. A change of type restarts the count at 1. With the
        // default threshold of 200, the 201st consecutive event of one type is refused.
        if (prevEventType != null && prevEventType.equalsIgnoreCase(type)) {
            long currentRepeat = maxRepeatStat.incrementAndGet();
            long thresHoldRepeat = DispatcherContext.getInstance().getConfigLong("EVENT_THRESHOLD_MAXREPEAT", 200);
            if (currentRepeat > thresHoldRepeat) {
                // Loss metrics are sent only for the first ten events over the limit (counts 201
                // to 210 with the default), so a long burst cannot flood the pipeline with its own
                // loss reports.
                if(currentRepeat <= thresHoldRepeat + 10){
                    sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.Repeat_Num.incrementAndGet(), makeDropDataInfo(type, key, String.valueOf(currentRepeat),
                            MsgLoseMetric.LoseReason.drop_by_repeat.name(), true), timestamp);
                }
                actualValue = currentRepeat;
                limitedValue = thresHoldRepeat;
                sended = false;
            }
        } else {
            prevEventType = type;
            maxRepeatStat.getAndSet(1);
        }

        // Per-second window keyed by the epoch second. The first event of a new second resets both
        // counters and forces sended back to true, even if the repeat check above refused it. That
        // event is not counted itself, so with the default 300 the event that raises the count to
        // 301 within the same second is the first one dropped.
        long currentSecond = System.currentTimeMillis() / 1000;
        if (currentSecond > currentStatSecond) {
            currentStatSecond = currentSecond;
            maxPerSecondStat.getAndSet(0);
            maxRepeatStat.getAndSet(1);
            sended = true;
        } else {
            long maxPerSecondThreshold = DispatcherContext.getInstance().getConfigLong("EVENT_THRESHOLD_MAXPERSECOND", 300);
            long currentPerSecond = maxPerSecondStat.incrementAndGet();
            if (currentPerSecond > maxPerSecondThreshold) {
                if(currentPerSecond <= maxPerSecondThreshold + 10){
                    sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.MaxPerSec_Num.incrementAndGet(), makeDropDataInfo(type, key, String.valueOf(currentPerSecond),
                            MsgLoseMetric.LoseReason.drop_by_maxpersec.name(), true), timestamp);
                }
                actualValue = currentPerSecond;
                limitedValue = maxPerSecondThreshold;
                sended = false;
            }
        }

        // A refused event adds an overload bill step and writes the actual and limit values to the
        // frequency warning log and to logcat.
        if (!sended) {
            UBTBillManager.getInstance().addUBTEvent(dataType, UBTEventStep.UBTEventStepApiOverload, 1, timestamp);

            String result = "用户操作频率达到的限流配置" +
                    "," + "actualValue:" + actualValue + ";limitedValue:" + limitedValue;

            LogCatUtil.logWarningForLimitedFrequency(key, type, result);
            LogCatUtil.w("UBTMobileAgent", result);
        }
        return sended;
    }

    /**
     * While restrict mode is on, addPackProtobuf and addToProtobufSend drop every message after
     * billing it as restricted, and base setup stops before the meta map and common builder are
     * built.
     */
    public void setRestrictMode(boolean restrictMode) {
        this.restrictMode = restrictMode;
        // allow to reinit ubt when leaving restrict mode
        if (!restrictMode) {
            initialized.compareAndSet(true, false);
        }
    }

    public boolean isRestrictMode() {
        return this.restrictMode;
    }

    /**
     * A null context is only logged; the method still goes on. prevPageViewID is seeded from the
     * persisted PVID (0 when none is stored), so new pvids continue the numbering of earlier
     * launches.
     */
    public void pre_init(Context mContext) {
        if (null == mContext) {
            Log.e("UBTMobileAgent", "FATAL ERROR, UBT init context is null");
        }
        // init dispatcher context.
        DispatcherContext.getInstance().initUBTContext(mContext);

        AppStatus.getInstance().setApplicationContext(mContext);
        prevPageViewID = new AtomicInteger(CoreConfigInfoManager.getInstance().getPVID(0));
    }

    /**
     * Must run before init to take effect, because init reads blockUBT right after pre_init. The
     * dispatcher context is initialised here even when blocking, so context-dependent calls still
     * work.
     */
    public void setNeedBlockUBT(boolean block,  Context context){
        this.blockUBT = block;

        if (null == context) {
            Log.e("UBTMobileAgent", "FATAL ERROR, UBT init context is null");

            return;
        }

        // init dispatcher context.
        DispatcherContext.getInstance().initUBTContext(context);

        Log.w("UBTMobileAgent", "need Block ubt:" + this.blockUBT);
    }

    /**
     * Runs pre_init on every call, then, unless blocked, fast_init with the shared thread pool as
     * the executor.
     */
    @Override
    public void init(Context mContext, String appID, String clientcode, boolean runInMainProcess, Environment env) {
        // init dispatcher context and prev PVID info.
        pre_init(mContext);

        if (blockUBT) {
            Log.w("UBTMobileAgent", "Block ubt not init.");

            return;
        }

        fast_init(mContext, appID, clientcode, runInMainProcess, env, null);
    }

    /**
     * Same as the four-argument-plus-env overload, but lets the host supply the executor that runs
     * the background setup.
     */
    public void init(Context mContext, String appID, String clientcode, boolean runInMainProcess, Environment env, Executor executor) {
        // init dispatcher context and prev PVID info.
        pre_init(mContext);

        if (blockUBT) {
            Log.w("UBTMobileAgent", "Block ubt not init.");

            return;
        }

        fast_init(mContext, appID, clientcode, runInMainProcess, env, executor);
    }

    private void fast_init(final Context mContext, final String appID, final String clientcode, final boolean runInMainProcess,
                           final Environment env, Executor executor) {
        // Only the first call after creation, or after setRestrictMode(false) reset the flag, does
        // the setup; later calls just replace the client code in the field and in the common
        // builder.
        if (!initialized.compareAndSet(false, true)) {
            //update clientcode
            clientCode = clientcode;
            glcommonBuilder.cid(clientCode);

            return;
        }

        // Start timestamp of this init; LoadTimeMetric.check receives it later to compute load
        // time.
        ubtStartTs = System.currentTimeMillis();

        this.appID = appID;

        // The first app id seen becomes the MCD config app id only when none was set before.
        if (TextUtils.isEmpty(UBTInitiator.getInstance().getMcdConfigAPPID())) {
            UBTInitiator.getInstance().setMcdConfigAPPID(appID);
        }

        clientCode = clientcode;

        // Uses the application context when one is available and falls back to the given context,
        // which may itself be null.
        final Context finalMContext = (null == mContext || null == mContext.getApplicationContext()) ? mContext : mContext.getApplicationContext();

        // Main-process detection normally compares package and process name; when UBTInitiator
        // blocks that check, the caller-supplied flag is used instead.
        this.runInMainProcess = isRunInMainProcess(finalMContext);
        if (UBTInitiator.getInstance().isBlockMainProcessCheck()) {
            this.runInMainProcess = runInMainProcess;
        }

        currentEnv = env;

        // setup deviceId
        vid = getInnerVid(finalMContext);

        // The setup runs on the high-priority pool. Until ubtInitSucceed is set, addPackProtobuf
        // parks messages in noInitMessageList. A host executor, when given, runs it instead.
        Runnable initTask = new Runnable() {

            @Override
            public void run () {
                try {
                    // The ordering matters: UBTInitiator setup, then base parameters (meta, common
                    // builder, launch page view), then the receiver, and only then the success
                    // flag and flush of parked messages.
                    UBTInitiator.getInstance().initializeUBT(finalMContext, UBTMobileAgent.this.runInMainProcess, env, true);

                    initBaseParameter(finalMContext, true);

                    // register network change receiver
                    IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    intentFilter.addAction(USBACTION);
                    finalMContext.registerReceiver(networkChangeReceiver, intentFilter);
                    ubtInitSucceed = true;
                    handleNotInitMessage();
                } catch (Throwable e) {
                    // A failed setup still sets the flag and flushes, so parked messages are sent
                    // with whatever meta exists rather than stay in the list forever.
                    ubtInitSucceed = true;
                    handleNotInitMessage();
                    LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
                }
            }
        };
        // The high-priority pool is given 8 as its second argument; its meaning is defined in
        // UBTThreadPool.
        if (executor != null) {
            executor.execute(initTask);
        } else {
            UBTThreadPool.executeHighPriority(initTask, 8);
        }
    }

    @Override
    public void updateClientCode(String clientCode){
        this.clientCode = clientCode;
        glcommonBuilder.cid(clientCode);
    }

    // base parameter for ubtAgent
    private void initBaseParameter(final Context mContext, boolean notWaiting) {
        // Runs on the background init task. The sequence file and the loss-metric tag are set up
        // first, and prevPageViewID is reloaded if pre_init left it at 0. Restrict mode stops
        // before any meta exists, and a sub-process stops before the launch page view. In the main
        // process the step sends sdk_app_launch with the latest successful pvid and timestamp,
        // adds the emulator and proxy entries, draws the dispatcher random value, runs the
        // load-time check and finally raises the debug-mode alert.
        try {
            WriteSequence.sidFileInit(mContext);

            MsgLoseMetric.initTag(appID, "3.0");

            // add for PV
            if (prevPageViewID.get() == 0) {
                prevPageViewID = new AtomicInteger(CoreConfigInfoManager.getInstance().getPVID(0));
            }

            // Default 0 when no previous session stored an action time.
            lastActionTime = DispatcherContext.getInstance().getConfigLong("UBT_LAST_ACTIONTIME", 0);

            if (restrictMode) {
                return;
            }

            addMeta(mContext);

            //create a glcommonBuilder

            glcommonBuilder = makeCommonBuilder();

            if (runInMainProcess == false) {
                //do nothing for SUB-PROCESS...
                return;
            }

            try {
                // The launch page view gets its own fresh identify, which is also announced to the
                // proxy if one is set.
                defaultPvIdentify = createPageviewIdentify();
                //LaunchFinishPV
                Map<String, Object> launchAttr = new HashMap<>();
                launchAttr.put("latest_success_pvid", HttpErrorHandler.getLatestSuccessPvId());
                launchAttr.put("latest_success_pv_ts", HttpErrorHandler.getLatestSuccessPvTs());

                AppStatus.sendUBTPageView("sdk_app_launch", defaultPvIdentify, launchAttr);

                updateMetaInThread(mContext);

                DispatcherContext.getInstance().genUBTRandom();

                LoadTimeMetric.getInstance().check(mContext, ubtStartTs, lastActionTime);
            } catch (Throwable e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }

            //check device debug
            UBTQRDebug.getInstance().debugModelAlert();

        } catch (Throwable e) {
            // The fallback still leaves a visitor id and a builder with an agent list after any
            // failure, so later payload meta can be filled.
            if (TextUtils.isEmpty(vid)) {
                vid = getInnerVid(mContext.getApplicationContext());
            }

            if (glcommonBuilder.agent == null) {
                glcommonBuilder = makeCommonBuilder();
            }

            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private void updateMetaInThread(final Context mContext){
        // Adds the emu and proxy entries to meta and patches the same entries into the shared
        // builder's agent list. If a lookup throws, only the entries gathered so far are patched
        // in.
        Map<String, String> updateMetaData = new HashMap<>();
        try{
            updateMetaData.put("emu", String.valueOf(EmulatorUtils.isEmulator(mContext)));
            updateMetaData.put("proxy", SystemInfoMetric.getProxy(mContext));
            meta.putAll(updateMetaData);
        }catch (Exception e){
            e.printStackTrace();
        }
        glcommonBuilder = updateCommonBuilderMeta(glcommonBuilder,updateMetaData);
    }

    private void addMeta(final Context mContext){
        Map<String, String> systemInfo;
        int info_size = 0;
        // launchId goes in first, so it is present even if the system-info lookup below throws.
        String launchId = String.valueOf(WriteSequence.createLaunchId());

        meta.put("launchId", launchId);

        try {
            systemInfo = SystemInfoMetric.getSystemInfo(mContext);
            if (systemInfo != null && systemInfo.size() > 0) {
                meta.putAll(systemInfo);
                info_size = systemInfo.size();
            }
        } catch (Throwable e){
            e.printStackTrace();
        }

        // persist_vid comes from LoadTimeMetric, which receives the current vid to store; the
        // returned value is what goes into meta.
        String persist_vid = LoadTimeMetric.getInstance().updateVidToPersist(vid);

        meta.put("persist_vid", persist_vid);
        meta.put("os", "Android");
        // Records how many system-info entries were merged, 0 when the lookup failed or returned
        // nothing.
        meta.put("sysInfoSize", String.valueOf(info_size));
    }

    private List<MapFieldEntry> makeCommonAgent() {
        // Returns null for an empty meta map; otherwise each entry becomes a MapFieldEntry, and
        // String.valueOf turns a null value into the text "null".
        List<MapFieldEntry> agent = null;
        try{
            if (meta == null || meta.isEmpty()) {
                return null;
            }
            agent = new ArrayList<>();
            for (Map.Entry<String, String> entry : meta.entrySet()) {
                if (entry != null) {
                    agent.add(new MapFieldEntry(entry.getKey(), String.valueOf(entry.getValue())));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return agent;
    }

    // make a glcommon builder
    private Common.Builder makeCommonBuilder() {
        // Custvars are set only when global vars exist, so an empty envMap leaves them unset;
        // makePayloadMeta fills them in later once setGlobalVars adds data.
        Common.Builder commonBuilder = new Common.Builder();
        try {
            commonBuilder.appid(appID);
            commonBuilder.vid(vid);
            commonBuilder.cid(clientCode);
            commonBuilder.agent(makeCommonAgent());
            if (envMap != null && !envMap.isEmpty()) {
                commonBuilder.custvars(makeCommonEnv());
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return commonBuilder;
    }

    private Common.Builder updateCommonBuilderMeta(Common.Builder commonBuilder, String key, String value) {
        // Replaces one agent entry: the last entry with the same key is removed and the new one
        // appended, so an updated key always moves to the end of the list. When the builder has no
        // agent list, nothing is added.
        try {
            if (!TextUtils.isEmpty(key)) {
                int pos = -1;
                List<MapFieldEntry> agent = commonBuilder.agent;
                if (agent != null) {
                    for (int i = 0; i < agent.size(); i++) {
                        if (key.equals(agent.get(i).key)) {
                            pos = i;
                        }
                    }
                    if (pos >= 0) {
                        agent.remove(pos);
                    }
                    agent.add(new MapFieldEntry(key, value));
                }
                commonBuilder.agent(agent);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return commonBuilder;
    }

    private Common.Builder updateCommonBuilderMeta(Common.Builder commonBuilder, Map<String, String> meta) {
        // Bulk form of the single-key update: for each map entry, the last matching agent entry is
        // removed and a fresh one appended; an empty or null map leaves the builder untouched.
        try {
            if (meta == null || meta.isEmpty()) {
                return commonBuilder;
            }
            int pos;
            List<MapFieldEntry> agent = commonBuilder.agent;
            if (agent != null) {
                for (Map.Entry<String, String> entry : meta.entrySet()) {
                    if (entry != null) {
                        pos = -1;
                        for (int i = 0; i < agent.size(); i++) {
                            if (entry.getKey().equals(agent.get(i).key)) {
                                pos = i;
                            }
                        }
                        if (pos >= 0) {
                            agent.remove(pos);
                        }
                        agent.add(new MapFieldEntry(entry.getKey(), entry.getValue()));
                    }
                }
            }
            commonBuilder.agent(agent);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return commonBuilder;
    }

    private Common.Builder updateCommonBuilderEnv(Common.Builder commonBuilder) {
        // Re-applies appid, vid and cid along with the custvars, so the shared builder carries
        // current identity values after setGlobalVars.
        try {
            commonBuilder.appid(appID);
            commonBuilder.vid(vid);
            commonBuilder.cid(clientCode);
            commonBuilder.custvars(makeCommonEnv());
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return commonBuilder;
    }

    private List<MapFieldEntry> makeCommonEnv() {
        // Always returns a list, empty when no global vars are set; null values become the text
        // "null".
        List<MapFieldEntry> customVars_proto = new ArrayList<>();
        try {
            if (envMap != null && !envMap.isEmpty()) {
                for (Map.Entry<String, Object> entry : envMap.entrySet()) {
                    if (entry != null) {
                        customVars_proto.add(new MapFieldEntry(entry.getKey(), String.valueOf(entry.getValue())));
                    }
                }
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage());
            e.printStackTrace();
        }

        return customVars_proto;
    }

    private void addPackProtobuf(Message message) {
        // Every new message passes through here. Restrict mode drops it after billing it as
        // restricted; before init it is parked; otherwise payload meta is attached and the message
        // is queued.
        if (restrictMode) {
            UBTBillManager.getInstance().addUBTEvent(message.getLocalUBTDataType(), UBTEventStep.UBTEventStepApiRestricted, 1, (message != null) ? message.getOfferTime() : System.currentTimeMillis());

            return;
        }

        // Decided under the lock that handleNotInitMessage flushes under, so a message is either
        // sent here or parked before the flush, never parked after it.
        synchronized (noInitMessageList) {
            if (!ubtInitSucceed) {
                noInitMessageList.add(message);
                LogCatUtil.d("UBTMobileAgent", "ubt init not complete, add message to temp list. size:"+noInitMessageList.size());
                return;
            }
        }
        // Meta is attached here rather than when the message is built, so a parked message picks
        // up the vid and agent that exist at flush time.
        message.setPayload(fillPayLoadMeta(message.getPayload(), message.getRouting_key()));

        addToProtobufSend(message, false);
    }

    private Message fillMetaInMessage(Message msg) {
        // Only after init succeeded is meta attached; before that the message is returned
        // unchanged. Used for messages the caller delivers itself.
        if (msg != null && ubtInitSucceed) {
            msg.setPayload(fillPayLoadMeta(msg.getPayload(), msg.getRouting_key()));
        }

        return msg;
    }

    private void addToProtobufSend(Message message, boolean sync) {
        if (restrictMode) {
            UBTBillManager.getInstance().addUBTEvent(message.getLocalUBTDataType(), UBTEventStep.UBTEventStepApiRestricted, 1, (message != null) ? message.getOfferTime() : System.currentTimeMillis());

            return;
        }
        // set expire time
        long ttl = DispatcherContext.getInstance().getTTLByType(message.getType());
        message.setExpireTime(message.getOfferTime() + ttl);
        Collector.getInstance().enqueue(message);
        LogCatUtil.d("UBTMobileAgent", "addToProtobufSend saveToDB:" + sync);
    }

    private void handleNotInitMessage(){
        // Sends parked messages in arrival order under the list's lock, then clears the list.
        // Messages arriving meanwhile wait on the lock and, with the flag already set, go straight
        // through.
        LogCatUtil.d("UBTMobileAgent", "handleNotInitMessage size:" + noInitMessageList.size() + ";initSucceed:" + ubtInitSucceed);
        synchronized (noInitMessageList) {
            if(noInitMessageList.size() > 0) {
                for (int i = 0; i < noInitMessageList.size(); i ++ ) {
                    Message msg = noInitMessageList.get(i);
                    msg.setPayload(fillPayLoadMeta(msg.getPayload(), msg.getRouting_key()));

                    addToProtobufSend(msg, false);
                }

                noInitMessageList.clear();
            }
        }
    }

    private Payload fillPayLoadMeta(Payload eventPayload, String routing_key){
        // Returns a rebuilt copy of the payload carrying fresh payload meta. A null payload, or a
        // failure while building, yields null, which replaces the message's payload.
        if (eventPayload == null){
            return null;
        }

        try {
            Payload.PayloadMeta meta = makePayloadMeta(vid, routing_key).build();
            return eventPayload.newBuilder().payload_meta(meta).build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean needResetAgent(List<MapFieldEntry> agent){

        boolean needResetAgent = false;

        try {
            if (agent == null || agent.isEmpty()) {
                return true;
            }
            int agentSize = agent.size();
            needResetAgent = (meta != null && !meta.isEmpty() && meta.size() > agentSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return needResetAgent;
    }

    private Payload.PayloadMeta.Builder makePayloadMeta(String vid, String routing_key) {
        // Repairs the shared builder on demand before copying from it: creates it if null, adds a
        // missing vid, rebuilds a stale agent list and fills empty custvars. The payload meta
        // takes appid, vid and cid from the fields, and agent and custvars from the builder; a
        // non-empty routing key becomes a one-element routing list.
        if (glcommonBuilder == null) {
            glcommonBuilder = makeCommonBuilder();
        } else {
            if (!TextUtils.isEmpty(vid) && TextUtils.isEmpty(glcommonBuilder.vid)) {
                glcommonBuilder.vid(vid);
            }

            if (!meta.isEmpty() && needResetAgent(glcommonBuilder.agent)) {
                glcommonBuilder.agent(makeCommonAgent());
            }

            if (!envMap.isEmpty() && (glcommonBuilder.custvars == null || glcommonBuilder.custvars.isEmpty())) {
                glcommonBuilder.custvars(makeCommonEnv());
            }
        }
        Payload.PayloadMeta.Builder payload_meta = new Payload.PayloadMeta.Builder();
        payload_meta.appid = appID;
        payload_meta.vid = vid;
        payload_meta.cid = clientCode;
        payload_meta.agent = glcommonBuilder.agent;
        payload_meta.custvars = glcommonBuilder.custvars;
        if (!TextUtils.isEmpty(routing_key)) {
            List<String> routing_keys = new ArrayList<>();
            routing_keys.add(routing_key);
            payload_meta.routing_keys = routing_keys;
        }

        return payload_meta;
    }

    /**
     * Set through setCloseUBTLimit; true bypasses both rate limits in checkEvent.
     */
    private boolean closeUBTLimit = false;
    /**
     * Epoch second of the current per-second window in checkEvent.
     */
    private long currentStatSecond;
    /**
     * Global vars from setGlobalVars. They become the payload custvars, and its UID entry is what
     * getInnerUid and getCommonDataForDebug report.
     */
    private Map<String, Object> envMap;
    /**
     * Device and session info (system info, launchId, access, usb, emu, proxy and more). It
     * becomes the agent list of every payload meta.
     */
    private Map<String, String> meta;
    /**
     * Guards fast_init so its setup runs once, until setRestrictMode(false) resets it.
     */
    private AtomicBoolean initialized;
    /**
     * Becomes true when background init ends, whether it succeeded or failed; until then
     * addPackProtobuf parks messages.
     */
    private volatile boolean ubtInitSucceed = false;
    /**
     * Category of the last event checkEvent saw, used to detect consecutive repeats.
     */
    private volatile String prevEventType = "";
    private AtomicLong maxRepeatStat = new AtomicLong(0);
    private AtomicLong maxPerSecondStat = new AtomicLong(0);
    /**
     * Page-view payloads pushed by pageViewSend; sendPVDurationMetric pops the newest to measure
     * how long it lasted.
     */
    private Stack<Payload> pvUBTDataHolder;
    private List<Message> noInitMessageList;
    /**
     * Shared identity and agent data copied into every payload meta; replaced or patched by init,
     * setGlobalVars, the receiver and makePayloadMeta.
     */
    private Common.Builder glcommonBuilder = new Common.Builder();
    /**
     * Page view that section-correlated events attach to. Set by the first page view after an end,
     * and cleared by every endPageView variant.
     */
    private PageView currentPageViewBySection = null;

    private UBTMobileAgent() {
        // The hybrid maps hold five entries and the identity map ten, in LRU order; the two caches
        // and the parked list are synchronized wrappers so single adds and removes are
        // thread-safe.
        envMap = new HashMap<>();
        meta = new HashMap<>();

        initialized = new AtomicBoolean(false);
        pvUBTDataHolder = new Stack<>();
        preAttrMap = new HashMap<>();
        hybridPvMapping = new UBTCacheLRU<>(5, 5);
        hybridV2PvMapping = new UBTCacheLRU<>(5, 5);
        pvIdentify = new AtomicInteger(0);
        cachedPVIdentify = new AtomicInteger(-1);
        pvIdentityPvMapping = new UBTCacheLRU<>(10, 10);
        pvTopicDataCacheList = Collections.synchronizedList(new ArrayList<CacheMsgDataModel>(20));
        sectionCacheList = Collections.synchronizedList(new ArrayList<CacheMsgDataModel>(20));
        noInitMessageList = Collections.synchronizedList(new ArrayList<Message>(500));
        currentStatSecond = System.currentTimeMillis() / 1000;
    }

    /**
     * Page id of the most recent page view of any kind, native or hybrid; it becomes the prevpage
     * of the next one and the fallback page of events. "undefine" until the first page view.
     */
    private volatile String prevPageID = "undefine";
    /**
     * Last assigned page-view id. Native, hybrid and React page views each increment it, and it is
     * persisted through CoreConfigInfoManager so numbering continues after restart.
     */
    private AtomicInteger prevPageViewID = new AtomicInteger(0);
    private AtomicBoolean isHybridPageView = new AtomicBoolean(false);
    private AtomicBoolean isReactPageView = new AtomicBoolean(false);

    // latest native pv
    private PageView nativePv = null;
    // only hybrid pv
    private PageView hybridPv = null;
    // only crn pv.
    private PageView reactPv = null;

    /**
     * Most recent page view of any kind; the default target for pvid and page on actions, metrics,
     * monitors, traces, malfunctions and exposures.
     */
    private PageView latestPv = null;

    /**
     * Attributes of the latest page view as JSON, reported under "info" by getCurrentPage.
     */
    private String  pvAttrMapJson = "";

    /**
     * The lifecycle callbacks from UBTAgent do nothing in this agent.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestory() {

    }

    private void sendPVDurationMetric() {
        // Pops only the newest pushed page view and reports its age in seconds; for example, a
        // page view stamped 10,000 ms reported at 12,500 ms gives 2.5. Extra data passes through
        // the page-flow filter into the metric tags.
        try {
            if (pvUBTDataHolder.isEmpty()) {
                return;
            }
            long ts = System.currentTimeMillis();
            Payload pop = pvUBTDataHolder.pop();
            if (pop.pv != null) {
                Map<String, String> tags = new HashMap<>();
                tags.put("page", pop.pv.page);
                long duration = ts - pop.pv.ts;

                if (pop.pv.extra_data != null && !pop.pv.extra_data.isEmpty()) {
                    tags.putAll(TypeConvertUtil.filterPageFlowMapFieldEntryToMap(pop.pv.extra_data));
                }

                sendMetric("sdk_app_pv_duration", Double.valueOf(duration / 1_000f), tags);
            }
        } catch (Throwable t) {
            LogCatUtil.e("UBTMobileAgent", t.getMessage());
        }
    }

    @Override
    @Deprecated
    public void sendEvent(String actionCode,
                          String target,
                          String categoryId,
                          Map<String, Object> customProperty) {

        // Forwards with no extended data, so no routing key is used.
        sendEvent(actionCode, target, categoryId, customProperty, null);
    }

    @Override
    @Deprecated
    public void sendEvent(String actionCode,
                          String target,
                          String categoryId,
                          Map<String, Object> customProperty,
                          Map<String, String> extendedData) {

        // Validates the action code, applies the key filter and rate limit, attributes the action
        // to a page view chosen by log_from, and queues it at once with no section caching.
        try {
            long current = System.currentTimeMillis();
            // Invalid codes are reported through the data-loss metric. Its value is the running
            // count of argument errors, and its tags come from makeDropDataInfo.
            if (actionCode == null || actionCode.trim().length() < 1 || !LogCatUtil.validateKey(actionCode)) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:type为空.Ignore userAction event.");
                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_action", actionCode, "", "", false), current);

                return;
            }

            if (!preCheckKeyIsValid("m_action", actionCode)) {
                return;
            }

            if (!checkEvent("m_action", actionCode, UBTDataType.m_action, current)) {
                LogCatUtil.w("UBTMobileAgent", "lose sendEvent data, Event type is:" + actionCode);
                LogCatUtil.logWarningForKey(actionCode, "ACTION");

                return;
            }

            // Works on a copy so the log_from and unique-id entries added later never show up in
            // the caller's map.
            Map<String, Object> customPropertyNew = (customProperty == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(customProperty);
            short priority = DispatcherContext.getInstance().getPriorByType("m_action", (short) 4);

            UserAction.Builder actionBuilder = new UserAction.Builder();
            actionBuilder.ts(current);

            customPropertyNew = appendLogFromNative(customPropertyNew, false);
            PageView targetPageView = latestPv;
            String log_from = String.valueOf(customPropertyNew.get("log_from"));
            // Events marked embedded keep the latest page view; otherwise hybrid and crn events
            // use the last hybrid or React page view, even when a native page opened after it.
            if (!isEmbedded(customPropertyNew)) {
                if ("hybrid".equals(log_from)) {
                    targetPageView = hybridPv;
                } else if ("crn".equals(log_from)) {
                    targetPageView = reactPv;
                }
            }

            if (targetPageView != null) {
                actionBuilder.pvid(targetPageView.pvid);
                actionBuilder.page(targetPageView.page);
            } else {
                // Without any page view in memory, the stored PVID is used, falling back to the
                // in-memory counter when storage holds 0.
                int cachePvId = CoreConfigInfoManager.getInstance().getPVID(0);
                actionBuilder.pvid((long) (cachePvId == 0 ? prevPageViewID.get() : cachePvId));
                actionBuilder.page(prevPageID);
            }

            actionBuilder.action_code(actionCode);
            actionBuilder.target(target);
            actionBuilder.category(categoryId);
            actionBuilder.realtime(0);

            List<MapFieldEntry> props = new ArrayList<>();
            for (String key : customPropertyNew.keySet()) {

                props.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(customPropertyNew.get(key))));
            }

            actionBuilder.extra_data(props);
            boolean needSend = true;
            Message message = isContextCorrelationSend(new MsgDataModel(UBTDataType.m_action, priority, actionBuilder, getOptionDataByKey(extendedData, "Routing_keys")), false);
            if (message != null) {
                message.setLocalUBTDataType(UBTDataType.m_action);
                addPackProtobuf(message);
            } else {
                needSend = false;
            }
            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke sendEvent. sended:" + needSend);
            LogCatUtil.logWarningForKey(actionCode, "ACTION");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    @Override
    public void sendMetric(String metricName, Number value, Map<String, ? extends Object> client_tags) {
        // Priority comes from config for m_metric with 3 as the default.
        short priority = DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3);
        sendMetric(metricName, value, client_tags, priority);
    }

    @Override
    public void sendMetric(String metricName, Number value, Map<String, ?> client_tags, Map<String, String> extendedData) {
        // With no extended data, the metric goes to the proxy or is sent at once. Otherwise
        // Strategy "99" raises it to real-time priority, and PVSpecify decides the page. An empty
        // or "-1" value sends now, and ContextType "ContextTypeSection" sends it through the
        // section cache. A known identify takes that page view's page and pvid with relation
        // status 4.1. An unknown identify is cached until its page view arrives, unless it is
        // already below the highest identify seen, in which case it is sent tagged 4.4.
        short priority = DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3);
        if (extendedData == null || extendedData.isEmpty()) {
            UserMetric.Builder builder = genUserMetricBuilder(metricName, value, client_tags, priority, null);

            UBTProxyResult ubtProxyResult = callProxySendMetric(builder, "", priority, null, null, client_tags);

            if (ubtProxyResult != null && ubtProxyResult.isProxyHandle()) {
                metricProxyHandlerListener(ubtProxyResult, builder, priority, null);
            } else {
                metricSend(builder, priority, null, false);
            }
            return;
        }

        String routingKey = extendedData.get("Routing_keys");
        String specifyValue = extendedData.get("PVSpecify");
        String strategy = extendedData.get("Strategy");
        String contextType = extendedData.get("ContextType");
        if (strategy != null && "99".equals(strategy)) {
            priority = 99;
        }

        UserMetric.Builder builder = genUserMetricBuilder(metricName, value, client_tags, priority, routingKey);
        UBTProxyResult ubtProxyResult = callProxySendMetric(builder, specifyValue, priority, routingKey, null, client_tags);

        if (ubtProxyResult != null && ubtProxyResult.isProxyHandle()) {
            metricProxyHandlerListener(ubtProxyResult, builder, priority, routingKey);
        } else if (usingContextTypeTimeByPVSpecifyValue(specifyValue)) {
            metricSend(builder, priority, routingKey, "ContextTypeSection".equals(contextType));
        } else {
            if (builder == null) {
                return;
            }
            PageView.Builder mappedCachePVBuilder = getMappedCachePVBuilder(specifyValue);
            if (mappedCachePVBuilder != null) {
                builder.page(mappedCachePVBuilder.page);
                builder.pvid(mappedCachePVBuilder.pvid);
                builder.tags(TypeConvertUtil.updateMapFieldEntry(builder.tags, "__real_pageID", mappedCachePVBuilder.page));
                builder.tags(TypeConvertUtil.updateMapFieldEntry(builder.tags, "__ubt_relation_Status", "4.1"));
                metricSend(builder, priority, routingKey, false);
            } else {
                // For example, with a highest identify of 7, PVSpecify "5" is sent tagged 4.4,
                // while "9" or a non-numeric value waits in the topic cache.
                if (needAddToCache(specifyValue)) {
                    innerTopicDataCacheHandle(new CacheMsgDataModel(UBTDataType.m_metric, specifyValue, builder, priority, routingKey), metricName);
                } else {
                    builder.tags(TypeConvertUtil.updateMapFieldEntry(builder.tags, "__ubt_relation_Status", "4.4"));
                    metricSend(builder, priority, routingKey, false);
                }
            }
        }
    }

    private void metricProxyHandlerListener(UBTProxyResult ubtProxyResult, UserMetric.Builder builder, short priority, String routingKey) {
        // Any proxy result marks page-id relation as in use; the metric is still sent here only if
        // the proxy asks for a topic send.
        if (ubtProxyResult != null) {
            UBTInitiator.getInstance().setUsingPageIDRelation(true);
            if (ubtProxyResult.isNeedTopicSend()) {
                metricSend(builder, priority, routingKey, false);
            }
        }
    }

    @Override
    public void sendMetric(final String metricName, final Number value, Map<String, ?> tags, short priority) {
        // Sends with the given priority, no routing key and no section caching.
        sendMetric(metricName, value, tags, priority, null, false);
    }

    private void sendMetric(final String metricName, final Number value, Map<String, ? extends Object> tags, short priority, String routingKey, boolean sendToAggregate) {
        try {
            UserMetric.Builder builder = genUserMetricBuilder(metricName, value, tags, priority, routingKey);
            UBTProxyResult ubtProxyResult = callProxySendMetric(builder, "", priority, routingKey, null, tags);
            if (ubtProxyResult != null && ubtProxyResult.isProxyHandle()) {
                metricProxyHandlerListener(ubtProxyResult, builder, priority, routingKey);
            } else {
                metricSend(builder, priority, routingKey, sendToAggregate);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private void metricSend(UserMetric.Builder builder, short priority, String routingKey, boolean sendToAggregate) {
        // A null builder, from failed validation or rate limiting, ends here silently. Metrics
        // built with section caching on may be held in the section cache, in which case nothing is
        // queued yet.
        if (null == builder) {
            return;
        }

        try {
            Message message = isContextCorrelationSend(new MsgDataModel(UBTDataType.m_metric, priority, builder, routingKey), sendToAggregate);
            if (message != null) {
                message.setLocalUBTDataType(UBTDataType.m_metric);
                addPackProtobuf(message);
            }
            LogCatUtil.i("UBTMobileAgent", Process.myPid() + " invoke metric send, key:" + builder.metric_name + ";sended:" + (message != null));
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public Message makeCustomerUserMetricMsg(final String metricName, final Number value, Map<String, ? extends Object> tags) {
        // Builds a complete metric message at priority 4 without queueing it, so the caller
        // decides how to deliver it; meta is attached only if init already succeeded.
        try {
            short priority = 4;
            UserMetric.Builder builder = genUserMetricBuilder(metricName, value, tags, priority, "");
            if (null == builder) {
                return null;
            }

            Message custMessage = new MsgDataModel(UBTDataType.m_metric, priority, builder, "").makeMessage(null);
            if (custMessage != null) {
                return fillMetaInMessage(custMessage);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return null;
    }

    public UserMetric.Builder genUserMetricBuilder(final String metricName, final Number value, Map<String, ? extends Object> tags, short priority, String routingKey) {
        // Returns null for an invalid name or value, a discarded key or a rate-limited event;
        // otherwise a builder ready to send. A priority below 1 is replaced by the configured one,
        // and only 99 marks the metric real-time.
        UserMetric.Builder builder = null;
        try {
            long current = System.currentTimeMillis();
            if (metricName == null || value == null
                    || metricName.trim().length() < 1 || !LogCatUtil.validateKey(metricName)) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:name,value为空.Ignore sendMetric event.");
                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_metric", metricName, String.valueOf(value), "", true), current);

                return null;
            }

            if (!preCheckKeyIsValid("m_metric", metricName)) {
                return null;
            }

            if (!checkEvent("m_metric", metricName, UBTDataType.m_metric, current)) {
                LogCatUtil.w("UBTMobileAgent", "lose sendMetric data, Metric key is:" + metricName);
                LogCatUtil.logWarningForKey(metricName, "METRIC");
                return null;
            }
            priority = checkPriority("m_metric", priority);
            boolean realTime = (priority == 99);

            Map<String, Object> tagsMap = (tags == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(tags);

            builder = new UserMetric.Builder();
            builder.ts(current);

            // The true flag adds __real_pageID with the current unknown-page marker, besides
            // log_from and a unique message id.
            tagsMap = appendLogFromNative(tagsMap, true);
            PageView targetPageView = latestPv;
            String log_from = String.valueOf(tagsMap.get("log_from"));
            if (!isEmbedded(tagsMap)) {
                if ("hybrid".equals(log_from)) {
                    targetPageView = hybridPv;
                } else if ("crn".equals(log_from)) {
                    targetPageView = reactPv;
                }
            }

            if (targetPageView != null) {
                builder.pvid(targetPageView.pvid);
                builder.page(targetPageView.page);

                // A crash metric that arrives within 10 seconds of the sdk_enter_background page
                // view is credited to the page before it. For example, a background page view at
                // 100,000 ms and a crash at 105,000 ms give 5,000 < 10,000, so the previous pvid
                // and page are used.
                if ("o_crash_happened".equals(metricName) && "sdk_enter_background".equals(targetPageView.page) && (current - targetPageView.ts) < 10000) {
                    builder.pvid(targetPageView.prevpvid);
                    builder.page(targetPageView.prevpage);
                }
            } else {
                int cachePvId = CoreConfigInfoManager.getInstance().getPVID(0);
                builder.pvid((long) (cachePvId == 0 ? prevPageViewID.get() : cachePvId));
                builder.page(prevPageID);
            }

            builder.metric_name(metricName);
            builder.metric_value(value.doubleValue());
            builder.realtime(realTime ? 1 : 0);

            List<MapFieldEntry> props = new ArrayList<>();
            for (String key : tagsMap.keySet()) {
                props.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(tagsMap.get(key))));
            }

            builder.tags(props);
            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke sendMetric." + "name:" + metricName + " value:" + value + " priority:" + priority);
            LogCatUtil.logWarningForKey(metricName, "METRIC");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return builder;
    }

    @Override
    public void trackMonitor(String metricName, Number value, Map<String, ?> client_tags){
        trackMonitor(metricName, value, client_tags, null);
    }

    @Override
    public void trackMonitor(String metricName, Number value, Map<String, ? extends Object> client_tags, Map<String, String> extendedData) {
        try {
            long current = System.currentTimeMillis();
            if (metricName == null || value == null || metricName.trim().length() < 1 || !LogCatUtil.validateKey(metricName)) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:name,value为空.Ignore trackMonitor event.");

                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_monitor", metricName, String.valueOf(value), "", true), current);

                return;
            }

            if (!preCheckKeyIsValid("m_monitor", metricName)) {
                return;
            }

            if (!checkEvent("m_monitor", metricName, UBTDataType.m_monitor, current)) {
                LogCatUtil.w("UBTMobileAgent", "lose trackMonitor data, Monitor key is:" + metricName);

                return;
            }

            final short priority = DispatcherContext.getInstance().getPriorByType("m_monitor", (short) 99);
            boolean realTime = true;

            Map<String, Object> client_tagsNew = (client_tags == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(client_tags);

            Monitor.Builder builder = new Monitor.Builder();
            builder.ts(current);
            client_tagsNew = appendLogFromNative(client_tagsNew, false, null, true);
            PageView targetPageView = latestPv;
            String log_from = String.valueOf(client_tagsNew.get("log_from"));
            if (!isEmbedded(client_tagsNew)) {
                if ("hybrid".equals(log_from)) {
                    targetPageView = hybridPv;
                } else if ("crn".equals(log_from)) {
                    targetPageView = reactPv;
                }
            }
            if (targetPageView != null) {
                builder.pvid(targetPageView.pvid);
                builder.page(targetPageView.page);
            } else {
                int cachePvId = CoreConfigInfoManager.getInstance().getPVID(0);
                builder.pvid((long) (cachePvId == 0 ? prevPageViewID.get() : cachePvId));
                builder.page(prevPageID);
            }

            builder.metric_name(metricName);
            builder.metric_value(value.doubleValue());
            builder.realtime(realTime ? 1 : 0);

            List<MapFieldEntry> props = new ArrayList<>();
            for (String key : client_tagsNew.keySet()) {
                props.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(client_tagsNew.get(key))));
            }

            builder.tags(props);

            boolean needSend = true;
            Message msg = isContextCorrelationSend(new MsgDataModel(UBTDataType.m_monitor, priority, builder, getOptionDataByKey(extendedData, "Routing_keys")), false);
            if (msg != null) {
                msg.setLocalUBTDataType(UBTDataType.m_monitor);
                addPackProtobuf(msg);
            } else {
                needSend = false;
            }
            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke trackMonitor." + " name:" + metricName + " value:" + value + "; sended:" + needSend);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private UserTrace.Builder genTraceBuilder(String trace_code, Object client_data, short priority, String dataType, String referAction){
        // Returns null when the code is invalid, its key is discarded or it is rate-limited.
        // PRIVATETRACE bills as m_private, everything else as m_trace. Map client data gets
        // log_from, the unique id and the previous refer added to a copy; other objects are
        // converted as they are.
        UserTrace.Builder builder = new UserTrace.Builder();
        try {
            long current = System.currentTimeMillis();
            if (trace_code == null || trace_code.trim().length() < 1 || !LogCatUtil.validateKey(trace_code)) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:key为空.Ignore trace event.");

                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_trace", trace_code, "", "", false), current);

                return null;
            }

            if (!preCheckKeyIsValid("m_trace", trace_code)) {
                return null;
            }
            UBTDataType ubtDataType = "PRIVATETRACE".equals(dataType) ? UBTDataType.m_private : UBTDataType.m_trace;
            if (!checkEvent("m_trace", trace_code, ubtDataType, current)) {
                LogCatUtil.w("UBTMobileAgent", "lose trace data, trace key is:" + trace_code);
                LogCatUtil.logWarningForKey(trace_code, TextUtils.isEmpty(dataType) ?
                        (client_data != null && client_data instanceof Map ? ((Map) client_data).containsKey("$.ubt.hermes.topic.classifier") ? "DEV_TRACE" : "TRACE" : "TRACE") :
                        dataType);

                return null;
            }

            String log_from = "";
            boolean embedded = false;
            String preReferAction = null;
            if (!TextUtils.isEmpty(referAction)) {
                // The previous refer is read before the new one is added, so each trace reports
                // the chain leading up to it. A repeat of the last entry is not appended; for
                // example, with [a, b] stored, refer "b" leaves the queue unchanged while "c"
                // appends it.
                preReferAction = referQueue.getQueueString();
                if (referQueue.isEmpty() || !referAction.equals(referQueue.getLast())) {
                    referQueue.add(referAction);
                }
            }

            if (client_data instanceof Map) {
                client_data = new HashMap<>((Map) client_data);
                client_data = appendLogFromNative((Map) client_data, false, preReferAction, false);
                if (client_data != null) {
                    log_from = (String) ((Map) client_data).get("log_from");
                    embedded = isEmbedded((Map) client_data);
                }
            }

            // All client data, map or not, is flattened to string key/value pairs by
            // TypeConvertUtil before becoming extra_data.
            Map<String, String> data = TypeConvertUtil.objectConvertToJsonFix(client_data);

            boolean realTime = (checkPriority("m_trace", priority) == 99);
            PageView targetPageView = latestPv;
            if (!embedded) {
                if ("hybrid".equals(log_from)) {
                    targetPageView = hybridPv;
                } else if ("crn".equals(log_from)) {
                    targetPageView = reactPv;
                }
            }
            if (targetPageView != null) {
                builder.pvid(targetPageView.pvid);
                builder.page(targetPageView.page);
            } else {
                int cachePvId = CoreConfigInfoManager.getInstance().getPVID(0);
                builder.pvid((long) (cachePvId == 0 ? prevPageViewID.get() : cachePvId));
                builder.page(prevPageID);
            }

            builder.ts(current);

            builder.trace_code(trace_code);
            builder.realtime(realTime ? 1 : 0);

            List<MapFieldEntry> props = new ArrayList<>();

            for (Map.Entry<String, String> entry : data.entrySet()) {
                props.add(new MapFieldEntry(entry.getKey(), entry.getValue()));
            }

            builder.extra_data(props);

            LogCatUtil.logWarningForKey(trace_code, TextUtils.isEmpty(dataType) ?
                    (client_data != null && client_data instanceof Map ? ((Map) client_data).containsKey("$.ubt.hermes.topic.classifier") ? "DEV_TRACE" : "TRACE" : "TRACE") :
                    dataType);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return builder;
    }

    @Override
    public void trace(String trace_code, Object client_data) {
        // Default trace priority is the configured m_trace value, with 6 as fallback.
        short priority = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
        trace(trace_code, client_data, priority, null, "");
    }

    @Override
    public void trace(String trace_code, Object client_data, short priority) {
        trace(trace_code, client_data, priority, null, "");
    }

    private void trace(String trace_code, Object client_data, short priority, String routingKey, String referAction) {
        // Offers the trace to the proxy unless it is missing or declines; otherwise it is sent at
        // once without section caching.
        try {
            UserTrace.Builder builder = genTraceBuilder(trace_code, client_data, priority, "", referAction);
            UBTProxyResult ubtProxyResult = callProxySendTrace(builder, "", priority, routingKey, false, null, client_data);
            if (ubtProxyResult == null || !ubtProxyResult.isProxyHandle()) {
                traceSend(builder, priority, routingKey);
            } else {
                traceProxyHandlerListener(ubtProxyResult, builder, priority, routingKey);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private Message genTraceMessage(String code, Object clientData) {
        // Builds a finished trace message with its own sid and payload meta, bypassing the queue
        // and init parking; used by directSendDebugTrace.
        try {
            short priority = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
            UserTrace.Builder traceBuilder = genTraceBuilder(code, clientData, priority, "TRACE", "");
            if (null != traceBuilder) {
                traceBuilder.sid(WriteSequence.getSidSequenceNum());
                Payload.PayloadMeta meta = makePayloadMeta(vid, null).build();

                Payload payload = new Payload.Builder().trace(traceBuilder.build()).payload_meta(meta).build();

                return new Message("m_trace", UBTDataType.m_trace.ordinal(), "3", priority, traceBuilder.ts, payload, "");
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return null;
    }

    private void traceSend(UserTrace.Builder builder, short priority, String routingKey) {
        // Null builders from refused traces stop here; a trace made into a message is queued
        // through addPackProtobuf.
        if (null == builder) {
            return;
        }

        try {
            MsgDataModel msgDataModel = new MsgDataModel(UBTDataType.m_trace, priority, builder, routingKey);
            Message message = isContextCorrelationSend(msgDataModel, false);
            if (message != null) {
                message.setLocalUBTDataType(UBTDataType.m_trace);
                addPackProtobuf(message);
            }
            LogCatUtil.i("UBTMobileAgent", Process.myPid() + " invoke trace, key:" + builder.trace_code + ";sended:" + (message != null));
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    @Override
    public void privateTrace(final String trace_code, final Map<String, String> client_data, Map<String, String> extendedData) {
        // Strategy "99" raises the priority to real-time; only Routing_keys is otherwise read from
        // extended data.
        short priority = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
        if (extendedData == null || extendedData.isEmpty()) {
            makePrivateTrace(trace_code, client_data, priority, null);
        } else {
            String routingKey = extendedData.get("Routing_keys");
            String strategy = extendedData.get("Strategy");
            if (strategy != null && "99".equals(strategy)) {
                priority = 99;
            }
            makePrivateTrace(trace_code, client_data, priority, routingKey);
        }
    }

    private void makePrivateTrace(final String trace_code, final Map<String, String> client_data, short priority, String routingKey) {
        // Private traces skip the proxy and all page-identify caching; they are sent as m_private
        // right away.
        try {
            UserTrace.Builder builder = genTraceBuilder(trace_code, client_data, priority, "PRIVATETRACE", "");

            if (null != builder) {
                MsgDataModel msgDataModel = new MsgDataModel(UBTDataType.m_private, priority, builder, routingKey);
                Message message = isContextCorrelationSend(msgDataModel, false);
                if (message != null) {
                    message.setLocalUBTDataType(UBTDataType.m_private);
                    addPackProtobuf(message);
                }
                LogCatUtil.i("UBTMobileAgent", Process.myPid() + " invoke privateTrace." + "key:" + builder.trace_code + ";sended:" + (message != null));
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public void debugTrace(final String trace_code, final Map<String, ?> client_data, Map<String, String> extendedData) {
        // Adds the DebugCustom classifier, which makes the warning log call the trace DEV_TRACE.
        // With the GDPR option "1" it becomes a private trace; otherwise the classifier is also
        // put into extended data, which keeps the proxy from taking the trace.
        Map<String, Object> clientData = (client_data == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(client_data);
        clientData.put("$.ubt.hermes.topic.classifier", "DebugCustom");
        try {
            String isPrivate = ((extendedData != null && !extendedData.isEmpty())) ? extendedData.get("$.event.option.gdpr") : "";
            if ("1".equals(isPrivate)) {
                privateTrace(trace_code, TypeConvertUtil.objectMapConvertToStringMap(clientData), extendedData);
            } else {
                if (extendedData == null) {
                    extendedData = new HashMap<>();
                }

                extendedData.put("$.ubt.hermes.topic.classifier", "DebugCustom");
                trace(trace_code, clientData, extendedData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trace(String trace_code, Object client_data, Map<String, String> extendedData) {
        try {
            short priority = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
            String specifyValue = "";

            if (extendedData != null && !extendedData.isEmpty()) {
                String routingKey = extendedData.get("Routing_keys");
                String strategy = extendedData.get("Strategy");
                String referAction = extendedData.get("Refer_keys");
                boolean disableProxy = extendedData.containsKey("$.ubt.hermes.topic.classifier");
                if (strategy != null && "99".equals(strategy)) {
                    priority = 99;
                }
                specifyValue = extendedData.get("PVSpecify");
                UserTrace.Builder builder = genTraceBuilder(trace_code, client_data, priority, "", referAction);

                UBTProxyResult ubtProxyResult = callProxySendTrace(builder, specifyValue, priority, routingKey, disableProxy, null, client_data);
                if (ubtProxyResult != null && ubtProxyResult.isProxyHandle()) {
                    traceProxyHandlerListener(ubtProxyResult, builder, priority, routingKey);
                } else if (usingContextTypeTimeByPVSpecifyValue(specifyValue)) {
                    traceSend(builder, priority, routingKey);
                } else {
                    if (builder == null) {
                        return;
                    }
                    PageView.Builder mappedCachePVBuilder = getMappedCachePVBuilder(specifyValue);
                    if (mappedCachePVBuilder != null) {
                        builder.page(mappedCachePVBuilder.page);
                        builder.pvid(mappedCachePVBuilder.pvid);
                        traceSend(builder, priority, routingKey);
                    } else {
                        if (needAddToCache(specifyValue)) {
                            innerTopicDataCacheHandle(new CacheMsgDataModel(UBTDataType.m_trace, specifyValue, builder, priority, routingKey), trace_code);
                        } else {
                            traceSend(builder, priority, routingKey);
                        }
                    }
                }
            } else {
                trace(trace_code, client_data, priority);
            }

            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke trace, specifyValue is:" + specifyValue);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public String getMappedPageIDByTargetRef(String targetRef) {
        // Returns the page id of the page view registered under the identify, or an empty string
        // when unknown.
        if (TextUtils.isEmpty(targetRef)) {
            return "";
        }

        PageView.Builder builder = getMappedCachePVBuilder(targetRef);
        return null != builder ? builder.page : "";
    }

    private PageView.Builder getMappedCachePVBuilder(String referPVId) {
        // Linear search under the map's lock, so it never runs during a put. A null id throws
        // inside the try, is logged and yields null.
        PageView.Builder builder = null;
        try {
            synchronized (pvIdentityPvMapping) {
                for (Map.Entry<String, PageView.Builder> entry : pvIdentityPvMapping.entrySet()) {
                    if (referPVId.equals(entry.getKey())) {
                        builder = entry.getValue();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", "getMappedCachePVBuilder exception", e);
        }

        return builder;
    }

    private void traceProxyHandlerListener(UBTProxyResult ubtProxyResult, UserTrace.Builder builder, short priority, String routingKey) {
        // Mirrors the metric listener: the relation flag is set for any result, and the trace is
        // sent only when the proxy asks for a topic send.
        if (ubtProxyResult != null) {
            UBTInitiator.getInstance().setUsingPageIDRelation(true);
            if (ubtProxyResult.isNeedTopicSend()) {
                traceSend(builder, priority, routingKey);
            }
        }
    }

    private boolean usingContextTypeTimeByPVSpecifyValue(String specifyValue) {
        // An empty or "-1" identify means no particular page view, so the event uses the current
        // context.
        return TextUtils.isEmpty(specifyValue) || "-1".equals(specifyValue);
    }

    @Override
    @Deprecated
    public UBTObject traceWithCode(String type) {
        try {
            // Returns a UBTObject carrying the code and configured trace priority; null only if
            // building it throws.
            short priority = DispatcherContext.getInstance().getPriorByType("m_trace", (short) 6);
            return new UBTObject(type, priority);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return null;
    }

    private short checkPriority(String type, short priority) {
        // Priorities below 1 are replaced by the configured default for the type; any other value,
        // 99 included, is kept.
        if (priority < 1) {
            return DispatcherContext.getInstance().getPriorByType(type);
        }

        return priority;
    }

    private Map<String, String> makeDropDataInfo(String type, String key, String value, String loseReason, boolean logvalue) {
        // Returns null for an empty key, and sendMonitorMetric ignores null tags, so empty keys
        // produce no data-loss metric. The value is logged only when asked, and the reason
        // defaults to drop_by_args.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        Map<String, String> tags = new HashMap<>();
        tags.put("reason", TextUtils.isEmpty(loseReason) ? MsgLoseMetric.LoseReason.drop_by_args.name() : loseReason);
        tags.put("type", type);
        tags.put("key", key);
        if (logvalue) {
            tags.put("value", value);
        }

        return tags;
    }

    @Override
    public void setGlobalVars(Map<String, Object> vars) {
        // Empty keys are skipped and null values are stored. After any non-empty call, the
        // custvars are rebuilt from the whole map, not just the new entries.
        try {
            if (vars != null && !vars.isEmpty()) {
                for (Map.Entry<String, Object> entry : vars.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        envMap.put(entry.getKey(), entry.getValue());
                    }
                }

                glcommonBuilder = updateCommonBuilderEnv(glcommonBuilder);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }
    /**
     * Counter behind page-view identifies; every create call increments it.
     */
    private AtomicInteger pvIdentify                    = new AtomicInteger(0);
    /**
     * Last identify created, stored in a new AtomicInteger each time; used when a page view asks
     * for PVDefaultIdentify.
     */
    private AtomicInteger cachedPVIdentify              = new AtomicInteger(-1);
    /**
     * Size at which the topic cache is flushed before a new entry is added.
     */
    private final static int pvTopicDataLimitSize       = 50;

    @Override
    public int createPageviewIdentify() {
        // The proxy receives the new identify; its return value is not used, and the caller gets
        // the counter's current value.
        cachedPVIdentify = new AtomicInteger(pvIdentify.incrementAndGet());
        callProxyCreatePVIdentify(cachedPVIdentify);
        return pvIdentify.get();
    }

    public int createPageViewIdentifyWithID(String preRefer, String preReferPageId) {
        // Same counter bump, but the proxy also gets the previous refer and page id for relation
        // tracking.
        cachedPVIdentify = new AtomicInteger(pvIdentify.incrementAndGet());
        callProxyCreatePVIdentifyWithId(preRefer, pvIdentify.get(), preReferPageId);
        return pvIdentify.get();
    }

    public int getLatestPageviewIdentify() {
        return pvIdentify.get();

    }

    private PageView.Builder genPVBuilder(String pageId, Map<String, Object> attr) {
        // Returns null when the page id is invalid, when called outside the main process, or when
        // the key filter or rate limit refuses it. On success it changes shared state before
        // sending: it sets the unknown-page marker, clears the hybrid and React flags, sends the
        // duration metric of the previous page, increments prevPageViewID and replaces latestPv.
        PageView.Builder builder = new PageView.Builder();
        try {
            long current = System.currentTimeMillis();

            if (pageId == null || pageId.trim().length() < 1 || !LogCatUtil.validateKey(pageId)) {
                LogCatUtil.e("UBTMobileAgent", "pageID为空,忽略 m_pv");

                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_pv", pageId, "", "", false), current);

                return null;
            }

            if (!isRunInMainProcess()) {
                LogCatUtil.w("UBTMobileAgent", "pageView只能主进程进行调用...");

                return null;
            }

            if (!preCheckKeyIsValid("m_pv", pageId)) {
                return null;
            }

            if (!checkEvent("m_pv", pageId, UBTDataType.m_pv, current)) {
                return null;
            }

            updateUnknownPageID(pageId);
            DebugUtil.showPageId(pageId);

            isHybridPageView.compareAndSet(true, false);
            isReactPageView.compareAndSet(true, false);

            // send pv duration metric
            sendPVDurationMetric();

            Map<String, Object> attrNew = (attr == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(attr);
            // The JSON copy is kept for getCurrentPage and is empty when no attributes were given.
            pvAttrMapJson =  (attr == null) ? "" : JSON.toJSONString(attrNew);

            final int prePageViewID = prevPageViewID.get();

            builder.ts(current);
            builder.page(pageId);
            // For example, with prevPageViewID at 41 the new page view gets pvid 42 and prevpvid
            // 41. The counter advances here, before the page view is sent.
            builder.pvid((long) prevPageViewID.incrementAndGet());
            builder.prevpvid((long) prePageViewID);
            builder.prevpage(prevPageID);
            builder.realtime(0);

            // Duration measures how long the previous page view lasted, from its timestamp to now;
            // 0 when there was none.
            long preDuration = 0;
            if (latestPv != null && latestPv.ts != null) {
                preDuration = current - latestPv.ts;
            }

            builder.duration(preDuration);

            // add contextual information to pv
            attrNew = appendLogFromNative(attrNew, false);
            List<MapFieldEntry> props = new ArrayList<>();
            for (String key : attrNew.keySet()) {
                props.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(attrNew.get(key))));
            }
            builder.extra_data(props);

            final String log_from = String.valueOf(attrNew.get("log_from"));

            // log_from, defaulting to native, decides which per-source page view this one
            // replaces; latestPv is replaced in every case.
            if ("hybrid".equals(log_from)) {
                isHybridPageView.compareAndSet(false, true);
                hybridPv = builder.build();
            } else if ("crn".equals(log_from)) {
                isReactPageView.compareAndSet(false, true);
                reactPv = builder.build();
            } else {
                nativePv = builder.build();
            }
            latestPv = builder.build();
            addPvToLatestQueue(builder);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return builder;
    }

    @Override
    public int startPageView(String pageId) {
        // Returns prevPageViewID, which stays unchanged when the page view was refused.
        innerStartPageView(pageId, null, null);

        return prevPageViewID.get();
    }

    @Override
    public int startPageView(String pageId, Map<String, Object> attr) {
        innerStartPageView(pageId, attr, null);

        return prevPageViewID.get();
    }

    private int innerStartPageView(String pageId, Map<String, Object> attr, String routingKey) {
        // Builds and sends a page view with an optional routing key; always returns the current
        // prevPageViewID.
        try {
            PageView.Builder builder = genPVBuilder(pageId, attr);
            if (null != builder) {
                pageViewSend(builder, pageId, builder.ts, routingKey);
                LogCatUtil.i("UBTMobileAgent", Process.myPid() + " invoke send pageView. pageID is:" + pageId);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return prevPageViewID.get();
    }

    @Override
    public int startPageView(String pageId, Map<String, Object> attr, Map<String, String> extendedData) {
        try {
            if (extendedData == null || extendedData.isEmpty()) {
                innerStartPageView(pageId, attr, null);
            } else {
                String routingKey = extendedData.get("Routing_keys");
                String specifyValue = extendedData.get("PVSpecify");
                boolean isAutoFix = false;

                if ("PVDefaultIdentify".equals(specifyValue)) {
                    specifyValue = String.valueOf(cachedPVIdentify.get());
                    isAutoFix = true;
                }

                Map<String, Object> attrNew = addIdentifyToPvAttrMap(attr, specifyValue, isAutoFix);
                // Without an identify the page view goes through the plain path, with the identify
                // attributes still added.
                if (TextUtils.isEmpty(specifyValue)) {
                    innerStartPageView(pageId, attrNew, routingKey);
                } else {
                    PageView.Builder builder = genPVBuilder(pageId, attrNew);
                    String log_from = getLogFrom(attrNew);
                    if (builder != null) {
                        synchronized (pvIdentityPvMapping) {
                            pvIdentityPvMapping.put(specifyValue, builder);
                        }

                        pageViewSend(builder, pageId, builder.ts, routingKey);

                        if ("unknown_pageid".equals(pageId) && attrNew != null && attrNew.size() > 0) {
                            String pvRefer = (String) attrNew.get("containerStartID");
                            if (!specifyValue.equals(pvRefer)) {
                                processTopicDataCacheList(pvRefer, builder);
                            }
                        }

                        processTopicDataCacheList(specifyValue, builder);
                        callProxyStartPageView(specifyValue, new UBTCachePVModel(builder.pvid, builder.page, log_from));
                        updateMaxPvIdentify(specifyValue);
                        LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke pageView, specifyValue is:" + specifyValue);
                    } else {
                        LogCatUtil.d("UBTMobileAgent", "genPVBuilder is null, so discard this pv, specifyValue is:" + specifyValue);
                    }
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return prevPageViewID.get();
    }

    private void updateMaxPvIdentify(String specifyValue) {
        // Only non-negative numeric identifies can raise the maximum; non-numeric ones parse to -1
        // and are ignored.
        if (!TextUtils.isEmpty(specifyValue)) {
            long identifyLong = parsePvIdentiyToLong(specifyValue);
            if (identifyLong >= 0 && identifyLong > currentMaxPvIdentify) {
                currentMaxPvIdentify = identifyLong;
            }
        }
    }

    private boolean needAddToCache(String specifyValue) {
        // Caching is refused only for a numeric identify below the highest seen, since that page
        // view has been sent already. For example, with a maximum of 7, "5" returns false while
        // "7", "8" or "abc" return true.
        boolean result = true;

        long specifyValueLong = parsePvIdentiyToLong(specifyValue);
        if (specifyValueLong >= 0 && specifyValueLong < currentMaxPvIdentify) {
            result = false;
        }

        return result;
    }

    private long parsePvIdentiyToLong(String pvIdentity) {
        // Returns -1 for null or non-numeric input, which callers treat as not numeric.
        long result = -1;
        try {
            result = Long.parseLong(pvIdentity);
        } catch (Exception ignored) {

        }

        return result;
    }

    private Map<String, Object> addIdentifyToPvAttrMap(Map<String, Object> attr, String specifyValue, boolean isAutoFix) {
        // A null attribute map is replaced by a new one; __ubt_identify always records the
        // identify used.
        try {
            if (attr == null) {
                attr = new HashMap<>();
            }
            attr.put("__ubt_identify", specifyValue);
            if (isAutoFix) {
                attr.put("__ubt_identify_auto_fix", "1");
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", "addIdentifyToPvAttrMap exception", e);
        }

        return attr;
    }

    @Override
    public void endPageView() {
        setEndPageViewPv();
        currentPageViewBySection = null;

        callProxyEndPageView();
    }

    public void endPageViewWithId(int specifyValue) {
        setEndPageViewPv();
        currentPageViewBySection = null;

        callProxyEndPageViewWithId(specifyValue);
    }

    public void endPageViewWithId(String preRefer, String referPageId) {
        setEndPageViewPv();
        currentPageViewBySection = null;

        callProxyEndPageViewWithId(preRefer, referPageId);
    }

    private void setEndPageViewPv() {
        // Always takes latestPv, which may be a native, hybrid or React page view.
        endPageViewPv = latestPv;
    }

    private void setCurrentPageViewBySection(PageView pageView) {
        // Only the first page view after an end becomes the section page; later ones do not
        // replace it until another endPageView.
        if (currentPageViewBySection == null) {
            currentPageViewBySection = pageView;
        }
    }

    private synchronized void innerTopicDataCacheHandle(CacheMsgDataModel dataModel, String trackKey) {
        // Once 50 or more entries wait, everything cached is flushed with the timeout tag 4.3
        // before the new entry is added; o_page_render_check never triggers the flush, so the list
        // can grow past 50 with it.
        try {
            if (pvTopicDataCacheList.size() >= pvTopicDataLimitSize && !"o_page_render_check".equals(trackKey)) {
                // send topic data cache now.
                sendAllTopicDataCache(true);
            }
            pvTopicDataCacheList.add(dataModel);
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", "innerTopicDataCacheHandle", e);
        }
    }

    private synchronized void processTopicDataCacheList(String specifyValue, PageView.Builder builder) {
        // For each cached entry: one waiting for this identify takes the page view's page and pvid
        // (metrics also get __real_pageID and status 4.1) and is sent. Any other entry older than
        // 4 seconds is sent as it is, metrics tagged 4.5. For example, an entry stamped 10,000 ms
        // seen at 14,500 ms is 4,500 ms old and goes out.
        try {
            long currentTs = System.currentTimeMillis();

            Iterator<CacheMsgDataModel> iterator = pvTopicDataCacheList.iterator();
            while (iterator.hasNext()) {
                CacheMsgDataModel currentModel = iterator.next();
                if (specifyValue.equals(currentModel.getIdentify())) {
                    if (UBTDataType.m_trace == currentModel.getDataType()) {
                        UserTrace.Builder traceBuilder = (UserTrace.Builder) currentModel.getDataBuilder();
                        traceBuilder.page(builder.page);
                        traceBuilder.pvid(builder.pvid);

                        traceSend(traceBuilder, currentModel.getPriority(), currentModel.getRouting_key());

                        iterator.remove();
                    } else if (UBTDataType.m_metric == currentModel.getDataType()) {
                        UserMetric.Builder metricBuilder = (UserMetric.Builder) currentModel.getDataBuilder();
                        metricBuilder.page(builder.page);
                        metricBuilder.pvid(builder.pvid);
                        metricBuilder.tags(TypeConvertUtil.updateMapFieldEntry(metricBuilder.tags, "__real_pageID", builder.page));
                        metricBuilder.tags(TypeConvertUtil.updateMapFieldEntry(metricBuilder.tags, "__ubt_relation_Status", "4.1"));

                        metricSend(metricBuilder, currentModel.getPriority(), currentModel.getRouting_key(), false);
                        iterator.remove();
                    }
                } else {
                    if (UBTDataType.m_trace == currentModel.getDataType()) {
                        UserTrace.Builder traceBuilder = (UserTrace.Builder) currentModel.getDataBuilder();
                        if ((currentTs - traceBuilder.ts) > 4000) {
                            traceSend(traceBuilder, currentModel.getPriority(), currentModel.getRouting_key());
                            iterator.remove();
                        }
                    } else if (UBTDataType.m_metric == currentModel.getDataType()) {
                        UserMetric.Builder metricBuilder = (UserMetric.Builder) currentModel.getDataBuilder();
                        if ((currentTs - metricBuilder.ts) > 4000) {
                            metricBuilder.tags(TypeConvertUtil.updateMapFieldEntry(metricBuilder.tags, "__ubt_relation_Status", "4.5"));
                            metricSend(metricBuilder, currentModel.getPriority(), currentModel.getRouting_key(), false);
                            iterator.remove();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LogCatUtil.e("UBTMobileAgent", "processTopicDataCacheList", t);
        }
    }

    private synchronized void sendAllTopicDataCache(boolean isTimeOut) {
        // Sends and removes every cached entry. Traces keep the page they were built with, and
        // metrics are tagged 4.3 for a size overflow or 4.2 when the app terminates.
        try {
            Iterator<CacheMsgDataModel> iterator = pvTopicDataCacheList.iterator();

            String tags = isTimeOut ? "4.3" : "4.2";
            while (iterator.hasNext()) {
                CacheMsgDataModel dataModel = iterator.next();
                if (dataModel != null) {
                    if (UBTDataType.m_trace == dataModel.getDataType()) {
                        UserTrace.Builder traceBuilder = (UserTrace.Builder) dataModel.getDataBuilder();
                        traceSend(traceBuilder, dataModel.getPriority(), dataModel.getRouting_key());
                    } else if (UBTDataType.m_metric == dataModel.getDataType()) {
                        UserMetric.Builder metricBuilder = (UserMetric.Builder) dataModel.getDataBuilder();
                        metricBuilder.tags(TypeConvertUtil.updateMapFieldEntry(metricBuilder.tags, "__ubt_relation_Status", tags));
                        metricSend(metricBuilder, dataModel.getPriority(), dataModel.getRouting_key(), false);
                    }
                }

                iterator.remove();
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", "sendAllTopicDataCache exception", e);
        }
    }

    private Map<String, Object>     preAttrMap;
    /**
     * topic data array begin. Only the synchronized methods innerTopicDataCacheHandle,
     * processTopicDataCacheList and sendAllTopicDataCache touch it, so no add meets an iteration.
     **/
    private List<CacheMsgDataModel> pvTopicDataCacheList;
    @Override
    @Deprecated
    public void appendCurrentPVAttributes(Map<String, Object> attribute) {
        // Merges non-empty attribute maps into preAttrMap.
        try {
            if (attribute != null && !attribute.isEmpty()) {
                preAttrMap.putAll(attribute);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private void pageViewSend(PageView.Builder builder,
                              String pageId, long ts, String routingKey) {
        if (null == builder) {
            return;
        }

        try {
            Payload payload = new Payload.Builder()
                    .pv(builder.build())
                    .build();

            final String prevPage = prevPageID;
            prevPageID = pageId;

            pvUBTDataHolder.push(payload);

            // Page views default to priority 10 unless the config sets another value.
            short priority = DispatcherContext.getInstance().getPriorByType("m_pv", (short) 10);
            Message message = new Message("m_pv", UBTDataType.m_pv.ordinal(), "2", priority, ts, payload, routingKey);
            message.setLocalUBTDataType(UBTDataType.m_pv);
            addPackProtobuf(message);
            setCurrentPageViewBySection(builder.build());
            sendAllSectionDataCache();
            Map<String, String> templateAttr = new HashMap<>();
            templateAttr.put("__ubt_pre_pageID", prevPage);
            templateAttr.put("__ubt_pageview_from", "nativeAPI");
            templateAttr.put("__ubt_pageview_ts", String.valueOf(builder.ts));
            templateAttr.putAll(TypeConvertUtil.mapFieldEntryToMap(builder.extra_data));
            UBTBusinessManager.getInstance().triggerPageViewAction(builder.page, templateAttr);
            CoreConfigInfoManager.getInstance().updatePVID(String.valueOf(prevPageViewID.get()));
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage());
        }
    }

    @Override
    public void initDeltaMetric(String metricName, double initialValue) {
        // Stores the starting value of a delta metric; an empty or invalid name or an infinite
        // value is reported as an argument error instead.
        try {
            if ((TextUtils.isEmpty(metricName)) || Math.abs(initialValue) > Double.MAX_VALUE || (!LogCatUtil.validateKey(metricName))) {
                LogCatUtil.e("UBTMobileAgent", "metricName为空或者initValue值溢出,忽略 initDeltaMetric");
                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_metric", metricName, String.valueOf(initialValue), "", true), System.currentTimeMillis());

                return;
            }
            DeltaMetricModel.initOrUpdateDeltaMetric(metricName, initialValue);

            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke initDeltaMetric.");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    @Override
    public void sendDeltaMetric(String metricName, double currentValue, Map<String, String> latestAttr) {
        try {
            long current = System.currentTimeMillis();

            if ((TextUtils.isEmpty(metricName)) || Math.abs(currentValue) > Double.MAX_VALUE || (!LogCatUtil.validateKey(metricName))) {
                LogCatUtil.e("UBTMobileAgent", "metricName为空或者curValue值溢出,忽略 sendDeltaMetric");
                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_metric", metricName, String.valueOf(currentValue), "", true), current);

                return;
            }

            if (!preCheckKeyIsValid("m_metric", metricName)) {
                return;
            }

            if (!checkEvent("m_metric", metricName, UBTDataType.m_metric, current)) {
                return;
            }
            double delta = DeltaMetricModel.initOrUpdateDeltaMetric(metricName, currentValue);
            if (Math.abs(delta) > Double.MAX_VALUE) {
                LogCatUtil.e("UBTMobileAgent", "sendDeltaMetric deltaValue值溢出,忽略 sendDeltaMetric");
                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_metric", metricName, String.valueOf(delta), "", true), current);

                return;
            }
            addMetricEvent(metricName, delta, latestAttr, current);
            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke sendDeltaMetric.");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    /**
     * Flushes cached topic data first (metrics tagged "4.2"). Only the main process stores the
     * pvid and last action time, sends the last duration and closes the sequence file. Every
     * process unregisters the receiver its init registered.
     */
    @Override
    public void appTerminated() {
        try {
            // send left data before finish
            sendAllTopicDataCache(false);

            if (isRunInMainProcess()) {
                updateSessionInfo();

                sendPVDurationMetric();

                //close file
                WriteSequence.sequenceFileClose();
            }
            // Uses the dispatcher context, the same one the init task registered with when an
            // application context was available; an exception from unregistering is caught and
            // logged.
            DispatcherContext.getInstance().getContext().unregisterReceiver(networkChangeReceiver);
            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke appTerminated.");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public boolean isRunInMainProcess() {
        // Uses the dispatcher context for the first-time check.
        return isRunInMainProcess(DispatcherContext.getInstance().getContext());
    }

    private boolean isRunInMainProcess(Context mContext) {
        // The first answer is cached for the rest of the process. While the check is blocked and
        // fast_init has not stored a flag, this returns false without caching.
        if (null != runInMainProcess) {
            return runInMainProcess.booleanValue();
        }

        if (mContext != null && (!UBTInitiator.getInstance().isBlockMainProcessCheck())) {
            runInMainProcess = mContext.getPackageName().equals(SystemInfoMetric.getProcessName());
        }

        if (null == runInMainProcess) {
            return false;
        }
        return runInMainProcess.booleanValue();
    }

    private void updateSessionInfo() {
        //update config
        CoreConfigInfoManager.getInstance().updatePVID(String.valueOf(prevPageViewID.get()));
        Map<String, String> configs = new HashMap<>(8);
        configs.put("UBT_LAST_ACTIONTIME", String.valueOf(lastActionTime));
        DispatcherContext.getInstance().updateConfig(configs);
    }

    private void sendMonitorMetric(String metricName, double value, Map<String, String> client_tags, long current) {
        // Data-loss reporting path: skips the key filter and rate limit, adds an API bill step and
        // sends through addMetricEvent. A null name or null tags, as from an empty key, sends
        // nothing.
        try {
            if ((metricName == null || metricName.trim().length() < 1) || client_tags == null) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:name为空.Ignore sendMonitorMetric event.");
                return;
            }

            UBTBillManager.getInstance().addUBTEvent(UBTDataType.m_metric, UBTEventStep.UBTEventStepApi, 1, current);
            addMetricEvent(metricName, value, client_tags, current);
            LogCatUtil.i("UBTMobileAgent", Process.myPid() + " invoke sendMonitorMetric.");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

    }

    private void addMetricEvent(String metricName, double value, Map<String, String> tags, long current) {
        // Two paths. When any of sid, pvid, page or vid is missing from the tags, the metric is
        // credited to the current page view chosen by log_from, or the stored pvid and prevPageID.
        // When all four are present, their values are used directly. For example, sid "3", pvid
        // "12" and page "p" give a metric on pvid 12, page p, sid 3. Non-numeric pvid or sid
        // values throw to the caller's catch.
        long recordDate = current;
        short priority = DispatcherContext.getInstance().getPriorByType("m_metric", (short) 3);

        if (isNativeDeltaMetric(tags)) {
            PageView targetPageView = latestPv;
            if(tags != null && tags.size() > 0 ) {
                String log_from = String.valueOf(tags.get("log_from"));
                if ("hybrid".equals(log_from)) {
                    targetPageView = hybridPv;
                } else if ("crn".equals(log_from)) {
                    targetPageView = reactPv;
                }
            }

            UserMetric body_value = null;
            if (targetPageView != null) {
                body_value = genMetricBodyData(targetPageView.pvid, targetPageView.page, metricName, value, tags);
            } else {
                int prePVId = CoreConfigInfoManager.getInstance().getPVID(0);
                body_value = genMetricBodyData((prePVId == 0 ? prevPageViewID.get() : prePVId), prevPageID, metricName, value, tags);
            }

            UserMetric.Builder metricBuilder = new UserMetric.Builder();
            if (body_value != null) {
                metricBuilder = body_value.newBuilder();
                metricBuilder.ts(recordDate);
            }
            // The builder carries the caller's timestamp rather than the creation time set by
            // genMetricBodyData; the message is never section-cached.
            Message msg = isContextCorrelationSend(new MsgDataModel(UBTDataType.m_metric, priority, metricBuilder,""), false);
            if (msg != null) {
                msg.setLocalUBTDataType(UBTDataType.m_metric);
                addPackProtobuf(msg);
            }

            return;
        } else {
            int prePVId = ((TextUtils.isEmpty(tags.get("pvid")) ? -1 : Integer.parseInt(tags.get("pvid"))));
            String preCurrentPageID = ((TextUtils.isEmpty(tags.get("page")) ? "-1" : tags.get("page")));
            if (!TextUtils.isEmpty(tags.get("vid"))) {
                String launchId2Vid = tags.get("vid");
            }
            int sid = ((TextUtils.isEmpty(tags.get("sid")) ? -1 : Integer.parseInt(tags.get("sid"))));
            UserMetric body_value = genMetricBodyData(prePVId, preCurrentPageID, metricName, value, tags);

            if (null == body_value) {
                return;
            }

            body_value = body_value.newBuilder().sid((long) sid).build();
            Payload body = new Payload.Builder().metric(body_value).build();
            // The tag-supplied path builds its own message and skips the context-correlation step.
            Message message = new Message("m_metric", UBTDataType.m_metric.ordinal(), "3", priority, recordDate, body, "");
            message.setLocalUBTDataType(UBTDataType.m_metric);
            addPackProtobuf(message);
        }
    }

    private UserMetric genMetricBodyData(long pvid, String pageid, String metricName, double value, Map<String, String> tags) {
        // Works on a copy, so log_from, __real_pageID and the unique id never reach the caller's
        // map; the timestamp is the current time.
        Map<String, String> client_tags = (tags == null) ? new HashMap<String, String>() : new HashMap<String, String>(tags);
        UserMetric.Builder metricBuilder = new UserMetric.Builder();
        metricBuilder.ts(System.currentTimeMillis());
        metricBuilder.pvid(pvid);
        metricBuilder.page(pageid);
        metricBuilder.metric_name(metricName);
        metricBuilder.metric_value(value);
        metricBuilder.realtime(0);
        List<MapFieldEntry> props = new ArrayList<>();
        client_tags = appendLogFromNative(client_tags, true);
        for (String key : client_tags.keySet()) {
            props.add(new MapFieldEntry(key, client_tags.get(key)));
        }

        metricBuilder.tags(props);

        return metricBuilder.build();
    }

    private boolean isNativeDeltaMetric(Map<String, String> tags) {
        // A metric counts as native when the tags lack any of the four context values, which null
        // and empty tags always do.
        return tags == null || tags.isEmpty() ||
                (TextUtils.isEmpty(tags.get("sid"))) ||
                (TextUtils.isEmpty(tags.get("pvid"))) ||
                (TextUtils.isEmpty(tags.get("page"))) ||
                (TextUtils.isEmpty(tags.get("vid")));
    }

    private String getInnerVid(Context context) {
        // Computed at most once per process. Blocked agents keep an empty id, and a null context
        // falls back to the dispatcher context.
        if (!TextUtils.isEmpty(vid)) {
            return vid;
        }

        if (!blockUBT) {
            if (context == null) {
                context = DispatcherContext.getInstance().getContext();
            }

            vid = UUIDUtil.generateAndSaveUUID(context, isRunInMainProcess(context));
        }

        return vid;
    }

    public String getVid() {
        return getInnerVid(DispatcherContext.getInstance().getContext());
    }

    public String getInnerUid(){
        // Returns the UID global var as text, or an empty string when unset.
        if(null != envMap && null != envMap.get("UID")){
            return String.valueOf(envMap.get("UID"));
        }
        return "";
    }

    public String getClientCode(){
        return clientCode;
    }

    public String getAppID(){
        return appID;
    }

    public int getPrevPageViewID(){
        // Sub-processes never advance the in-memory counter, so they report the persisted pvid
        // instead.
        if(!isRunInMainProcess()){
            return CoreConfigInfoManager.getInstance().getPVID(0);
        }
        return prevPageViewID.get();
    }

    public String getPageID(){
        return prevPageID;
    }

    @Override
    public Map<String, String> getCurrentPage() {
        return getCurrentPage(false);
    }
    //for Debug, it can get all of protocol common field
    //include clientCode, vid, sid, pageview, prevPageview, s page info
    public Map<String, String>  getCurrentPage(boolean newSidRequired) {
        // newSidRequired takes a temporary sid instead of the cached one. The page comes from the
        // React page view when the React flag is set, else from the hybrid page view when the
        // hybrid flag is set, else from the native one. hybrid reports the flag as "true" or
        // "false".
        Map<String, String>  tags = new HashMap<>();
        try {
            tags.put( "clientcode", clientCode);
            tags.put( "vid", vid);
            long sid = newSidRequired ? WriteSequence.getTempSid():WriteSequence.getCacheSidSequenceNum();
            tags.put("sid",String.valueOf(sid));
            tags.put( "pvid", String.valueOf(prevPageViewID.get()));
            String curPage ="";
            String preRefer = "";
            if(isReactPageView.get()){
                if(null != reactPv){
                    curPage = reactPv.page;
                    preRefer = reactPv.prevpage;
                }
            } else if(isHybridPageView.get()) {
                if(isReactPageView.get()){
                    if(null != reactPv){
                        curPage = reactPv.page;
                        preRefer = reactPv.prevpage;
                    }
                } else if(null != hybridPv) {
                    curPage = hybridPv.page;
                    preRefer = hybridPv.prevpage;
                }
            } else {
                if(null != nativePv) {
                    curPage = nativePv.page;
                    preRefer = nativePv.prevpage;
                }
            }

            tags.put( "page", curPage);
            tags.put( "hybrid", String.valueOf(isHybridPageView));
            tags.put( "prevpage", preRefer);

            tags.put( "info", pvAttrMapJson);

        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage());
        }

        return tags;
    }

    @Override
    public String startHybridPage(String hybridPageId) {
        // Starts a hybrid page on behalf of a web page and returns JSON with vid, a new sid, the
        // previous page and pvid, a new pvid and seq 0. For example, with prevPageViewID at 41,
        // ppv is 41 and pvid 42. The hybrid page view has no timestamp and is not sent here.
        Map<String, String> attrs = new HashMap<>();

        //notify hybrid flag
        isHybridPageView.compareAndSet(false, true);
        isReactPageView.compareAndSet(true, false);
        attrs.put("ver","1.0");
        attrs.put("vid", vid);
        attrs.put("sid", String.valueOf(WriteSequence.createSidNumForPV()));

        //build reference
        attrs.put("ppi", prevPageID);
        int ppv = getPrevPageViewID();
        attrs.put("ppv", String.valueOf(ppv));
        //new pvid;
        attrs.put("pvid", String.valueOf(prevPageViewID.incrementAndGet()));
        attrs.put("seq", String.valueOf(0));

        PageView.Builder builder = new PageView.Builder();
        builder.page(hybridPageId);
        builder.pvid((long) prevPageViewID.get());
        builder.prevpvid((long) ppv);
        builder.prevpage(prevPageID);

        hybridPv = builder.build();

        prevPageID  = hybridPageId;
        // Persisting the new pvid lets sub-processes and later launches see it.
        CoreConfigInfoManager.getInstance().updatePVID(String.valueOf(prevPageViewID.get()));
        LogCatUtil.i("UBTMobileAgent", "Start Hybrid Page Json:"+ JSON.toJSONString(attrs) + "\n");

        return JSON.toJSONString(attrs);
    }

    @Override
    public void wrapReactJSException(Map rnData) {

        // Empty input is ignored, and the V2 switch hands the data to the helper-based builder.
        // Otherwise the React error is reshaped into the c and d arrays the JS SDK path reads and
        // sent through trackJSLog as "ubt_js_sdk" with dataType "error", so it runs through the
        // hybrid page-view handling.
        String errorName = "";
        try{
            if(rnData == null || rnData.isEmpty()){
                LogCatUtil.w("UBTMobileAgent", "wrapReactJSException rnData is null, will ignore.");
                return;
            }

            if(DispatcherContext.getInstance().openReactExceptionV2()) {
                wrapReactJSExceptionV2(rnData);
                return;
            }

            Map<String, Object> rnDataTrans = new HashMap<String, Object>(rnData);
            errorName = TypeConvertUtil.objectToString(rnDataTrans.get("message"));
            String stackString = TypeConvertUtil.objectToString(rnDataTrans.get("stack"));

            StringBuilder sb = new StringBuilder();
            String lineNo = "";
            String column = "";
            String file = "";

            // The stack is parsed as a JSON array. The first frame gives the line, column and file
            // reported separately, and every frame becomes one "method @file :line :column" line
            // of the combined trace.
            JSONArray jsonArray = JSONObject.parseArray(stackString);
            if(jsonArray != null) {
                if (jsonArray.size() >= 1) {
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    lineNo = StringUtil.formatNullString(object.getString("lineNumber"));
                    column = StringUtil.formatNullString(object.getString("column"));
                    file = StringUtil.formatNullString(object.getString("file"));
                }

                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    String format = StringUtil.formatToUSString("%s @%s :%d :%d", object.getString("methodName"),
                            object.getString("file"), object.getIntValue("lineNumber"), object.getIntValue("column"));
                    sb.append(format);
                    sb.append("\r\n");
                }
            }

            Map<String, String> errorData = new HashMap<String, String>(5);
            errorData.put("category", "crn");
            errorData.put("dataType", "error");
            errorData.put("priority", "0");

            List<Object> c = new ArrayList<Object>(12);
            // The first element is the React page when one exists, else the latest page id; the
            // remaining positions follow the JS SDK common array layout.
            c.add(reactPv == null ? prevPageID: reactPv.page);
            c.add(vid);
            c.add("");
            c.add(getPrevPageViewID());
            c.add("");
            c.add("");
            c.add("");
            c.add("3.9.6.3");
            c.add("");
            c.add("CRN");
            errorData.put("c",JSON.toJSONString(c));

            List<Object> d = new ArrayList<Object>(18);
            d.add("9");
            d.add(errorName);
            d.add(lineNo);
            d.add(file);
            d.add("Crn-error");
            d.add("");
            d.add(System.currentTimeMillis());
            d.add("1");
            d.add("0");
            d.add(TypeConvertUtil.objectToString(rnDataTrans.get("type")));
            d.add(column);
            d.add(sb.toString());
            // The fields already copied are removed, so the last d element carries only the extra
            // fields of the original data.
            rnDataTrans.remove("message");
            rnDataTrans.remove("stack");
            rnDataTrans.remove("type");
            d.add(rnDataTrans);

            errorData.put("d",JSON.toJSONString(d));
            trackJSLog("ubt_js_sdk", errorData);
        }catch (Throwable e){
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke wrapReactJSException, errorName is:" + errorName);
    }

    public void wrapReactJSExceptionV2(Map rnData) {
        // Same routing as the classic path, but the c and d strings come from
        // ReactExceptionHandle.
        String errorName = "";
        try{
            if(rnData == null || rnData.isEmpty()){
                LogCatUtil.w("UBTMobileAgent", "wrapReactJSException rnData is null, will ignore.");
                return;
            }

            Map<String, Object> rnDataTrans = new HashMap<String, Object>(rnData);
            errorName = TypeConvertUtil.objectToString(rnDataTrans.get("message"));
            String stack = TypeConvertUtil.objectToString(rnDataTrans.get("stack"));

            Map<String, String> errorData = new HashMap<>();
            errorData.put("category", "crn");
            errorData.put("dataType", "error");
            errorData.put("priority", "0");

            errorData.put("c",  ReactExceptionHandle.getJSErrorCommonData(reactPv == null ? prevPageID: reactPv.page));
            errorData.put("d",  ReactExceptionHandle.getJSErrorCustomerData(errorName, TypeConvertUtil.objectToString(rnDataTrans.get("type")), stack, rnData));

            trackJSLog("ubt_js_sdk", errorData);
        }catch (Throwable e){
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke wrapReactJSExceptionV2, errorName is:" + errorName);
    }

    private boolean track_ubt_js_sdk(String code, Map data) {
        // Handles one JS SDK record. The c array supplies the page id (index 0) and refer (index
        // 3). A "uinfo" record is a page view: it gets a new sid and pvid, the refer-to-pvid
        // mapping, React or hybrid page state by category, section flush, proxy and business
        // triggers, and finally moves prevPageID. Other types take the current hybrid or React
        // pvid, a mapped pvid for the refer if one is known, and "t" or "restiming" bodies are
        // wrapped in a one-item list. Returns true once queued and false on any exception.
        boolean status = false;
        try {
            // report piece hybrid pv builder
            isHybridPageView.compareAndSet(false, true);
            long ts = System.currentTimeMillis();
            UBTBillManager.getInstance().addUBTEvent(UBTDataType.m_hybrid, UBTEventStep.UBTEventStepApi, 1, ts);
            Map<String, Object> clientData = (data == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
            int prevPageViewID = CoreConfigInfoManager.getInstance().getPVID(0);
            String strPriority = TypeConvertUtil.objectToString(clientData.get("priority"));//tag from jssdk
            short priority = 4;

            // A priority from the client is rounded, so "3.6" becomes 4; values below 1 take the
            // configured m_hybrid priority, and only 99 sends real-time.
            if (!"".equals(strPriority)) {
                priority = checkPriority("m_hybrid", (short) Math.round(Float.parseFloat(strPriority)));
            }

            boolean realTime = (priority == 99);
            String dataType = TypeConvertUtil.objectToString(clientData.get("dataType"));
            String category = TypeConvertUtil.objectToString(clientData.get("category"));
            boolean isReactCategory = ("crn".equals(category));//deal with crn data by category field

            prevPageViewID = ((prevPageViewID == 0) ? this.prevPageViewID.get() : prevPageViewID);
            long sid = WriteSequence.getSidSequenceNum();

            Hybrid.Builder builder = new Hybrid.Builder();
            builder.ts(ts);
            builder.type(dataType);
            builder.realtime(realTime ? 1 : 0);

            String common = TypeConvertUtil.objectToString(clientData.get("c"));
            JSONArray jsonArray = JSONObject.parseArray(common);
            String pageID = jsonArray.getString(0);
            String jsonStr = TypeConvertUtil.objectToString(clientData.get("d"));
            String preRefer = jsonArray.getString(3);

            if ("uinfo".equals(dataType)) {
                // tag to update this page is unknown
                updateUnknownPageID(pageID);

                sid = WriteSequence.createSidNumForPV();//create a sid for pv
                JSONArray uinfo = JSONObject.parseArray(jsonStr);
                int lastPageViewID = getPrevPageViewID();
                // The uinfo body is rewritten with the native view of the previous page and pvid,
                // captured before the counter is incremented.
                uinfo.set(1, prevPageID);
                uinfo.set(2, String.valueOf(lastPageViewID));
                jsonStr = uinfo.toJSONString();

                // generate pageview identify for pagerange, this page start record
                prevPageViewID = this.prevPageViewID.incrementAndGet();
                synchronized (hybridPvMapping) {
                    hybridPvMapping.put(preRefer, String.valueOf(prevPageViewID));
                }

                jsonArray.set(3, String.valueOf(prevPageViewID));

                PageView.Builder hybridPageViewBuilder = new PageView.Builder();
                hybridPageViewBuilder.page(pageID);
                hybridPageViewBuilder.pvid((long) prevPageViewID);
                hybridPageViewBuilder.prevpvid((long) lastPageViewID);
                hybridPageViewBuilder.prevpage(prevPageID);
                hybridPageViewBuilder.ts(ts);

                if (isReactCategory) {
                    isReactPageView.compareAndSet(false, true);
                    reactPv = hybridPageViewBuilder.build();
                } else {
                    isReactPageView.compareAndSet(true, false);
                    hybridPv = hybridPageViewBuilder.build();
                }

                latestPv = hybridPageViewBuilder.build();

                // Attribute JSON sits at index 36 of the uinfo body; shorter bodies clear the
                // stored attributes.
                if (uinfo != null && uinfo.size() >= 37) {
                    pvAttrMapJson = uinfo.getString(36);
                } else {
                    pvAttrMapJson = "";
                }

                addPvToLatestQueue(hybridPageViewBuilder);
                setCurrentPageViewBySection(hybridPageViewBuilder.build());
                sendAllSectionDataCache();
                callProxyHybridHandle(prevPageViewID, pageID);
                DebugUtil.showPageId(pageID);

                Map<String, String> attr = new HashMap<>();
                attr.put("jsData", jsonStr);
                attr.put("__ubt_pre_pageID", prevPageID);
                attr.put("__ubt_pageview_from", "hybridAPI");
                attr.put("__ubt_pageview_ts", String.valueOf(ts));
                UBTBusinessManager.getInstance().triggerPageViewAction(pageID, attr);
                // save current PageID
                prevPageID = pageID;
            } else {
                String strPvid = String.valueOf(prevPageViewID);
                if (isReactCategory) {
                    if (reactPv != null) {
                        strPvid = String.valueOf(reactPv.pvid);
                    }
                } else {
                    if (hybridPv != null) {
                        strPvid = String.valueOf(hybridPv.pvid);
                    }
                }
                if ("t".equals(dataType)) {
                    //hybrid h5 data
                    Map h5Data = JSON.parseObject(jsonStr);//string to map
                    // The pv entry joins vid, sid and pvid with dots, using US formatting.
                    h5Data.put("pv", StringUtil.formatToUSString("%s.%s.%s", vid, String.valueOf(sid), strPvid));
                    h5Data.put("pi", pageID);
                    List<Map> list = new ArrayList<>();
                    list.add(h5Data);
                    jsonStr = JSONObject.toJSONString(list);
                } else if ("restiming".equals(dataType)) {
                    JSONObject jsonObj = JSON.parseObject(jsonStr);
                    List<JSONObject> list = new ArrayList<>();
                    list.add(jsonObj);
                    jsonStr = JSONObject.toJSONString(list);
                }

                // mapping by ref and update pv if possible for crn or hybrid pv
                String mappingPvId = getMappingNativePvid(preRefer, false);
                if (!"".equals(mappingPvId)) {
                    jsonArray.set(3, mappingPvId);
                } else {
                    jsonArray.set(3, strPvid);
                }
            }

            // vid and sid are written into the c array in both branches, so the web side's values
            // never reach the payload.
            jsonArray.set(1, vid); // update vid
            jsonArray.set(2, String.valueOf(sid));// update sid

            builder.common(jsonArray.toJSONString());
            // The pvid starts from the stored value (or the counter when 0) and is replaced by the
            // React or hybrid page view's pvid matching the category.
            long pvid = prevPageViewID;
            if (isReactCategory) {
                if (reactPv != null) {
                    pvid = reactPv.pvid;
                }
            } else {
                if (hybridPv != null) {
                    pvid = hybridPv.pvid;
                }
            }
            builder.pvid(pvid);
            builder.page(pageID);
            builder.data(jsonStr);

            List<Hybrid> hybridList = new ArrayList<>();
            hybridList.add(builder.build());
            Payload payload = new Payload.Builder().hybrid(builder.build()).build();
            Message message = new Message("m_hybrid", UBTDataType.m_hybrid.ordinal(), "1", priority, ts, payload, "");
            message.setLocalUBTDataType(UBTDataType.m_hybrid);
            addPackProtobuf(message);
            // update view id
            CoreConfigInfoManager.getInstance().updatePVID(String.valueOf(this.prevPageViewID.get()));
            status = true;
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return status;
    }

    @Override
    public Map<String, String> trackJSLog(String code, Map data) {
        // Dispatches by code. "ubt_js_sdk" reports "true" or "false". "domain_lookup" returns the
        // CDN lookup result, or fail when it is empty. "test_case_record" hands a copy of the data
        // to the record listener and returns an empty map. Any other code reports fail.
        Map<String, String> result = new HashMap<>(8);

        if ("ubt_js_sdk".equals(code)) {
            result.put("status", String.valueOf(track_ubt_js_sdk(code, data)));
        } else if ("domain_lookup".equals(code)) {
            Map<String, Object> domainData = (data == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
            Map<String, String> respMap = CDNCheck.getInstance().domainLookup((String) domainData.get("host"));
            if (respMap != null && respMap.size() >= 1) {
                result.putAll(respMap);
            } else {
                result.put("status", "fail");
            }
        } else if ("test_case_record".equals(code)) {
            if (null != data) {
                IRecordCaseListener caseListener = RecordCaseManager.getInstance().getRecordCaseListener();
                if (null != caseListener) {
                    caseListener.startHybridRecord((data == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(data));
                }
            }
        } else {
            result.put("status", "fail");
        }

        LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke trackJSLog. code is:" + code);

        return result;
    }

    private boolean track_ubt_js_sdk_v2(String code, Map data, String fcontext) {
        // Returns false when hybrid V2 is off or the data is empty. The context array supplies
        // page id (0), refer (3), from page (11) and from pvid (12). A ubtList whose first entry
        // has "pv" at index 2 is a page view: it gets a new pvid and sid, refer mapping, and page
        // and section state like the classic path. The common field becomes JSON with fromPage,
        // fromPvid and duration, and the raw fcontext string is the data, always at priority 4.
        boolean status = false;
        try {
            if ((!DispatcherContext.getInstance().openHybridV2()) || (data == null || data.isEmpty()) ) {
                return status;
            }

            long ts = System.currentTimeMillis();
            UBTBillManager.getInstance().addUBTEvent(UBTDataType.m_hybrid, UBTEventStep.UBTEventStepApi, 1, ts);
            Map<String, Object> clientData = (data == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(data);

            int prevPageViewID = CoreConfigInfoManager.getInstance().getPVID(0);
            prevPageViewID = ((prevPageViewID == 0) ? this.prevPageViewID.get() : prevPageViewID);
            long sid = WriteSequence.getSidSequenceNum();

            String pvIdString = String.valueOf(prevPageViewID);
            Hybrid.Builder builder = new Hybrid.Builder();
            builder.ts(ts);
            builder.type(code);
            builder.realtime(0);

            JSONObject pageRef = new JSONObject();
            Object context = clientData.get("context");
            String pageID = JsonUtil.getValueFromJSONArray(context, 0);
            String preRefer = JsonUtil.getValueFromJSONArray(context, 3);
            String fpageID = JsonUtil.getValueFromJSONArray(context, 11);
            String fpvid = JsonUtil.getValueFromJSONArray(context, 12);
            String ubtListStr = (clientData.get("ubtList") == null) ? "" : (clientData.get("ubtList").toString());
            boolean isPvModelPayload = isPvDataForHybridV2(clientData.get("ubtList"));
            long preDuration = 0;

            if (isPvModelPayload) {
                isHybridPageView.compareAndSet(false, true);
                updateUnknownPageID(pageID);
                sid = WriteSequence.createSidNumForPV();//create a sid for pv
                // generate pageview identify for pagerange, this page start record
                int pvId = this.prevPageViewID.incrementAndGet();
                synchronized (hybridV2PvMapping) {
                    hybridV2PvMapping.put(preRefer, String.valueOf(pvId));
                }

                PageView.Builder hybridPageViewBuilder = new PageView.Builder();
                hybridPageViewBuilder.page(pageID);
                hybridPageViewBuilder.pvid((long) pvId);
                hybridPageViewBuilder.prevpvid((long) prevPageViewID);
                hybridPageViewBuilder.prevpage(prevPageID);
                hybridPageViewBuilder.ts(ts);
                // Duration is the age of the latest page view of any kind at the moment the hybrid
                // one starts; 0 when none exists or outside the page-view branch.
                if (latestPv != null && latestPv.ts != null) {
                    preDuration = ts - latestPv.ts;
                }
                isReactPageView.compareAndSet(true, false);
                hybridPv = hybridPageViewBuilder.build();

                latestPv = hybridPageViewBuilder.build();

                addPvToLatestQueue(hybridPageViewBuilder);
                setCurrentPageViewBySection(hybridPageViewBuilder.build());

                sendAllSectionDataCache();
                callProxyHybridHandle(pvId, pageID);
                DebugUtil.showPageId(pageID);

                Map<String, String> attr = new HashMap<>();
                attr.put("jsData", ubtListStr);
                attr.put("__ubt_pre_pageID", prevPageID);
                attr.put("__ubt_pageview_from", "hybridAPI");
                attr.put("__ubt_pageview_ts", String.valueOf(ts));
                UBTBusinessManager.getInstance().triggerPageViewAction(pageID, attr);

                pvIdString = String.valueOf(pvId);
                pageRef.put("fromPage", prevPageID);
                pageRef.put("fromPvid", String.valueOf(prevPageViewID));
                // save current PageID
                prevPageID = pageID;
                CoreConfigInfoManager.getInstance().updatePVID(String.valueOf(this.prevPageViewID.get()));
            } else {
                // Non-page-view records use the last hybrid page view's pvid and previous pvid
                // when one exists, and the V2 refer mapping takes precedence over both.
                if (hybridPv != null) {
                    pvIdString = String.valueOf(hybridPv.pvid);
                    fpvid = String.valueOf(hybridPv.prevpvid);
                }
                String mappingPvId = getMappingNativePvid(preRefer, true);
                if (!"".equals(mappingPvId)) {
                    pvIdString =  mappingPvId;
                }
                pageRef.put("fromPage", fpageID);
                pageRef.put("fromPvid", fpvid);
            }
            pageRef.put("duration", preDuration);
            builder.pvid(parsePvIdentiyToLong(pvIdString));
            builder.page(pageID);
            builder.sid(sid);
            builder.common(pageRef.toJSONString());
            builder.data(fcontext);

            List<Hybrid> hybridList = new ArrayList<>();
            hybridList.add(builder.build());
            Payload payload = new Payload.Builder().hybrid(builder.build()).build();
            Message message = new Message("m_hybrid", UBTDataType.m_hybrid.ordinal(), "1", (short)4, ts, payload, "");
            message.setLocalUBTDataType(UBTDataType.m_hybrid);
            addPackProtobuf(message);
            status = true;
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return status;
    }

    private boolean isPvDataForHybridV2(Object dataModel) {
        // Accepts both fastjson and org.json arrays, since either can arrive from the JS bridge;
        // anything else, or a parse error, counts as not a page view.
        if (null == dataModel) {
            return false;
        }

        try {
            if (dataModel instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) dataModel;
                if (null != jsonArray && jsonArray.size() > 0) {
                    JSONArray firstReference = jsonArray.getJSONArray(0);
                    if (firstReference != null && firstReference.size() > 2 && ("pv".equals(firstReference.getString(2)))) {
                        return true;
                    }
                }
            } else if (dataModel instanceof org.json.JSONArray) {
                org.json.JSONArray jsonArray = (org.json.JSONArray) dataModel;
                if (null != jsonArray && jsonArray.length() > 0) {
                    org.json.JSONArray firstReference = jsonArray.getJSONArray(0);
                    if (firstReference != null && firstReference.length() > 2 && ("pv".equals(firstReference.getString(2)))) {
                        return true;
                    }
                }
            }
        } catch (Throwable throwable) {
            LogCatUtil.e("UBTMobileAgent", throwable.getMessage(), throwable);
        }

        return false;
    }

    public Map<String, String> trackJSLogV2(String code, Map data, String fcontext) {
        // Only "ubt_js_sdk_v2" is handled; other codes report fail.
        Map<String, String> result = new HashMap<>(4);

        if ("ubt_js_sdk_v2".equals(code)) {
            result.put("status", String.valueOf(track_ubt_js_sdk_v2(code, data, fcontext)));
        } else {
            result.put("status", "fail");
        }

        LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke trackJSLogV2. code is:" + code);

        return result;
    }

    private String getMappingNativePvid(String preRefer, boolean isV2) {
        // Scans the classic or V2 refer map under its lock and returns the mapped pvid text, or an
        // empty string when the refer is empty or unknown.
        try {
            if (null != preRefer && preRefer.length() >= 1) {
                if (isV2) {
                    synchronized (hybridV2PvMapping) {
                        for (Map.Entry<String, String> entry : hybridV2PvMapping.entrySet()) {
                            if (preRefer.equals(entry.getKey())) {
                                return entry.getValue();
                            }
                        }
                    }
                } else {
                    synchronized (hybridPvMapping) {
                        for (Map.Entry<String, String> entry : hybridPvMapping.entrySet()) {
                            if (preRefer.equals(entry.getKey())) {
                                return entry.getValue();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LogCatUtil.e("UBTMobileAgent", t.getMessage());
        }

        return "";
    }
    /**
     * preRefer : pvid mapping, used to find the pvid when H5 sends hybrid data
     */
    private UBTCacheLRU<String, String>         hybridPvMapping;
    /**
     * V2 counterpart of hybridPvMapping, filled by track_ubt_js_sdk_v2.
     */
    private UBTCacheLRU<String, String>         hybridV2PvMapping;
    /**
     * PVSpecify identify to page-view builder, holding the ten most recent; read to resolve
     * targets and cached events.
     */
    private UBTCacheLRU<String, PageView.Builder>  pvIdentityPvMapping;
    /**
     * Events waiting for a section page view, capped at CacheListLimitSize.
     */
    private List<CacheMsgDataModel>                 sectionCacheList;

    public HashMap<String, Object> getCommonDataForDebug() {
        // Snapshot of common fields for the debug view; the meta map itself is placed in the
        // result, not a copy of it.
        HashMap<String, Object> UBTCommonData = new HashMap<>();
        Object uidObj = envMap.get("UID");
        String uid_value = "";
        if (uidObj != null && uidObj != "") {
            uid_value = uidObj.toString();
        }
        UBTCommonData.put("vid", vid);
        UBTCommonData.put("cid", clientCode);
        UBTCommonData.put("uid", uid_value);
        UBTCommonData.put("meta", meta);
        UBTCommonData.put("env", (currentEnv != null ? currentEnv.toString() : ""));
        UBTCommonData.put("debug", "1");
        UBTCommonData.put("appid", appID);
        UBTCommonData.put("desity", PxDipUtil.getDesity(DispatcherContext.getInstance().getContext()));

        return UBTCommonData;
    }

    public Map<String, Object> getGlobalInfo() {
        // Meta is merged after global vars, so on a shared key the meta value wins, and either can
        // replace the cid put in first.
        Map<String, Object> GlobalMap = new HashMap<>();
        GlobalMap.put("cid", clientCode);

        if (envMap != null && !envMap.isEmpty()) {
            GlobalMap.putAll(envMap);
        }

        if (meta != null && !meta.isEmpty()) {
            GlobalMap.putAll(meta);
        }

        return GlobalMap;
    }

    private String getOptionDataByKey(Map<String, String> extendedData, String key) {
        // Returns an empty string when the key is empty or the map is null or empty; otherwise the
        // map's value, which is null for a missing key.
        String result = "";
        if (!TextUtils.isEmpty(key) && extendedData != null && !extendedData.isEmpty()) {
            result = extendedData.get(key);
        }

        return result;
    }

    private Message makeMalfunctionMessage(final int type, final String category, final String message, final String backtrace, final String target, final int repeated, Map<String, Object> client_tags) {
        // Delegates with an empty org id.
        return makeMalfunctionMessage(type, category, message, backtrace, target, repeated, client_tags, "");
    }

    private Message makeMalfunctionMessage(final int type, final String category, final String message, final String backtrace, final String target, final int repeated, Map<String, Object> client_tags, String messageOrgid) {
        // Builds a malfunction message without queueing it. Type 0 or an empty category is an
        // argument error, and the key check uses the category. The page always comes from latestPv
        // or the stored pvid, with no log_from selection.
        Message msg = null;
        try {
            long current = System.currentTimeMillis();
            if (type == 0 || category == null || category.trim().length() < 1) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:type=0 或者 category为空.Ignore Malfunction.");

                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_malfunction", category, String.valueOf(type), "", false), current);

                return null;
            }

            if (!preCheckKeyIsValid("m_malfunction", category)) {
                return null;
            }

            if (!checkEvent("m_malfunction", category, UBTDataType.m_malfunction, current)) {
                LogCatUtil.w("UBTMobileAgent", "lose sendMalfunction data, Malfunction type is:" + type);

                return null;
            }

            Map<String, Object> client_tagsNew = (client_tags == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(client_tags);
            short priority = DispatcherContext.getInstance().getPriorByType("m_malfunction", (short) 4);
            Malfunction.Builder builder = new Malfunction.Builder();
            builder.ts(current);
            if (latestPv != null) {
                builder.pvid(latestPv.pvid);
                builder.page(latestPv.page);
            } else {
                int prePVId = CoreConfigInfoManager.getInstance().getPVID(0);
                builder.pvid((long) (prePVId == 0 ? prevPageViewID.get() : prePVId));
                builder.page(prevPageID);
            }

            builder.type(type);
            builder.category(category);
            builder.message(message);
            builder.backtrace(backtrace);
            builder.target(target);
            builder.repeated(repeated);
            builder.realtime(0);
            builder.orgid(messageOrgid);

            client_tagsNew = appendLogFromNative(client_tagsNew, false);
            List<MapFieldEntry> props = new ArrayList<>();
            for (String key : client_tagsNew.keySet()) {
                props.add(new MapFieldEntry(key, TypeConvertUtil.objectToString(client_tagsNew.get(key))));
            }
            builder.extra_data(props);

            MsgDataModel msgDataModel = new MsgDataModel(UBTDataType.m_malfunction, priority, builder, "");
            msg = isContextCorrelationSend(msgDataModel, false);

            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke sendMalfunction.");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return msg;
    }

    public Message directlySendMalfunction(final int type, final String category, final String message, final String backtrace, final String target, final int repeated, Map<String, Object> client_tags) {
        // Returns the built message for the caller to deliver; nothing is queued here.
        return makeMalfunctionMessage(type, category, message, backtrace, target, repeated, client_tags);
    }

    public void sendMalfunction(final int type, final String category, final String message, final String backtrace, final String target, final int repeated, Map<String, Object> client_tags) {
        // Builds and queues a malfunction; refused ones are dropped quietly.
        try {
            Message msg = makeMalfunctionMessage(type, category, message, backtrace, target, repeated, client_tags);
            if (msg != null) {
                msg.setLocalUBTDataType(UBTDataType.m_malfunction);
                addPackProtobuf(msg);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public void sendMalfunction(final int type, final String category, final String message, final String backtrace, final String target, final int repeated, Map<String, Object> client_tags, String errorOrgId) {
        // Same as the seven-argument form but passes the error org id into the malfunction record.
        try {
            Message msg = makeMalfunctionMessage(type, category, message, backtrace, target, repeated, client_tags,errorOrgId);
            if (msg != null) {
                msg.setLocalUBTDataType(UBTDataType.m_malfunction);
                addPackProtobuf(msg);
            }
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    public void trackExposure(final String key, final int duration, final Map<String, String> data, final Map<String, String> extendedData) {
        // Map data is turned into a JSON string on a pool thread, then handed to the string
        // overload there.
        UBTThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                String customData = "";
                if (data != null && !data.isEmpty()) {
                    customData = JsonUtil.toFastJsonString(data);
                }

                trackExposure(key, duration, customData, extendedData);
            }
        });
    }

    @Override
    public void trackExposure(String key, int duration, String data, Map<String, String> extendedData) {
        try {
            long current = System.currentTimeMillis();
            if (key == null) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:key不合法. Ignore trackExposure event.");

                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_exposure", key, "", "", false), current);

                return;
            }

            if (key.trim().length() < 1 || "undefined".equalsIgnoreCase(key) || !LogCatUtil.validateKey(key)) {
                LogCatUtil.e("UBTMobileAgent", "无效参数:key不合法. Ignore trackExposure event.");

                sendMonitorMetric("sdk_fx_ubt_mobile_dataloss", MsgLoseMetric.ERRORArg_Num.incrementAndGet(), makeDropDataInfo("m_exposure", key, "", "", false), current);

                return;
            }

            if (!preCheckKeyIsValid("m_exposure", key)) {
                return;
            }

            if (!checkEvent("m_exposure", key, UBTDataType.m_exposure, current)) {
                LogCatUtil.w("UBTMobileAgent", "lose trackExposure data, Monitor key is:" + key);
                LogCatUtil.logWarningForKey(key, "EXPOSURE");

                return;
            }

            short priority = DispatcherContext.getInstance().getPriorByType("m_exposure", (short) 3);
            Map<String, String> extendedDataNew = (extendedData == null) ? new HashMap<String, String>() : new HashMap<String, String>(extendedData);
            String routingKey = extendedDataNew.get("Routing_keys");
            String strategy = extendedDataNew.get("Strategy");
            if (strategy != null && "99".equals(strategy)) {
                priority = 99;
            }

            String contextType = extendedDataNew.get("ContextType");
            String ctTargetPage = extendedDataNew.get("__customer_target_page");
            Exposure.Builder builder = genExposureBuilder(key, duration, data, priority, contextType, ctTargetPage, current);

            MsgDataModel msgDataModel = new MsgDataModel(UBTDataType.m_exposure, priority, builder, routingKey, ctTargetPage);
            Message msg = null;

            if ((!TextUtils.isEmpty(ctTargetPage) && ctTargetPage.equals(builder.page)) || "ContextTypeTime".equals(contextType)) {
                msg = isContextCorrelationSend(msgDataModel, false);
            } else {
                msg = isContextCorrelationSend(msgDataModel, true);
            }

            if (msg != null) {
                msg.setLocalUBTDataType(UBTDataType.m_exposure);
                addPackProtobuf(msg);
            }
            LogCatUtil.d("UBTMobileAgent", Process.myPid() + " invoke trackExposure. key:" + key + " sended:" + (msg != null));
            LogCatUtil.logWarningForKey(key, "EXPOSURE");
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private void addPvToLatestQueue(PageView.Builder pageViewBuilder) {
        // Keeps builders of the last three page views; the queue drops the oldest on overflow.
        if (pageViewBuilder == null) {
            return;
        }

        try {
            latestPVQueue.add(pageViewBuilder);
        } catch (Throwable e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }
    }

    private PageView.Builder getLatestPvFromQueue(String targetPage) {
        // Searches from newest to oldest, so the most recent page view with the target page wins.
        if (!TextUtils.isEmpty(targetPage) && (!latestPVQueue.isEmpty())) {
            try {
                Iterator<PageView.Builder> iterator = latestPVQueue.descendingIterator();
                while (iterator.hasNext()) {
                    PageView.Builder pageViewBuilder = iterator.next();
                    if (pageViewBuilder != null && targetPage.equals(pageViewBuilder.page)) {
                        return pageViewBuilder;
                    }
                }
            } catch (Throwable e) {
                LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            }
        }

        return null;
    }

    private Exposure.Builder genExposureBuilder(String key, int duration, String data, short priority, String contextType, String ctTargetPage, long current) {
        // Starts from latestPv or the stored fallback. "ContextTypeTargetPV" uses the newest of
        // the last three page views with the target page, keeping the default when none matches.
        // Otherwise a target page different from the current one that matches the ended page view
        // credits it. "ContextTypeEndPV" credits the ended page view when the current pvid is
        // exactly one higher, the ended page is not the background page and the current page
        // differs from the target. For example, ended pvid 41 page A, current 42 page B and no
        // target give 41 and A.
        Exposure.Builder builder = new Exposure.Builder();
        try {
            builder.ts(current);
            if (latestPv != null) {
                builder.pvid(latestPv.pvid);
                builder.page(latestPv.page);
            } else {
                int prePVId = CoreConfigInfoManager.getInstance().getPVID(0);
                builder.pvid((long) (prePVId == 0 ? prevPageViewID.get() : prePVId));
                builder.page(prevPageID);
            }
            builder.key(key);
            builder.duration(duration);
            builder.realtime(priority == 99);
            builder.data(data);

            if ("ContextTypeTargetPV".equals(contextType) && !TextUtils.isEmpty(ctTargetPage)) {
                PageView.Builder matchedPvBuilder = getLatestPvFromQueue(ctTargetPage);
                if (matchedPvBuilder != null) {
                    builder.pvid(matchedPvBuilder.pvid);
                    builder.page(matchedPvBuilder.page);

                    return builder;
                }
            } else {
                if ((!TextUtils.isEmpty(ctTargetPage)) && (!ctTargetPage.equals(builder.page))) {
                    if (endPageViewPv != null && ctTargetPage.equals(endPageViewPv.page)) {
                        builder.pvid(endPageViewPv.pvid);
                        builder.page(endPageViewPv.page);
                    }
                }

                if ("ContextTypeEndPV".equals(contextType)
                        && (endPageViewPv != null)
                        && (!"sdk_enter_background".equals(endPageViewPv.page))
                        && (builder.pvid - endPageViewPv.pvid == 1)
                        && (!builder.page.equals(ctTargetPage))) {
                    builder.pvid(endPageViewPv.pvid);
                    builder.page(endPageViewPv.page);
                }
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
        }

        return builder;
    }

    private Message isContextCorrelationSend(MsgDataModel msgDataModel, boolean needCache) {
        // Returns null when the event was put in the section cache, which callers report as not
        // sent. Without caching, the message has no page-view context. With caching, it uses the
        // section page view, or is cached until one exists unless 200 events already wait.
        Message result = null;
        if (needCache) {
            PageView targetPv = currentPageViewBySection;
            if (targetPv != null) {
                result = msgDataModel.makeMessage(targetPv);
            } else {
                if (sectionCacheList.size() < CacheListLimitSize) {
                    sectionCacheList.add(new CacheMsgDataModel(msgDataModel));
                } else {
                    // cache is full, send without section context
                    result = msgDataModel.makeMessage(null);
                }
            }
        } else {
            result = msgDataModel.makeMessage(null);
        }

        return result;
    }

    private void sendAllSectionDataCache() {
        // Copies and clears the cache before sending, so events added during the loop are kept for
        // the next flush. Each event is attached to the section page view set just before this
        // call.
        try {
            if (sectionCacheList != null && (!sectionCacheList.isEmpty())) {
                List<CacheMsgDataModel> tempDataModelList = new ArrayList();
                tempDataModelList.addAll(sectionCacheList);
                sectionCacheList.clear();
                for (CacheMsgDataModel dataModel : tempDataModelList) {
                    if (dataModel != null) {
                        MsgDataModel msgDataModel = dataModel.getMsgDataModel();
                        Message sendMsg = null;
                        if (msgDataModel != null) {
                            sendMsg = msgDataModel.makeMessage(currentPageViewBySection);
                        }

                        if (sendMsg != null) {
                            addPackProtobuf(sendMsg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public boolean directSendDebugTrace(String code, Map<String, String> client_data) {
        // Adds the DebugCustom classifier and sends one trace synchronously through SendDataUtils,
        // bypassing the queue, init parking and restrict mode; returns the send result, or false
        // when building failed.
        try {
            Map client_dataNew;
            if (client_data != null && !client_data.isEmpty()) {
                client_dataNew = new HashMap(client_data);
            } else {
                client_dataNew = new HashMap();
            }

            client_dataNew.put("$.ubt.hermes.topic.classifier", "DebugCustom");
            Message message = genTraceMessage(code, client_dataNew);
            if (null != message) {
                List<Message> messages = new ArrayList<>();
                messages.add(message);

                SendDataUtils sendDataUtils = new SendDataUtils();
                return sendDataUtils.directlySend(messages);
            }
        } catch (Throwable throwable) {
            LogCatUtil.e("UBTMobileAgent", "directSendDebugTrace exception," + throwable.getMessage(), throwable);
        }

        return false;
    }

    public Environment getCurrentEnv() {
        return currentEnv;
    }

    public void setCurrentEnv(Environment currentEnv) {
        this.currentEnv = currentEnv;
    }

    public String getSdkVersion() {
        // Fixed SDK version string, the same one used in the classic React error common data.
        return "3.9.6.3";
    }

    public String getCurrentUSBStatus() {
        return usbStatus;
    }

    public boolean processURL(String url) {
        // Passes the URL to the QR debug handler and returns its result.
        return UBTQRDebug.getInstance().processURL(url);
    }

    private Map appendLogFromNative(Map customProperty, boolean needTracePage) {
        // Shortcut without refer or target-page lookup.
        return appendLogFromNative(customProperty, needTracePage, null, false);
    }

    private Map appendLogFromNative(Map customProperty, boolean needTracePage, String fRefKey, boolean needTargetPage) {
        // Changes the given map in place, which is why callers pass copies. It adds log_from
        // "native" when absent, __real_pageID set to the unknown-page marker when asked, the refer
        // chain when given, a random unique id per message unless present, and the target page for
        // a known target identify when none was given.
        try {
            if (customProperty == null) {
                customProperty = new HashMap<String, String>();
            }

            if (!customProperty.containsKey("log_from")) {
                customProperty.put("log_from", "native");
            }

            if (needTracePage) {
                customProperty.put("__real_pageID", unknownPageID);
            }

            if (fRefKey != null) {
                customProperty.put("__ubt_refer_", fRefKey);
            }

            if (!customProperty.containsKey("__ubt_msg_unique_id")) {
                customProperty.put("__ubt_msg_unique_id", UUID.randomUUID().toString());
            }

            if (needTargetPage && customProperty.containsKey("__customer_target_pvIdentify") && customProperty.get("__customer_target_pvIdentify") != null) {
                String targetPvIdentity = String.valueOf(customProperty.get("__customer_target_pvIdentify"));
                if (!TextUtils.isEmpty(targetPvIdentity)) {
                    if (!customProperty.containsKey("__customer_target_page") || (customProperty.get("__customer_target_page") == null)) {
                        PageView.Builder builder = getMappedCachePVBuilder(targetPvIdentity);
                        if (builder != null) {
                            customProperty.put("__customer_target_page", builder.page);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return customProperty;
    }

    private Map addReferToUserData(Map client_data, String fRefKey) {
        if (null == fRefKey) {
            return client_data;
        }

        try {
            if (null == client_data) {
                client_data = new HashMap();
            }

            client_data.put("__ubt_refer_", fRefKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return client_data;
    }

    private boolean isEmbedded(Map customProperty) {
        // Only when the server enables embedded sources does "__ubtEmbedded" = "1" keep an event
        // on latestPv instead of the hybrid or React page view.
        boolean result = false;

        if (customProperty != null && DispatcherContext.getInstance().useUbtEmbeddedSource()) {
            result = ("1".equals(String.valueOf(customProperty.get("__ubtEmbedded"))));
        }

        return result;
    }

    //Agg field logic, for customer
    public Map<String, String> getCustomerAggregateMap(String[] fieldValues, String[] fieldNames) {
        // Maps up to four values to _extra_dim1 to _extra_dim4 and up to four names to _extra_dimA
        // to _extra_dimD, ignoring any beyond four; for example, values {"a", "b"} give
        // _extra_dim1=a and _extra_dim2=b.
        Map<String, String> customerAgg = new HashMap<String, String>();

        if (fieldValues != null) {
            if (fieldValues.length >= 1) {
                customerAgg.put("_extra_dim1", fieldValues[0]);
            }

            if (fieldValues.length >= 2) {
                customerAgg.put("_extra_dim2", fieldValues[1]);
            }

            if (fieldValues.length >= 3) {
                customerAgg.put("_extra_dim3", fieldValues[2]);
            }

            if (fieldValues.length >= 4) {
                customerAgg.put("_extra_dim4", fieldValues[3]);
            }
        }

        if (fieldNames != null) {
            if (fieldNames.length >= 1) {
                customerAgg.put("_extra_dimA", fieldNames[0]);
            }

            if (fieldNames.length >= 2) {
                customerAgg.put("_extra_dimB", fieldNames[1]);
            }

            if (fieldNames.length >= 3) {
                customerAgg.put("_extra_dimC", fieldNames[2]);
            }

            if (fieldNames.length >= 4) {
                customerAgg.put("_extra_dimD", fieldNames[3]);
            }
        }

        return customerAgg;
    }

    // get Latest pageid by unix timestamp
    public String getLatestPageIdByTs(Context ctx, long ts) {
        // The lookup is done by FillSid using only the timestamp.
        return FillSid.getLatestPageID(ts);
    }

    // flag to check this page is unknown;
    private volatile String unknownPageID = "unknown_pageid";

    /**
     * The marker holds the page id of the last native or hybrid page view, with "unknown_pageid"
     * stored as "unknown". So only resetPageIDToUnknown returns it to the state where this reports
     * true.
     */
    public boolean needSendUnknownPageView() {
        return "unknown_pageid".equals(unknownPageID);
    }

    public String getUnknownPageID() {
        return unknownPageID;
    }

    public void resetPageIDToUnknown() {
        unknownPageID = "unknown_pageid";
    }

    private void updateUnknownPageID(String pageID) {
        if ("unknown_pageid".equals(pageID)) {
            unknownPageID = "unknown";
        } else {
            unknownPageID = pageID;
        }
    }

    private String getLogFrom(Map<String, ? extends Object> attrNew) {
        // Returns the log_from attribute, or an empty string when the map is null or lacks it.
        String log_from = "";
        if (attrNew != null && attrNew.containsKey("log_from")) {
            log_from = (String) attrNew.get("log_from");
        }

        return log_from;
    }

    private String getLogFromForTrace(Object client_data) {
        // Reads log_from from map client data; an empty map or non-map data gives an empty string,
        // while a map without the key gives null.
        try {
            if (client_data != null && client_data instanceof Map) {
                Map<String, String> clientDataMap = new HashMap<>((Map) client_data);
                if (!clientDataMap.isEmpty()) {
                    return clientDataMap.get("log_from");
                }
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", "isNeedToCloseProxyForTrace", e);
        }

        return "";
    }

    private Map<String, String> addLogFromToOptions(Map<String, String> options, boolean isMetric, Map<String, ? extends Object> attrNew, Object client_data) {
        // Works on a copy of the options and adds log_from, taken from the attributes for metrics
        // or from the client data for traces.
        Map<String, String> customerOptions;
        if (options == null) {
            customerOptions = new HashMap<>();
        } else {
            customerOptions = new HashMap<>(options);
        }

        try {
            customerOptions.put("log_from", isMetric ? getLogFrom(attrNew) : getLogFromForTrace(client_data));
        } catch (Exception e) {
            LogCatUtil.e("UBTMobileAgent", "addLogFromToOptions exception", e);
        }

        return customerOptions;
    }

    // random GUID
    public String getRelationTransactionId() {
        // Each call returns a new random UUID string.
        return UUID.randomUUID().toString();
    }
    // start management
    /** UBTAgent proxy */
    public  void  setUbtAgentProxy(IUBTAgentProxy proxy) {
        // Installing or clearing the proxy takes effect on the next call that checks it.
        this.ubtAgentProxy = proxy;
    }

    public IUBTAgentProxy getCurrentUbtAgentProxy() {
        return ubtAgentProxy;
    }

    private AtomicInteger callProxyCreatePVIdentify(AtomicInteger currentPVIentify) {
        // Without a proxy the identify is returned unchanged.
        if (null != ubtAgentProxy) {
            return ubtAgentProxy.createPageViewIdentifyProxy(currentPVIentify);
        }

        return currentPVIentify;
    }

    private String  callProxyCreatePVIdentifyWithId(String prePageId, int currentPVIdentify, String referRelateID) {
        if (null != ubtAgentProxy) {
            return ubtAgentProxy.createPageViewIdentifyWithID(prePageId, currentPVIdentify, referRelateID);
        }

        return prePageId;
    }

    private void callProxyEndPageView() {
        if (null != ubtAgentProxy) {
            ubtAgentProxy.endPageViewProxy();
        }
    }

    private void callProxyEndPageViewWithId(int referRelativeID) {
        if (null != ubtAgentProxy) {
            ubtAgentProxy.endPageViewWithIDProxy(referRelativeID);
        }
    }

    private void callProxyEndPageViewWithId(final String preRefer, final String preReferPageId) {
        if (null != ubtAgentProxy) {
            ubtAgentProxy.endPageViewWithIDProxy(preRefer, preReferPageId);
        }
    }

    private void callProxyStartPageView(String referPVId, UBTCachePVModel cachePVModel) {
        if (null != ubtAgentProxy) {
            ubtAgentProxy.sendPageViewProxy(referPVId, cachePVModel);
        }
    }

    private UBTProxyResult callProxySendMetric(UserMetric.Builder builder, final String referPVId, final short priority, final String routingKey, Map<String, String> options, Map<String, ?> customerProperty) {
        // Without a proxy the result reports "not handled", so callers send the metric themselves.
        if (null != ubtAgentProxy) {
            return ubtAgentProxy.sendMetricProxy(builder, referPVId, priority, routingKey, addLogFromToOptions(options, true, customerProperty, null));
        }

        return new UBTProxyResult(false);
    }

    private UBTProxyResult callProxySendTrace(UserTrace.Builder builder, final String referPVId, final short priority, final String routingKey, boolean isDebug, Map<String, String> options, Object client_data) {
        // isDebug true skips the proxy even when one is installed, with the same "not handled"
        // result.
        if (null != ubtAgentProxy && (!isDebug)) {
            return ubtAgentProxy.sendTraceProxy(builder, referPVId, priority, routingKey, addLogFromToOptions(options, false, null, client_data));
        }

        return new UBTProxyResult(false);
    }

    private void callProxyHybridHandle(long pvid, String pageId) {
        // The proxy receives the current identify counter as the key, together with the hybrid
        // page view's pvid and page.
        if (ubtAgentProxy != null) {
            ubtAgentProxy.sendPageViewProxy(String.valueOf(pvIdentify.get()), new UBTCachePVModel(pvid, pageId, "hybrid"));
        }
    }

    public void sendMetricFromProxy(UserMetric.Builder builder, short priority, String routingKey) {
        // Lets the proxy send a held metric back through the normal path, with no section caching.
        metricSend(builder, priority, routingKey, false);
    }

    public void sendTraceFromProxy(UserTrace.Builder builder, short priority, String routingKey) {
        // Lets the proxy send a held trace back through the normal path.
        traceSend(builder, priority, routingKey);
    }

    // end of management

    static class UBTMobileAgentHolder {
        /**
         * Created once when the holder class is first loaded, on the first getInstance call.
         */
        private static final UBTMobileAgent instance = new UBTMobileAgent();
    }
}
