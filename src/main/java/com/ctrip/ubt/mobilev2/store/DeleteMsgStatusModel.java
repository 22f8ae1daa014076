/*
 * A write-only record of one re-delete attempt: its setters fill it, and only toString reads the
 * fields back, for the boot log line in DBManager.
 */
package com.ctrip.ubt.mobilev2.store;

import com.ctrip.ubt.mobile.common.UBTPriorityType;

/**
 * Outcome of one DBDeleteFailHandle.reDeleteMsgIDs run: how many stored ids were tried, how many
 * were deleted, and for which queue. It keeps its defaults (0, false, null, 0) when nothing ran.
 */
public class DeleteMsgStatusModel {
    /**
     * deleteMsgCount and deleteMsgSuccessCount together show partial success, for example 10 tried
     * and 7 deleted.
     */
    private int deleteMsgCount;
    private boolean deleteMsgSuccess;
    private UBTPriorityType priorityType;
    private int deleteMsgSuccessCount;

    public void setDeleteMsgCount(int deleteMsgCount) {
        this.deleteMsgCount = deleteMsgCount;
    }

    public void setDeleteMsgSuccess(boolean deleteMsgSuccess) {
        this.deleteMsgSuccess = deleteMsgSuccess;
    }

    public void setPriorityType(UBTPriorityType priorityType) {
        this.priorityType = priorityType;
    }

    public void setDeleteMsgSuccessCount(int deleteMsgSuccessCount) {
        this.deleteMsgSuccessCount = deleteMsgSuccessCount;
    }

    @Override
    public String toString() {
        // priorityType prints as null when no queue was set.
        return "DeleteMsgStatusModel{" +
                "priorityType=" + priorityType +
                ", deleteMsgCount=" + deleteMsgCount +
                ", deleteMsgSuccessCount=" + deleteMsgSuccessCount +
                ", deleteMsgSuccess=" + deleteMsgSuccess +
                '}';
    }
}
