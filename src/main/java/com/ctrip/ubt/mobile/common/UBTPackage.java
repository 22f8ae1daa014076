/*
 * Collects one batch for the send service: a MobData payload, a Flag that starts as Delete, and
 * lists of record ids, page-view ids, retry counts and raw Message objects. Callers fill the lists
 * through the add methods and read them back through the getters. The clear methods empty the
 * lists so the same package can be refilled.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.MobData;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于数据发送服务的数据打包处理
 */
public class UBTPackage {

    /**
     * All four lists are created empty in the constructor, and no method replaces them.
     */
    private List<Long> ids;
    private List<Long> pvidList;
    private Flag flag;
    private MobData mobData;
    private List<Integer> retryTimesList;
    private List<Message> rawMessageDataList;

    public UBTPackage() {
        ids = new ArrayList<>();
        flag = Flag.Delete;
        mobData = null;
        pvidList = new ArrayList<>();
        retryTimesList = new ArrayList<>();
        rawMessageDataList = new ArrayList<>();
    }

    public List<Long> getIds() {
        return ids;
    }

    public MobData getMobData() {
        return mobData;
    }

    public void setMobData(MobData mobData) {
        this.mobData = mobData;
    }

    public Flag getFlag() {
        return flag;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public void addId(long id) {
        if (ids != null)
            ids.add(id);
    }

    public void clearIds() {
        if (ids != null)
            ids.clear();
    }

    public void addPvID(long pvID) {
        // Negative page-view ids are dropped silently, while zero is kept.
        if (pvID >= 0) {
            pvidList.add(pvID);
        }
    }

    public void clearPvID() {
        if (pvidList != null && pvidList.size() > 0) {
            pvidList.clear();
        }
    }

    /**
     * Returns the list's standard text form, so ids 3 and 7 give "[3, 7]"; it returns an empty
     * string when nothing was added.
     */
    public String getPvIDListStr() {
        if (pvidList != null && pvidList.size() > 0) {
            return pvidList.toString();
        }
        return "";
    }

    public void addRetryTimes(int retryTimes) {
        // Negative retry counts are dropped, so this list can end up shorter than the id list.
        if (retryTimes >= 0) {
            retryTimesList.add(retryTimes);
        }
    }

    public List<Integer> getRetryTimesList() {
        return retryTimesList;
    }

    public void clearRetryTimesList() {
        if (retryTimesList != null && retryTimesList.size() > 0) {
            retryTimesList.clear();
        }
    }

    public List<Message> getRawMessageDataList() {
        return rawMessageDataList;
    }

    public void addRawMessageData(Message message) {
        // A null message is ignored rather than stored.
        if (message == null) return;
        try {
            rawMessageDataList.add(message);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void clearRawMessageList() {
        try {
            if (rawMessageDataList != null && rawMessageDataList.size() > 0) {
                rawMessageDataList.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
