/*
 * Decides whether tracking events with a given key should be dropped, using a key list fetched
 * from a remote endpoint and mirrored to a file under the app's files directory.
 * sendDiscardKeyService starts the fetch on the UBT thread pool, waiting 10 seconds first when
 * offline. The response's keyName entries are merged into the in-memory set, and the whole set is
 * then written to the file one key per line. isNeedToDiscard checks the fetched set first and
 * falls back to keys read from the file while nothing has been fetched. Nothing is fetched and no
 * key is discarded unless the environment is PRD and the dispatcher config enables discarding.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.Environment;
import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.UBTThreadPool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DiscardKeyService {
    private static final String LOG_TAG = "UBTMobileAgentDiscardKeyService";
    private String discard_service_url = "https://m.service.example/restapi/soa2/23196/json/getDiscardUbts";
    /**
     * Set to true just before the POST and reset in its finish callback;
     * innerSendDiscardKeyService returns at once while it is true.
     */
    private boolean isSended = false;
    // Added to on a pool thread while events are checked on others, so a concurrent set.
    private Set<String> discardKeys = ConcurrentHashMap.newKeySet();
    /**
     * Keys loaded from the file; isNeedToDiscard reads this only while discardKeys is empty.
     */
    private HashSet<String> localDiscardKeys = new HashSet<>();

    /**
     * The JVM initializes this holder, and so creates INSTANCE once, on the first getInstance
     * call.
     */
    private static class DiscardKeyServiceHolder {
        private static final DiscardKeyService INSTANCE = new DiscardKeyService();
    }

    public static DiscardKeyService getInstance() {
        return DiscardKeyService.DiscardKeyServiceHolder.INSTANCE;
    }

    /**
     * The delayed call does not check connectivity again, so after 10 seconds the request is made
     * whether or not the network is back.
     */
    public void sendDiscardKeyService() {
        if (!openDiscard()) {
            return;
        }
        if (!NetworkUtil.isNetworkConnected(DispatcherContext.getInstance().getContext())) {
            //10s后重试
            UBTThreadPool.postDelayed(new Runnable() {
                @Override
                public void run() {
                    innerSendDiscardKeyService();
                }
            }, 10 * 1000L);
        } else {
            innerSendDiscardKeyService();
        }
    }

    /**
     * Null or empty keys return true even when discarding is off; otherwise false is returned when
     * discarding is off, when no key set has content, or when the check throws. Example:
     * discardKeys = {"a"} and key "b" gives false without reading the file.
     */
    public boolean isNeedToDiscard(String key) {
        if (TextUtils.isEmpty(key)) {
            return true;
        }
        try {
            if (openDiscard()) {
                if(discardKeys != null && !discardKeys.isEmpty()){
                    return discardKeys.contains(key);
                }
                if(localDiscardKeys == null || localDiscardKeys.isEmpty()){
                    // While the file is missing or empty, this re-reads it on every call.
                    localDiscardKeys = readDiscardKeysFromFile();
                }
                if(localDiscardKeys != null){
                    return localDiscardKeys.contains(key);
                }
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "isNeedToDiscard exception, key:" + key, e);
        }
        return false;
    }

    /**
     * 只有PRD环境下且配置开启时才启用丢弃服务
     */
    private boolean openDiscard() {
        if (UBTInitiator.getInstance().getEnvironment() != Environment.PRD) {
            return false;
        }
        return DispatcherContext.getInstance().openDiscardKeys();
    }

    /**
     * Builds the body from appId, platform "2", vid, cid, uid and a nested head object, then posts
     * it on a pool thread; the response comes back from sendPost's return value.
     */
    private void innerSendDiscardKeyService() {
        if (isSended) return;
        UBTThreadPool.execute(new Runnable() {
            public void run() {
                String appid = UBTInitiator.getInstance().getMcdConfigAPPID();
                String cid = UBTInitiator.getInstance().getConfigRequestCid();

                JSONObject header = new JSONObject();
                header.put("appid", appid);
                header.put("cver", UBTInitiator.getInstance().getMcdConfigAPPVer());
                header.put("cid", cid);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("appId", appid);
                jsonObject.put("platform", "2");
                jsonObject.put("vid", UBTMobileAgent.getInstance().getVid());
                jsonObject.put("cid", cid);
                jsonObject.put("uid", UBTMobileAgent.getInstance().getInnerUid());
                jsonObject.put("head", header);

                isSended = true;
                String responseData = HttpDownUtil.sendPost(discard_service_url, jsonObject.toJSONString(), new HttpDownUtil.HttpPostFinishedListener() {
                    @Override
                    public void onPostFinished(String result, int httpCode, String httpCodeMsg) {
                        isSended = false;
                    }
                });

                // Keys are only ever added to discardKeys, so each fetch grows the set and the
                // file is rewritten with everything gathered so far; an empty set leaves the old
                // file untouched.
                parseResponseData(responseData);
                saveToFile(discardKeys);
                LogCatUtil.d(LOG_TAG, "sendDiscardKeyService responseData:" + responseData);
            }
        });
    }

    /**
     * Expects {"list":[{"keyName":"..."}]}; entries with an empty keyName are skipped, and keys
     * added before an exception stay in the set.
     */
    private void parseResponseData(String responseData) {
        if (TextUtils.isEmpty(responseData)) return;
        try {
            JSONObject jsonObject = JSON.parseObject(responseData);
            if (jsonObject != null) {
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                if (jsonArray != null && jsonArray.size() > 0) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject item = (JSONObject) jsonArray.get(i);
                        if (item != null) {
                            String ubtKey = item.getString("keyName");
                            if (!TextUtils.isEmpty(ubtKey)) {
                                discardKeys.add(ubtKey);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogCatUtil.e(LOG_TAG, "UBT serverIP parseResponseData exception", e);
        }
    }

    /**
     * Returns "" when there is no context, and callers then skip all file access.
     */
    private String getDiscardKeyFilePath(){
        String filePath = "";
        Context context = DispatcherContext.getInstance().getContext();
        if(context != null){
            filePath = context.getFilesDir().getAbsolutePath() + File.separator  + "discard_ubt";
        }
        return filePath;
    }

    /**
     * FileWriter is opened without append, so the file is replaced each time, one key per line, in
     * the format that readDiscardKeysFromFile reads back line by line.
     */
    private void saveToFile(Set<String> set){
        if(set == null || set.isEmpty()){
            return;
        }
        BufferedWriter bufferedWriter = null;
        String filePath = getDiscardKeyFilePath();
        if (TextUtils.isEmpty(filePath)) return;
        File file = new File(filePath);
        if(!file.exists()) {
            try {
                file.createNewFile();
            }catch (IOException e){
            }
        }
        try {
             bufferedWriter = new BufferedWriter(new FileWriter(file));
            for (String key :set) {
                bufferedWriter.write(key);
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
            bufferedWriter.close();
        }catch (Exception e){
        }finally {
            try {
                if(bufferedWriter != null){
                    bufferedWriter.close();
                }
            }catch (IOException e){
            }
        }
    }

    /**
     * Returns an empty set, never null, when the path is empty or the file cannot be read; lines
     * read before an error are kept.
     */
    private HashSet<String> readDiscardKeysFromFile() {
        HashSet<String> keys = new HashSet<>();
        String filePath = getDiscardKeyFilePath();
        if (TextUtils.isEmpty(filePath)) return keys;

        File file = new File(filePath);
        try (InputStreamReader input = new InputStreamReader(new FileInputStream(file));
             BufferedReader bufferedReader = new BufferedReader(input)) {
            String content = null;
            while( (content = bufferedReader.readLine()) != null) {
                keys.add(content);
            }
        }catch (Exception e){
            LogCatUtil.e(LOG_TAG, "readDiscardKeysFromFile exception", e);
            return keys;
        }
        return keys;
    }

}
