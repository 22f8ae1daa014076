/*
 * Lazily creates one MsgSequenceNumFile once a Context is available and reads or writes the page
 * view id through it. Both public methods are synchronized on the singleton and go through
 * getPvidFile, so the file object is built at most once per process. Until a Context exists, reads
 * return def and writes do nothing.
 */
package com.ctrip.ubt.mobile.service;

import android.content.Context;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.MsgSequenceNumFile;
import com.ctrip.ubt.mobile.util.NumberUtil;

import java.io.File;

/**
 * Keeps the latest page view id in the file filesDir/pvid_sequence_num_file. Every getPVID reads
 * the 8 bytes of the file, so an id stored by another process is seen at once, and the id
 * survives a restart.
 */
public class CoreConfigInfoManager {
    private static final String LOG_TAG = "UBTMobileAgent-CoreConfigInfoManager";
    private static final String PVID_FILE_NAME = "pvid_sequence_num_file";

    /**
     * Null until a Context is available; once created, it is kept for the life of the process.
     */
    private MsgSequenceNumFile pvidFile;

    private static class CoreConfigInfoManagerHolder {
        private static final CoreConfigInfoManager INSTANCE = new CoreConfigInfoManager();
    }

    public static CoreConfigInfoManager getInstance() {
        return CoreConfigInfoManagerHolder.INSTANCE;
    }

    private CoreConfigInfoManager() {
    }

    /**
     * Returns def when no id is stored or there is no Context yet.
     */
    public synchronized int getPVID(int def) {
        MsgSequenceNumFile file = getPvidFile();
        long pvid = file == null ? 0 : file.read();
        // A stored value of 0 or below counts as absent. The cast keeps only the low 32 bits, so a
        // stored 2147483648 comes back as -2147483648.
        return pvid > 0 ? (int) pvid : def;
    }

    /**
     * A value that is not a whole number is ignored.
     */
    public synchronized void updatePVID(String pvid) {
        // "42" stores 42, and a value filterLong rejects leaves the file unchanged. Zero or
        // negative values are written, but getPVID later reads them back as def.
        Long value = NumberUtil.filterLong(pvid);
        MsgSequenceNumFile file = getPvidFile();
        if (value != null && file != null) {
            file.write(value);
        }
    }

    private MsgSequenceNumFile getPvidFile() {
        try {
            Context context = DispatcherContext.getInstance().getContext();
            // Later calls reuse this object even if the context changes, so the path is fixed at
            // first creation.
            if (pvidFile == null && context != null) {
                pvidFile = new MsgSequenceNumFile(context.getFilesDir().getPath() + File.separator + PVID_FILE_NAME);
            }
        } catch (Throwable e) {
            // If getFilesDir or the constructor throws, pvidFile stays null and a later call tries
            // again.
            LogCatUtil.e(LOG_TAG, "getPvidFile exception", e);
        }
        return pvidFile;
    }
}
