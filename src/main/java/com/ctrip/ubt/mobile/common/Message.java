/*
 * A mutable carrier for one event as it passes between the builders, the queue tables and the
 * sender. The full constructor is used when an event is built in memory. The empty one is used
 * when a row is read back, and the setters then fill it column by column.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Payload;

/**
 * One UBT event, and one row of ubt_msg / ubt_msg_rt. Messages built in memory have a type name;
 * messages read back from the DB only have the type id.
 */
public class Message {
    /**
     * The table row id. It stays 0 until a setter gives it one.
     */
    private long id;
    private String type;
    /**
     * For messages built in memory, MsgDataModel.makeMessage puts the UBTDataType ordinal here, so
     * reordering that enum would change the ids written to the tables.
     */
    private int typeId;
    private String version;
    /**
     * Uses the same scale as the priorities in DispatcherContext, where 99 is the realtime queue.
     */
    private short priority;
    private long offerTime;
    /**
     * The offer time plus the type's TTL from DispatcherContext.getTTLByType.
     */
    private long expireTime;
    private Payload payload;
    private Package.SubPack subPack;
    private String routing_key;
    private int retry;
    private int compress;
    private int ext;
    private String remark;
    private long loadFromDBTS;
    /**
     * Set by MsgDataModel.makeMessage alongside the type name, so the sender can tell the event's
     * type without parsing the name.
     */
    private UBTDataType localUBTDataType;

    /**
     * For rows read from the DB, filled through the setters.
     */
    public Message() {
    }

    /**
     * offerTime is the event time and is stored in the DB column ts.
     */
    public Message(String type, int typeId, String version, short priority, long offerTime, Payload payload, String routingKey) {
        // expireTime, retry and id stay 0 here. Callers set them separately after building.
        this.type = type;
        this.typeId = typeId;
        this.version = version;
        this.priority = priority;
        this.offerTime = offerTime;
        this.payload = payload;
        this.routing_key = routingKey;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public long getOfferTime() {
        return offerTime;
    }

    public void setOfferTime(long offerTime) {
        this.offerTime = offerTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public Package.SubPack getSubPack() {
        return subPack;
    }

    public void setSubPack(Package.SubPack subPack) {
        this.subPack = subPack;
    }

    public String getRouting_key() {
        return routing_key;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setCompress(int compress) {
        this.compress = compress;
    }

    public int getExt() {
        return ext;
    }

    public void setExt(int ext) {
        this.ext = ext;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setLoadFromDBTS(long loadFromDBTS) {
        this.loadFromDBTS = loadFromDBTS;
    }

    public UBTDataType getLocalUBTDataType() {
        return localUBTDataType;
    }

    public void setLocalUBTDataType(UBTDataType localUBTDataType) {
        this.localUBTDataType = localUBTDataType;
    }
}
