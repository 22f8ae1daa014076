/*
 * Gathers an event's common values in call order through addCommon and replaces the body row whole
 * through putBody. toJSON then serializes both together with type and version. The order of the
 * addCommon calls fixes each value's position, so callers must add them in the sequence the
 * receiver expects.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.mobile.util.JsonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One event in the positional form of the realtime HTTP send: a common list (agent map, appid,
 * cid, vid, sid, custvars) and a body row.
 */
public class UBTData {
    private String type;
    private String version;
    private List<Object> common = new ArrayList<>();
    private List<Object> body = new ArrayList<>();

    public UBTData(String type, String version) {
        this.type = type;
        this.version = version;
    }

    public void addCommon(Object value) {
        common.add(value);
    }

    public void putBody(List<Object> body) {
        // Stores the caller's list itself rather than a copy, so later changes the caller makes to
        // that list appear in toJSON.
        this.body = body;
    }

    /**
     * {"type":..,"version":..,"common":[..],"body":[..]}. Null entries are kept as null, so the
     * positions stay put.
     */
    public String toJSON() {
        // LinkedHashMap hands the keys to the serializer in insertion order: type, version,
        // common, body.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("version", version);
        data.put("common", common);
        data.put("body", body);
        return JsonUtil.toFastJsonString(data);
    }
}
