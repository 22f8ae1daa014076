/*
 * Converts Java values to JSON. fastjson handles string serialization, and org.json builds arrays
 * from lists whose elements may themselves be collections, arrays or maps. An index lookup accepts
 * an array type from either library and falls back to "".
 */
package com.ctrip.ubt.mobile.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Null map values are written as explicit nulls. Reference detection is off, so an object that
     * appears twice is written out in full both times instead of as a $ref.
     */
    public static String toFastJsonString(Object o) {
        return JSON.toJSONString(o, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * 把Object list put 到json array里,集合、数组和Map会转换为独立的json
     */
    public static JSONArray put2JSONArray(List<Object> list)
            throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Null elements are skipped, so ["a", null, [1]] yields ["a",[1]] and the array can be
        // shorter than the list.
        for (Object value : list) {
            if (value == null) {
                continue;
            } else if (value instanceof Collection<?>) {
                jsonArray.put(new JSONArray((Collection<?>) value));
            } else if (value.getClass().isArray()) {
                jsonArray.put(createJSONArray(value));
            } else if (value instanceof Map<?, ?>) {
                jsonArray.put(new JSONObject((Map<?, ?>) value));
            } else {
                jsonArray.put(value);
            }
        }
        return jsonArray;
    }

    /**
     * Uses reflection so primitive arrays such as int[] work too. Elements are put as they are, so
     * nested arrays are not converted further.
     */
    private static JSONArray createJSONArray(Object array) {
        int length = Array.getLength(array);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < length; ++i) {
            jsonArray.put(Array.get(array, i));
        }
        return jsonArray;
    }

    /**
     * Returns "" for null input, an index past the end, or a type from neither library. For
     * org.json, optString also yields "" for a missing element.
     */
    public static String getValueFromJSONArray(Object array, int index) {
        if (array == null) {
            return "";
        }

        if (array instanceof com.alibaba.fastjson.JSONArray) {
            com.alibaba.fastjson.JSONArray fastArray = (com.alibaba.fastjson.JSONArray) array;
            if (fastArray != null && fastArray.size() > index) {
                return fastArray.getString(index);
            }
        } else if (array instanceof org.json.JSONArray) {
            org.json.JSONArray jsonArray = (org.json.JSONArray) array;
            if (jsonArray != null && jsonArray.length() > index) {
                return jsonArray.optString(index, "");
            }
        }
        return "";
    }
}
