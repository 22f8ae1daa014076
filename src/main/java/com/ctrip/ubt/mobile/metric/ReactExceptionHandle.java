/*
 * Static helpers that turn a React Native error into two JSON array strings with fixed positions.
 * getJSErrorCommonData fills the common array from the agent's vid, previous page view id and SDK
 * version. getJSErrorCustomerData parses the stack and the extra rnData into the customer array.
 * Both go through toJSONArrayString, which falls back to "[]", so callers always get a string.
 * Positions carry the meaning, so adding or removing an element shifts every later field.
 */
package com.ctrip.ubt.mobile.metric;

import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.util.JsonUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the "c" and "d" arrays of a React Native error for trackJSLog("ubt_js_sdk"), in the
 * positions the v1 path of wrapReactJSException uses.
 */
public class ReactExceptionHandle {

    private static final String LOG_TAG = "UBTMobileAgent-ReactExceptionHandle";

    private ReactExceptionHandle() {
    }

    /**
     * [page, vid, "", prevPvId, "", "", "", sdkVersion, "", "CRN"]. Positions 1 and 2 are
     * overwritten with vid and sid when the error is tracked.
     */
    public static String getJSErrorCommonData(String page) {
        UBTMobileAgent agent = UBTMobileAgent.getInstance();
        // Only page passes through formatNullString; the agent values are placed exactly as the
        // agent returns them.
        return toJSONArrayString(Arrays.<Object>asList(StringUtil.formatNullString(page), agent.getVid(), "",
                agent.getPrevPageViewID(), "", "", "", agent.getSdkVersion(), "", "CRN"));
    }

    /**
     * ["9", name, lineNo, file, "Crn-error", "", ts, "1", "0", type, column, frames, rest]. The
     * stack is a JSON array of {methodName, file, lineNumber, column}; its first frame gives line,
     * file and column, and each frame adds one "method @file :line :column" line. rest is rnData
     * without message, stack and type. A stack that is not such an array leaves those fields empty.
     */
    public static String getJSErrorCustomerData(String errorName, String type, String stack, Map rnData) {
        String lineNo = "";
        String file = "";
        String column = "";
        StringBuilder frames = new StringBuilder();
        try {
            // A stack that does not parse as an array throws here and skips the loop, which leaves
            // lineNo, file, column and frames empty.
            JSONArray stackArray = new JSONArray(stack);
            // If a frame is not an object, getJSONObject throws and the loop stops. The frames
            // already appended and the first-frame fields are kept.
            for (int i = 0; i < stackArray.length(); i++) {
                JSONObject frame = stackArray.getJSONObject(i);
                // Only the first frame supplies the top-level line, file and column. optString
                // gives "" when a key is missing.
                if (i == 0) {
                    lineNo = frame.optString("lineNumber");
                    file = frame.optString("file");
                    column = frame.optString("column");
                }
                // For example, {methodName:"f", file:"a.js", lineNumber:3, column:7} becomes "f
                // @a.js :3 :7" followed by CRLF. A missing name or file prints "null", and a
                // missing number prints 0.
                frames.append(StringUtil.formatToUSString("%s @%s :%d :%d", frame.optString("methodName", "null"),
                        frame.optString("file", "null"), frame.optInt("lineNumber"), frame.optInt("column"))).append("\r\n");
            }
        } catch (Throwable e) {
            LogCatUtil.w(LOG_TAG, "stack is not a JSON array of frames: " + e.getMessage());
        }

        // Copies rnData so that removing the three keys never changes the caller's map. A null
        // rnData puts an empty map in the last position.
        Map<String, Object> rest = (rnData == null) ? new HashMap<String, Object>() : new HashMap<String, Object>(rnData);
        rest.remove("message");
        rest.remove("stack");
        rest.remove("type");
        return toJSONArrayString(Arrays.<Object>asList("9", StringUtil.formatNullString(errorName), lineNo, file, "Crn-error", "",
                System.currentTimeMillis(), "1", "0", StringUtil.formatNullString(type), column, frames.toString(), rest));
    }

    private static String toJSONArrayString(List<Object> list) {
        try {
            return JsonUtil.put2JSONArray(list).toString();
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "toJSONArrayString exception", e);
        }
        // Reached only when conversion throws. The caller then receives an empty array, and every
        // position is lost.
        return "[]";
    }
}
