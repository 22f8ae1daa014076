/*
 * Fetches the list of upload server addresses from a config endpoint, only in PRD, stores it in
 * the settings and has IPManager reload it. Requests do not repeat on a timer: each finished POST
 * calls retryConfig, which posts the next loadServerIPConfig to the main handler. After a success
 * the next request comes after the configured number of minutes; after a failure it comes after 5
 * s times the failure count, capped at 15 s, and two failures in a row on one host switch to the
 * other host. When offline, the next try comes after one minute and is not counted as a failure.
 * The static isSended flag makes a call return at once while it is still set.
 */
package com.ctrip.ubt.mobile.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;
import com.ctrip.ubt.mobilev2.upload.IPManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持两个域名交替请求：
 *          默认用主域名，连续2次请求失败，切到阿里云域名；
 *          阿里云域名连续2次失败，切回主域名。
 */
public class ServerIPConfig {

    private static final String LOG_TAG = "UBTMobileAgent-ServerIPConfig";

    /**
     * Appended to every address taken from the response.
     */
    private static String port = "80";
    private static boolean isSended = false;

    /**
     * Counts failures since the last success, capped at 3, and multiplies the retry delay.
     */
    private int requestFailCount = 0;
    /**
     * Consecutive failures on the backup host and on the primary host; each is reset when the host
     * is switched and on success.
     */
    private int aliYunRequestFailCount = 0;
    private int ctripRequestFailCount = 0;
    private int requestFailRetryIntervalTime = 5 * 1000; //5s
    /**
     * In minutes; getConfigServerIPRequestIntervalTime converts it to milliseconds.
     */
    private int defaultRequestIntervalTime = 5; //5分钟
    /**
     * When true, loadServerIPConfig uses the backup URL instead of the primary one.
     */
    private boolean requestFailUsingAliYun = false;

    /**
     * One shared Runnable, so removeCallbacks can cancel a pending run before a new one is posted,
     * leaving at most one pending.
     */
    private Runnable delayTaskRunnable = new Runnable() {
        @Override
        public void run() {
            loadServerIPConfig();
        }
    };

    private static class ServerIPConfigHolder {
        private static final ServerIPConfig INSTANCE = new ServerIPConfig();
    }

    public static ServerIPConfig getInstance() {
        return ServerIPConfig.ServerIPConfigHolder.INSTANCE;
    }

    /**
     * Outside PRD it returns without scheduling anything, so the request loop never starts.
     */
    public void loadServerIPConfig() {
        if (UBTInitiator.getInstance().getEnvironment() != Environment.PRD) {
            return;
        }

        String serverUrl = "https://m.service.example/restapi/soa2/23196/json/getUbtServerIP";
        if (requestFailUsingAliYun) {
            serverUrl = "https://backup.service.example/api/json/getUbtServerIP";
        } else if (UBTInitiator.getInstance().isOverseaUrlTranform()) {
            serverUrl = serverUrl.replaceFirst("https://m.service.example/", "https://m.oversea.example/");
        }

        innerRequestServerIP(serverUrl);
    }

    //每隔N分钟发一次
    private int getConfigServerIPRequestIntervalTime() {
        // With the default of 5 minutes this gives 5 * 60 * 1000 = 300000 ms.
        return DispatcherContext.getInstance().getConfigInt("ServerIPRequestIntervalTime", defaultRequestIntervalTime) * 60 * 1000;
    }

    /**
     * If building throws, the partly filled object is still returned and sent.
     */
    private JSONObject makePostData() {
        JSONObject jsonObject = new JSONObject();
        try {

            JSONObject header = new JSONObject();
            header.put("cver", UBTInitiator.getInstance().getMcdConfigAPPVer());
            header.put("cid", UBTInitiator.getInstance().getConfigRequestCid());
            header.put("syscode", "32");

            jsonObject.put("appID", UBTInitiator.getInstance().getMcdConfigAPPID());
            jsonObject.put("vid", UBTMobileAgent.getInstance().getVid());
            jsonObject.put("head", header);
            jsonObject.put("ipv6", DispatcherContext.getInstance().serverIPV6Enable());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Every path either posts the request or schedules the next attempt, so the loop keeps going.
     */
    private void innerRequestServerIP(final String url) {
        if (TextUtils.isEmpty(url)) return;

        //检测是否已发出请求
        if (isSended) return;

        if (!NetworkUtil.isNetworkConnected(DispatcherContext.getInstance().getContext())) {
            //1分钟后重试
            scheduleServerIPConfigRequestLoop(1000 * 60);
            return;
        }

        UBTThreadPool.execute(new Runnable() {
            public void run() {
                final JSONObject jsonObject = makePostData();
                isSended = true;
                String responseData = HttpDownUtil.sendPost(url, jsonObject.toJSONString(), new HttpDownUtil.HttpPostFinishedListener() {
                    @Override
                    public void onPostFinished(String result, int httpCode, String httpCodeMsg) {
                        //更新发送状态
                        isSended = false;
                        // The next request is scheduled only from here, so each finished request
                        // schedules exactly one follow-up.
                        retryConfig(httpCode, httpCodeMsg);
                    }
                });
                parseResponseData(responseData);
                LogCatUtil.d(LOG_TAG, "UbtServerIP Config MainProcess: " + android.os.Process.myPid() + " loadRemoteConfig from:" + url + ";responseData:" + responseData);
            }
        });
    }

    /**
     * A 2xx code or any non-empty message resets all counters and waits for the normal interval.
     * Failure trace from a fresh state: 1st gives count 1, delay 5 s; 2nd gives count 2, a switch
     * to the backup host, delay 10 s; 3rd gives count 3, delay 15 s; 4th keeps count 3, switches
     * back, delay 15 s.
     */
    private void retryConfig(int code, String message) {
        if ((code >=200&&code<300) || (!TextUtils.isEmpty(message))) {
            requestFailCount = 0;
            aliYunRequestFailCount = 0;
            ctripRequestFailCount = 0;
            scheduleServerIPConfigRequestLoop(getConfigServerIPRequestIntervalTime());
            return;
        }
        requestFailCount++;
        if (requestFailUsingAliYun) {
            aliYunRequestFailCount++;
        } else {
            ctripRequestFailCount++;
        }

        if (requestFailCount >= 3){
            requestFailCount = 3;
        }
        if (ctripRequestFailCount >= 2) {
            requestFailUsingAliYun = true;
            ctripRequestFailCount = 0;
        } else if (aliYunRequestFailCount >= 2) {
            requestFailUsingAliYun = false;
            aliYunRequestFailCount = 0;
        }

        scheduleServerIPConfigRequestLoop(requestFailRetryIntervalTime * requestFailCount);
    }

    private void parseResponseData(String responseData) {
        if (TextUtils.isEmpty(responseData)) return;

        Map<String, String> maps = new HashMap<>();
        try {
            JSONObject jsonObject = JSON.parseObject(responseData);
            boolean isForbidLocalIp = false;
            String serverIPList = "";

            if (jsonObject != null) {
                isForbidLocalIp = jsonObject.getBoolean("isForbidLocalIp");
                JSONArray jsonArray = jsonObject.getJSONArray("buIPInfoList");
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (int index = 0; index < jsonArray.size(); index++) {
                        JSONObject item = (JSONObject) jsonArray.get(index);
                        if (item != null) {
                            String buName = item.getString("buName");
                            if ("common".equals(buName)) {
                                JSONArray IPList = item.getJSONArray("valideIPList");
                                if (IPList != null && IPList.size() > 0) {
                                    for (int indexIP = 0; indexIP < IPList.size(); indexIP++) {
                                        JSONObject ipItem = (JSONObject) IPList.get(indexIP);
                                        if (ipItem != null) {
                                            String ip = ipItem.getString("ip");
                                            if (!TextUtils.isEmpty(ip)) {
                                                if (ip.contains(":")) { //isIpv6
                                                    serverIPList  = serverIPList  + StringUtil.formatToUSString("[%s]:%s", ip, port) + ",";
                                                } else {
                                                    serverIPList = serverIPList + ip + ":" + port + ",";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (serverIPList.endsWith(",")) {
                    serverIPList = serverIPList.substring(0, serverIPList.length() - 1);
                }
            }
            maps.put("ForbidLocalIp", isForbidLocalIp ? "1" : "0");
            // When isForbidLocalIp is true the list is written even if it is empty, which replaces
            // any stored list with "".
            if (!TextUtils.isEmpty(serverIPList) || isForbidLocalIp) {
                maps.put("SERVER_IP_List", serverIPList);
            }
            if (maps.isEmpty()) return;

            ConfigService.addInfoToSettings(DispatcherContext.getInstance().getContext(), maps);
            // The settings must be written first, because IPManager reloads its list from the
            // stored values.
            IPManager.getInstance().updateIPList();
            // Open sender sockets are closed only when a new list was received and not in debug
            // mode.
            if (!TextUtils.isEmpty(serverIPList) && !DebugUtil.isDebugMode()) {
                UBTInitiator.getInstance().closeSendersSocket(serverIPList);
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "UBT serverIP parseResponseData exception", e);
        }
    }

    /**
     * Runs loadServerIPConfig on the main thread, which hands the network call back to the pool.
     */
    private void scheduleServerIPConfigRequestLoop(int delayTime) {
        try {
            //非周期执行,下一次请求在回调时手动触发
            UBTThreadPool.getMainHandler().removeCallbacks(delayTaskRunnable);
            UBTThreadPool.getMainHandler().postDelayed(delayTaskRunnable, delayTime);
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "error when scheduleServerIPConfigRequestLoop", e);
        }
    }

}
