/*
 * Resolves a persistent visitor id. generateAndSaveUUID looks first in the settings store, then in
 * a private file. Only when both are empty does it generate a new id, write it to both places and
 * schedule a trace announcing the new visitor. The file path comes from the given context or from
 * DispatcherContext's one.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.service.ConfigService;
import com.eaio.uuid.UUID;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UUIDUtil {

	private final static String LOG_TAG = "UBTMobileAgent-UUIDUtil";

	private UUIDUtil() {
	}

	/**
	 * 已废弃。
	 * 
	 * @return UUID本身带一些分割符
	 */
	@Deprecated
	public static String generateUUID() {
		UUID uuid = new UUID();
		return uuid.toString();
	}

	public static String generateAndSaveUUID(Context context, boolean isInMainProcess) {
		if (context == null) {
			return "";
		}
		// Stored ids are trimmed before use.
		String uuid = ConfigService.getSettings(context, "UBT_UUID", "");

		if (uuid != null && uuid.trim().length() > 0) {
			return uuid.trim();
		}

		uuid = readUBTUUIDFromFile(context);
		if (!TextUtils.isEmpty(uuid) && uuid.trim().length() > 0) {
			return uuid.trim();
		}

		// A new id is the library UUID text with its dashes removed, upper-cased. If that
		// constructor throws, a random java.util.UUID is used instead, giving 32 hex characters.
		try {

			UUID newUUID = new UUID(context);
			uuid = newUUID.toString().replaceAll("-", "").toUpperCase();
		} catch (Throwable e) {
			LogCatUtil.e(LOG_TAG, e.getMessage());
			uuid = java.util.UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
		} finally {
			// The finally block runs on both paths, so whichever id was produced is stored and
			// announced.
			ConfigService.updateSettings(context, "UBT_UUID", uuid);
			saveUBTUUIDToFile(context, uuid);
			sendNewVidTrace(context, isInMainProcess);
		}
		return uuid;
	}

	private static String getUBTUUIDFilePath(Context context) {

		try {

			if (context == null) {
				context = DispatcherContext.getInstance().getContext();
			}

			if (context != null) {

				return context.getFilesDir().getAbsolutePath() + File.separator
						+ "uuid_file_ubt";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";

	}

	private static void saveUBTUUIDToFile(Context context, String uuid) {

		try {

			String ubtUUIDFile = UUIDUtil.getUBTUUIDFilePath(context);
			if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(ubtUUIDFile))
				return;

			// Overwrites the file without a newline, so reading it back yields the bare id.
			UBTFileUtil.writeToFile(uuid, ubtUUIDFile, false, false);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private static String readUBTUUIDFromFile(Context context) {

		String ubtUUIDFile = UUIDUtil.getUBTUUIDFilePath(context);

		return UBTFileUtil.readFile(ubtUUIDFile);
	}

	public static void sendNewVidTrace(final Context context, final boolean runInMainProcess) {
		if (context == null) {
			return;
		}

		try {
			// The trace is sent 6000 ms later on the thread pool, tagged with InMainProcess "1" or
			// "0".
			UBTThreadPool.postDelayed(new Runnable() {
				@Override
				public void run() {

					Map<String, String> params = new HashMap<>();
					params.put("InMainProcess", runInMainProcess ? "1" : "0");
					UBTMobileAgent.getInstance().debugTrace("sdk_app_mobile_visitor_new", params, null);
				}
			}, 6000L);

		} catch (Throwable e) {
			LogCatUtil.e("UBTMobileAgent", e.getMessage(), e);
		}

	}
}
