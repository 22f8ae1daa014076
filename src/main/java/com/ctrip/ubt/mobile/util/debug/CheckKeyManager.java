/*
 * Finds which event type's key list contains a given tracking key. It uses a JSON object mapping
 * each type name to an array of keys, held in memory and saved in a file in the app's files
 * directory. The lazily created singleton loads that file in its constructor, and getKeyTopic
 * reloads it while the cache is still null. getAllKeys downloads each type's list, and only when
 * every listed type returns a non-empty array does it overwrite the file and the cache.
 */
package com.ctrip.ubt.mobile.util.debug;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.StringUtil;
import com.ctrip.ubt.mobile.util.UBTFileUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class CheckKeyManager
{
	/**
	 * Scratch holder for the most recently downloaded array; it is overwritten on each loop pass
	 * in getAllKeys.
	 */
	private JSONArray allKeysArray;
	/**
	 * Each name is put into the per-type URL and becomes a key in the saved object; the save check
	 * compares against this length.
	 */
	private String[] allTypesArray = { "DEV_TRACE", "METRIC", "MONITOR", "EXPOSURE", "ACTION", "TRACE" };

	private JSONObject allTypeKeyJsonObject;

	private static final String AllKeysUrl = "https://cdataportal.example/broker/api/Acquisition/key-identifier/all-keys";
	private static final String AllKeysByTypeUrl = "http://ds.ubt.example/cdata/key-identifier/all-keys-ext?type=%s&compact=true";
	private static final String ALLKEYSFILENAME = "all_keys_file_ubt";

	private static final String KEY = "content";
	private static final String tag = "CheckKeyManager";

	public static CheckKeyManager getInstance()
	{
		return CheckKeyManagerHolder.INSTANCE;
	}

	private CheckKeyManager()
	{
		String tmpStr = UBTFileUtil.readFile(getAllKeysSaveFilePath());
		// An empty or whitespace-only file leaves the cache null, so getKeyTopic will try the file
		// again later.
		if (!TextUtils.isEmpty(tmpStr.trim()))
		{
			try
			{
				allTypeKeyJsonObject = JSON.parseObject(tmpStr.trim());
			} catch (Exception e)
			{
				LogCatUtil.e(tag, "CheckKeyManager Exception.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the type the key belongs to, "" if no type lists it,
	 * or "null" if the key is empty or no key lists are available.
	 */
	public String getKeyTopic(String key)
	{
		String msgTag = "";
		if (TextUtils.isEmpty(key))
		{
			return "null";
		}

		if (null == allTypeKeyJsonObject)
		{
			allTypeKeyJsonObject = readAllKeysFromFile();
		}

		if (null != allTypeKeyJsonObject)
		{
			Iterator<Map.Entry<String, Object>> iterator = allTypeKeyJsonObject.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, Object> type = iterator.next();
				JSONArray keyListInfo = (JSONArray) type.getValue();
				if (null != keyListInfo)
				{
					// Matching goes by element equality, and the loop stops at the first type
					// whose array holds the key.
					if (keyListInfo.contains(key))
					{
						msgTag = type.getKey();
						break;
					}
				}
			}
		} else
		{
			msgTag = "null";
		}
		return msgTag;
	}

	public void getAllKeys()
	{
		try
		{
			// Downloads happen only when warning-level logging is enabled; otherwise the cache and
			// file stay as they are.
			if (!LogCatUtil.needLogWarning())
			{
				return;
			}

			long beginTime = System.currentTimeMillis();

			JSONObject allKeysObj = new JSONObject();
			for (int i = 0; i < allTypesArray.length; i++)
			{
				String resulString = HttpDownUtil.downloadConfig(StringUtil.formatToUSString(AllKeysByTypeUrl, allTypesArray[i]));

				if (!TextUtils.isEmpty(resulString))
				{
					JSONObject allKeysJsonObj = JSON.parseObject(resulString);
					if (null != allKeysJsonObj && allKeysJsonObj.containsKey(KEY))
					{
						allKeysArray = allKeysJsonObj.getJSONArray(KEY);
						// A missing or empty array leaves that type out of allKeysObj, which is
						// enough to block the save below.
						if (allKeysArray != null && allKeysArray.size() > 0)
						{
							allKeysObj.put(allTypesArray[i], allKeysArray);
							LogCatUtil.d(tag, "getAllKeys cost time is:" + (System.currentTimeMillis() - beginTime) + ";type:" + allTypesArray[i]);
						}
					}
				}
			}

			// only persist when every type was fetched
			if (!allKeysObj.isEmpty() && allKeysObj.size() == allTypesArray.length)
			{
				UBTFileUtil.writeToFile(allKeysObj.toJSONString(), getAllKeysSaveFilePath(), false);
				LogCatUtil.d(tag, "save server allKeys");
				// The in-memory cache is swapped only in the same branch as the file write, so
				// file and cache carry the same fetched set.
				allTypeKeyJsonObject = allKeysObj;
			}
		} catch (Exception e)
		{
			LogCatUtil.e(tag, "getAllKeys Exception.");
			e.printStackTrace();
		}
	}

	private JSONObject readAllKeysFromFile()
	{
		JSONObject allKeysJsonObj = null;
		try
		{
			String tmpStr = UBTFileUtil.readFile(getAllKeysSaveFilePath());
			if (!TextUtils.isEmpty(tmpStr.trim()))
			{
				allKeysJsonObj = JSON.parseObject(tmpStr.trim());
			}
		} catch (Exception e)
		{
			LogCatUtil.e(tag, "readAllKeysFromFile Exception.");
			e.printStackTrace();
		}
		return allKeysJsonObj;
	}

	private String getAllKeysSaveFilePath()
	{
		String absPath = "";
		Context context = DispatcherContext.getInstance().getContext();
		if (context != null)
		{
			// For example, a files directory of /data/app/files gives
			// /data/app/files/all_keys_file_ubt; without a context the path stays empty.
			absPath = context.getFilesDir().getAbsolutePath() + File.separator + ALLKEYSFILENAME;
		}
		return absPath;
	}

	/**
	 * The JVM initializes this nested class on the first getInstance call, so the file is read
	 * then and only once.
	 */
	private static class CheckKeyManagerHolder
	{
		private static CheckKeyManager INSTANCE = new CheckKeyManager();
	}
}
