/*
 * Singleton with two jobs. check sends the metric sdk_app_load_time with timing and delete-failure
 * tags through the agent. updateVidToPersist keeps a write-once vid in a file under UBTFileUtil's
 * persistent folder. getPersistVid reads the file on every call and keeps no copy in memory.
 * updateVidToPersist is synchronized, so within this process two first callers cannot both see an
 * empty file and both write.
 */
package com.ctrip.ubt.mobile.metric;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.UBTFileUtil;
import com.ctrip.ubt.mobilev2.store.DBDeleteFailHandle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the launch metric and keeps the first vid ever seen in a file in the persistent folder.
 */
public class LoadTimeMetric {

    private static final String LOG_TAG = "UBTMobileAgent-LoadTimeMetric";
    private static final String PERSIST_VID_FILE = "persist_vid_ubt";

    private static class LoadTimeMetricHolder {
        private static final LoadTimeMetric INSTANCE = new LoadTimeMetric();
    }

    public static LoadTimeMetric getInstance() {
        return LoadTimeMetricHolder.INSTANCE;
    }

    private LoadTimeMetric() {
    }

    /**
     * Value: ms from the start of init to now. Tags: the start time, the previous session's last
     * action time and the gap between them (-1 on a first launch, when no last action is stored),
     * plus the delete-failure counts saved by the previous session.
     */
    public void check(Context context, long ubtStartTs, long lastActionTime) {
        try {
            Map<String, Object> tags = new HashMap<>();
            tags.put("ubt_start_ts", ubtStartTs);
            tags.put("last_action_ts", lastActionTime);
            // For example, a start of 10000 and a last action of 4000 give 6000. A stored value of
            // 0 or below gives -1.
            tags.put("since_last_action", lastActionTime > 0 ? ubtStartTs - lastActionTime : -1);
            // Merged last, so a failure-count key with the same name as one of the tags above
            // would overwrite that tag.
            tags.putAll(DBDeleteFailHandle.getInstance().getDeleteMsgIDsCountFromSP());
            // The value is measured when check runs, so calling it later in start-up reports a
            // larger load time.
            UBTMobileAgent.getInstance().sendMetric("sdk_app_load_time", System.currentTimeMillis() - ubtStartTs, tags);
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "check exception", e);
        }
    }

    /**
     * The first vid stored wins: it is returned from then on, whatever vid is passed. "" when
     * nothing is stored and vid is empty, or when there is no context.
     */
    public synchronized String updateVidToPersist(String vid) {
        String persistVid = getPersistVid();
        if (TextUtils.isEmpty(persistVid) && !TextUtils.isEmpty(vid)) {
            // persistVid is set from the argument rather than read back, so this call returns vid
            // even if the write did not land.
            UBTFileUtil.writeToFile(vid, getPersistVidPath(), false, false);
            persistVid = vid;
        }
        return persistVid;
    }

    public String getPersistVid() {
        return UBTFileUtil.readFile(getPersistVidPath());
    }

    /**
     * "" without a context, which makes the file calls do nothing.
     */
    private String getPersistVidPath() {
        String dir = UBTFileUtil.getPersistentDirPath();
        // For example, a folder of /data/x gives /data/x/persist_vid_ubt.
        return TextUtils.isEmpty(dir) ? "" : dir + File.separator + PERSIST_VID_FILE;
    }
}
