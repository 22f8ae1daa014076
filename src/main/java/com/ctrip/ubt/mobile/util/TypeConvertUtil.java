/*
 * Converts between the value shapes used for trace data: maps of objects, string maps, lists of
 * MapFieldEntry key/value pairs and JSON text. Object payloads are either turned into strings
 * entry by entry or serialized under the "ubt-json" key. objectConvertToJsonFix picks one of two
 * serialization schemes from a DispatcherContext switch. The MapFieldEntry helpers search, filter
 * and upsert lists in place. updateTraceBuilderExtraDataKV chains them: it parses a UserTrace
 * builder's ubt-json entry, adds one pair, serializes the result again through
 * objectConvertToJsonFix and replaces extra_data.
 */
package com.ctrip.ubt.mobile.util;

import android.text.SpannableString;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.protobuf.MapFieldEntry;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeConvertUtil {

	private static final String LOG_TAG = "UBTMobileAgent-TypeConvertUtil";
	/**
	 * Key under which a whole serialized payload is stored; getTraceRawData uses the same literal.
	 */
	public static final String CustomerTraceDataKey = "ubt-json";

	/**
	 * 将Map<String,Object>转换为Map<String,String>
	 */
	public static Map<String, String> hashMapConvert(final Map<String, Object> inputMap) {

		if (inputMap == null) {
			return null;
		}

		Map<String, String> resultMap = new HashMap<String, String>(inputMap.size());

		for (String key : inputMap.keySet()) {
			// String.valueOf turns a null value into the text "null", unlike
			// objectMapConvertToStringMap, which yields "" for it.
			resultMap.put(key, String.valueOf(inputMap.get(key)));
		}

		return resultMap;
	}

	/**
	 * 将Map<String,?>转换为Map<String,String>
	 */
	public static Map<String, String> objectMapConvertToStringMap(Map<String, ?> inputMap) {

		if (inputMap == null) {
			return null;
		}

		Map<String, String> ret = new HashMap<String, String>(inputMap.size());
		for (String key : inputMap.keySet()) {
			// objectToString maps null to "" and serializes non-scalar values to JSON.
			ret.put(key, objectToString(inputMap.get(key)));
		}
		return ret;
	}

	/**
	 * Map input is converted entry by entry, with keys also passed through String.valueOf; any
	 * other object becomes one "data" entry holding its JSON.
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, String> objectConvertToMap(final Object json) {
		if (json == null) {
			return null;
		}

		Map<String, String> resultMap = new HashMap<>();

		if (json instanceof Map) {
			for (Map.Entry entry : ((Map<?, ?>) json).entrySet()) {
				resultMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
			}
		} else {
			resultMap.put("data", JsonUtil.toFastJsonString(json));
		}
		return resultMap;
	}

	/**
	 * With the DispatcherContext switch on, the payload also records the caller's class name and
	 * wraps scalars under "data"; otherwise the object is serialized as is. objectConvertToJson
	 * returns an empty map for null, while the switched-on path always sets the ubt-json key.
	 */
	public static Map<String, String> objectConvertToJsonFix(Object json) {

		boolean isOpen = DispatcherContext.getInstance().openTraceObjectParamsFix();

		if (isOpen) {

			return traceObjectToMap(json);
		}

		return objectConvertToJson(json);
	}

	/**
	 * 将 Object 转换为 JSON 字符串，并放入 Map 中返回。
	 */
	public static Map<String, String> objectConvertToJson(final Object json) {

		Map<String, String> resultMap = new HashMap<>();
		if (json == null) {
			return resultMap;
		}

		try {

			// A SpannableString is stored as its plain text rather than serialized.
			if (json instanceof SpannableString) {
				resultMap.put(CustomerTraceDataKey, String.valueOf(json));
			} else {
				resultMap.put(CustomerTraceDataKey, JsonUtil.toFastJsonString(json));
			}
		} catch (Throwable e) {
			// A serialization failure is only logged, so the caller gets an empty map.
			LogCatUtil.w(LOG_TAG, "JSON.toJSONString ERROR." + e.getMessage());
		}

		return resultMap;
	}

	/**
	 * Parses the ubt-json entry as a JSON object and returns the named value through
	 * String.valueOf, so a missing key gives "null"; a missing, empty or unparsable entry gives
	 * "".
	 */
	public static String getValueFromTraceObjectMap(Map<String,String> traceObjectMap,String key){

		if(traceObjectMap != null && !traceObjectMap.isEmpty()){

			String checkJson = traceObjectMap.get(CustomerTraceDataKey);

			if(checkJson != null && checkJson.length() > 0){

				try {
					Map analysisResultMap = JSON.parseObject(checkJson,Map.class);
					if(analysisResultMap != null){
						return String.valueOf(analysisResultMap.get(key));
					}
				} catch (Throwable e){
					LogCatUtil.e(LOG_TAG, "getValueFromTraceObjectMap ERROR." + e.getMessage());
				}
			}
		}

		return "";
	}

	/**
	 * @param mapFieldEntryList 待查找的trace
	 * @param key 需要找的key
	 * @param defaultValue key不存在时的默认值
	 * @return 找到的key对应的值
	 */
	public static String getValueFromMapFieldList(List<MapFieldEntry> mapFieldEntryList, String key,
			String defaultValue) {
		String ret = defaultValue;
		if (mapFieldEntryList == null || mapFieldEntryList.size() < 1 || TextUtils.isEmpty(key)) {
			return ret;
		}

		// There is no break: when the key occurs more than once the last match wins, e.g. entries
		// [a=1, a=2] with key a return "2".
		for (int i = 0; i < mapFieldEntryList.size(); i++) {
			if (key.equals(mapFieldEntryList.get(i).key)) {
				ret = mapFieldEntryList.get(i).value;
			}
		}
		return ret;
	}

	/**
	 * @param mapFieldEntryList 待查找的trace
	 * @return 过滤出的以"__pageflow_"开头的键值
	 */
	public static Map<String, String> filterPageFlowMapFieldEntryToMap(List<MapFieldEntry> mapFieldEntryList) {
		if (mapFieldEntryList == null || mapFieldEntryList.size() < 1) {
			return new HashMap<String, String>();
		}

		Map<String, String> res = new HashMap<String, String>(mapFieldEntryList.size());

		for (int i = 0; i < mapFieldEntryList.size(); i++) {
			try {

				// Only keys starting with "__pageflow_" are kept; a later duplicate key overwrites
				// an earlier one in the result.
				if (!TextUtils.isEmpty(mapFieldEntryList.get(i).key) && mapFieldEntryList.get(i).key.startsWith("__pageflow_")) {

					res.put(mapFieldEntryList.get(i).key, mapFieldEntryList.get(i).value);

				}

			} catch (Exception e) {

			}

		}
		return res;
	}

	/**
	 * Upserts one key and leaves the entry last in the list. The input list is changed in place,
	 * or a new list is created when it is null, so callers must use the returned list. Empty keys
	 * return the list untouched.
	 */
	@SuppressWarnings("all")
	public static List<MapFieldEntry> updateMapFieldEntry(List<MapFieldEntry> mapFieldEntryList,
			String key, String value) {

		if (TextUtils.isEmpty(key)) {
			return mapFieldEntryList;
		}

		try {

			if (mapFieldEntryList == null)
				mapFieldEntryList = new ArrayList<MapFieldEntry>();

			// Only the last index holding the key is recorded, so only that one entry is removed
			// before the new one is appended.
			int keyPos = -1;
			for (int i = 0; i < mapFieldEntryList.size(); i++) {

				if (key.equals(mapFieldEntryList.get(i).key)) {

					keyPos = i;
				}
			}

			if (keyPos >= 0) {

				mapFieldEntryList.remove(keyPos);
			}

			mapFieldEntryList.add(new MapFieldEntry(key, value));

		} catch (Exception e) {

			// Failures, such as an unmodifiable list, are printed and the list is returned as it
			// stands.
			e.printStackTrace();
		}

		return mapFieldEntryList;
	}

	/**
	 * @param mapFieldEntryList 待更新的trace
	 * @param map 需要增加或更新的键值
	 * @return 更新后的集合
	 */
	public static List<MapFieldEntry> updateMapFieldEntry(List<MapFieldEntry> mapFieldEntryList,
			Map<String, String> map) {
		// Same upsert as the single-key overload, applied to each key in the map's iteration
		// order; empty keys are skipped.
		if (map == null || map.isEmpty()) {
			return mapFieldEntryList;
		}

		try {

			if (mapFieldEntryList == null)
				mapFieldEntryList = new ArrayList<MapFieldEntry>();

			for (String key : map.keySet()) {

				if (!TextUtils.isEmpty(key)) {

					int keyPos = -1;
					for (int i = 0; i < mapFieldEntryList.size(); i++) {

						if (key.equals(mapFieldEntryList.get(i).key)) {

							keyPos = i;
						}
					}

					if (keyPos >= 0) {

						mapFieldEntryList.remove(keyPos);
					}

					mapFieldEntryList.add(new MapFieldEntry(key, map.get(key)));
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return mapFieldEntryList;
	}

	/**
	 * @param mapFieldEntryList 待转换的trace
	 * @return 转换后的Map
	 */
	public static Map<String, String> mapFieldEntryToMap(List<MapFieldEntry> mapFieldEntryList) {
		if (mapFieldEntryList == null || mapFieldEntryList.size() < 1) {
			return new HashMap<String, String>();
		}

		Map<String, String> res = new HashMap<String, String>(mapFieldEntryList.size());

		for (int i = 0; i < mapFieldEntryList.size(); i++) {
			try {
				// A later entry with the same key overwrites an earlier one.
				res.put(mapFieldEntryList.get(i).key, mapFieldEntryList.get(i).value);

			} catch (Exception e) {

			}

		}
		return res;
	}

	public static List<MapFieldEntry> mapToMapFieldEntry(final Map<String, Object> map) {

		List<MapFieldEntry> ret = new ArrayList<MapFieldEntry>();
		if (map == null || map.isEmpty()) {
			return ret;
		}

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			try {

				// Null values are stored as the text "null".
				ret.add(new MapFieldEntry(entry.getKey(), String.valueOf(entry.getValue())));

			} catch (Exception e) {

			}
		}

		return ret;
	}

	/**
	 * Strings pass through. Boxed Integer, Double, Float, Long and Short values and
	 * SpannableString use their toString text, and null gives "". Everything else, including
	 * Boolean, is serialized to JSON.
	 */
	public static String objectToString(Object obj) {
		if (obj == null) {
			return "";
		} else if (obj instanceof String) {
			return (String) obj;
		} else if (obj.getClass().isPrimitive()) {
			return String.valueOf(obj);
		} else if (obj instanceof Integer) {
			return String.valueOf(obj);
		} else if (obj instanceof Double) {
			return String.valueOf(obj);
		} else if (obj instanceof Float) {
			return String.valueOf(obj);
		} else if (obj instanceof Long) {
			return String.valueOf(obj);
		} else if (obj instanceof Short) {
			return String.valueOf(obj);
		} else if (obj instanceof SpannableString) {
			return String.valueOf(obj);
		}

		return JsonUtil.toFastJsonString(obj);
	}

	/**
	 * 为trace增加extradata数据。 该方法会将原来的traceData提取出来，增加或者更新k-v之后将更新后的数据置回trace中
	 */
	public static void updateTraceBuilderExtraDataKV(UserTrace.Builder traceBuilder,
	                                                 String key, String value) {

		if (traceBuilder == null || TextUtils.isEmpty(key)) {
			return;
		}

		try {

			// Nothing happens when extra_data is null.
			if (traceBuilder.extra_data != null) {
				List<MapFieldEntry> extraDataEntries = traceBuilder.extra_data;

				Map<String, String> extraDataMap = null;

				// A non-empty list must hold a ubt-json entry; without one extraDataMap stays null
				// and the builder is left unchanged. An empty list starts a fresh map holding just
				// the new pair.
				if (extraDataEntries != null && extraDataEntries.size() > 0) {
					for (int i = 0; i < extraDataEntries.size(); i++) {
						if (CustomerTraceDataKey.equals(extraDataEntries.get(i).key)) {
							// Unparsable JSON yields null and again leaves the builder unchanged.
							extraDataMap = updateTraceJsonData(extraDataEntries.get(i).value);
							if (extraDataMap != null) {
								extraDataMap.put(key, value);
							}
							break;
						}
					}
				} else {
					extraDataMap = new HashMap<>();
					extraDataMap.put(key, value);
				}

				if (extraDataMap != null) {

					// 兼容map类型，支持同时存在多个对象
					extraDataMap = objectConvertToJsonFix(extraDataMap);
					// For map input both conversion paths give a single ubt-json entry holding the
					// map's JSON (the switched-on path also adds the caller frame). extra_data is
					// therefore replaced by that entry, not merged.
					List<MapFieldEntry> entries = new ArrayList<>();
					for (Map.Entry<String, String> e : extraDataMap.entrySet()) {
						entries.add(new MapFieldEntry(e.getKey(), e.getValue()));
					}
					traceBuilder.extra_data(entries);
				}
			}
		} catch (Throwable e) {
			LogCatUtil.e(LOG_TAG, "addRelationsStatusToTrace exception", e);
		}
	}

	/**
	 * Returns the raw ubt-json text, or "" when the map is null, empty or lacks the key; a key
	 * mapped to null returns null.
	 */
	public static String getTraceRawData(Map<String,String> map){

		try {
			if(map == null || map.isEmpty()){
				return "";
			} else if(!map.containsKey("ubt-json")){
				return "";
			} else {
				return map.get("ubt-json");
			}

		} catch (Exception e){

		}

		return "";
	}

	/**
	 * Parses JSON into a string map, returning null for empty or unparsable text so callers skip
	 * the update.
	 */
	private static Map<String, String> updateTraceJsonData(String str) {

		if (TextUtils.isEmpty(str)) {
			return null;
		}

		try {

			Map<String, String> jsonMap = JSON.parseObject(str,
					new TypeReference<Map<String, String>>() {
					});
			if (jsonMap != null) {
				return jsonMap;
			}
		} catch (Throwable e) {
			LogCatUtil.e(LOG_TAG, "updateTraceJsonData exception", e);
		}

		return null;
	}

	private static Map<String, String> traceObjectToMap(final Object json) {

		Map<String, String> resultMap = new HashMap<>();

		Map<String, String> ubtJsonMap = new HashMap<>();

		resultMap.put(CustomerTraceDataKey, "");

		// Null input ends up as a payload holding only the caller frame, because the "" set here
		// is overwritten below.
		if (json == null) {

			ubtJsonMap.put("$.callStackFrame", "");
		}
		// instanceof自带null判断
		else if (json instanceof Map) {
			((Map) json).put("$.callStackFrame", LogCatUtil.getCurrentStackClassName());
		} else if (json instanceof String) {

			ubtJsonMap.put("data", (String) json);

		} else if (json.getClass().isPrimitive()) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else if (json instanceof Integer) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else if (json instanceof Double) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else if (json instanceof Float) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else if (json instanceof Long) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else if (json instanceof Short) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else if (json instanceof SpannableString) {

			ubtJsonMap.put("data", String.valueOf(json));

		} else {

			ubtJsonMap.put("data", JsonUtil.toFastJsonString(json));

		}

		// ubtJsonMap is empty only for Map input, which received the caller frame key in place.
		// The caller's own map is therefore modified and serialized whole.
		if (ubtJsonMap.isEmpty()) {

			resultMap.put(TypeConvertUtil.CustomerTraceDataKey,
					JsonUtil.toFastJsonString(json));

			return resultMap;
		}

		// Scalars and other objects are wrapped, e.g. Integer 5 becomes the JSON of
		// {"data":"5","$.callStackFrame":<class name>}.
		ubtJsonMap.put("$.callStackFrame", LogCatUtil.getCurrentStackClassName());

		resultMap.put(TypeConvertUtil.CustomerTraceDataKey,
				JsonUtil.toFastJsonString(ubtJsonMap));

		return resultMap;
	}
}
