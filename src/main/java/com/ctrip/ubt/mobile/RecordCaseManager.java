/*
 * A process-wide singleton holding one optional listener. The holder class creates the instance on
 * the first getInstance call, and the volatile field makes a listener set on one thread visible to
 * the others.
 */
package com.ctrip.ubt.mobile;

import com.ctrip.ubt.mobile.common.IRecordCaseListener;

/**
 * Holds the listener the app registers for "test_case_record" JS logs.
 */
public class RecordCaseManager {
    private volatile IRecordCaseListener recordCaseListener;

    private RecordCaseManager() {
    }

    private static class RecordCaseManagerHolder {
        private static final RecordCaseManager INSTANCE = new RecordCaseManager();
    }

    public static RecordCaseManager getInstance() {
        return RecordCaseManagerHolder.INSTANCE;
    }

    /**
     * Null when the app has set none.
     */
    public IRecordCaseListener getRecordCaseListener() {
        return recordCaseListener;
    }

    public void setRecordCaseListener(IRecordCaseListener recordCaseListener) {
        // A later call replaces the previous listener, and passing null removes it.
        this.recordCaseListener = recordCaseListener;
    }
}
