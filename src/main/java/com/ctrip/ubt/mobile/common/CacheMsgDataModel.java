/*
 * Keeps what is needed to build a message later. The five-argument constructor serves the topic
 * cache keyed by identify. The MsgDataModel constructor copies that model's fields, keeps a
 * reference to it and leaves identify null, which is how section-cache entries differ from
 * topic-cache ones.
 */
package com.ctrip.ubt.mobile.common;

/**
 * A deferred event: either waiting in the PVSpecify topic cache for the page view started with
 * identify, or waiting in the section cache as a whole MsgDataModel. The builder is kept as given,
 * so callers can still change it before it is sent.
 */
public class CacheMsgDataModel {
    private UBTDataType dataType;
    private String identify;
    /**
     * Typed as Object because it is a different Wire builder for each data type.
     * MsgDataModel.makeMessage casts it according to dataType.
     */
    private Object dataBuilder;
    private short priority;
    private String routing_key;
    private MsgDataModel msgDataModel;

    public CacheMsgDataModel(UBTDataType dataType, String identify, Object dataBuilder, short priority, String routingKey) {
        this.dataType = dataType;
        this.identify = identify;
        this.dataBuilder = dataBuilder;
        this.priority = priority;
        this.routing_key = routingKey;
    }

    public CacheMsgDataModel(MsgDataModel msgDataModel) {
        // The builder reference is shared with msgDataModel, not copied. Changing one changes what
        // both will send.
        this(msgDataModel.getDataType(), null, msgDataModel.getDataBuilder(), msgDataModel.getPriority(), msgDataModel.getRouting_key());
        this.msgDataModel = msgDataModel;
    }

    public String getIdentify() {
        return identify;
    }

    public UBTDataType getDataType() {
        return dataType;
    }

    public Object getDataBuilder() {
        return dataBuilder;
    }

    public short getPriority() {
        return priority;
    }

    public String getRouting_key() {
        return routing_key;
    }

    /**
     * Null for entries of the topic cache.
     */
    public MsgDataModel getMsgDataModel() {
        return msgDataModel;
    }
}
