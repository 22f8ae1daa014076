/*
 * Sends one UBTData immediately as a GET beacon and reports whether the collector accepted it. The
 * query string carries the JSON, URL-encoded, under the parameter d. HttpDownUtil.upload performs
 * the request and yields the status code.
 */
package com.ctrip.ubt.mobilev2.upload;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.common.UBTData;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Sends one UBTData at once as an HTTP GET beacon, the data as JSON in the query string.
 */
public class HTTPSendData {

    private static final String LOG_TAG = "UBTMobileAgent-HTTPSendData";

    public static HTTPSendData getInstance() {
        return HTTPSendDataHolder.INSTANCE;
    }

    private static class HTTPSendDataHolder {
        private static final HTTPSendData INSTANCE = new HTTPSendData();
    }

    private HTTPSendData() {
    }

    /**
     * Blocking. Returns true only for a 2xx reply; false for null data or any failure.
     */
    public boolean realTimeSendUBTData(UBTData data) {
        if (data == null) {
            return false;
        }
        try {
            String url = UBTInitiator.getInstance().getDefaultDispatchURL()
                    + "?d=" + URLEncoder.encode(data.toJSON(), "UTF-8");
            int code = HttpDownUtil.upload(url);
            // For example, 204 gives true, and 302 or 500 gives false.
            return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, "realTimeSendUBTData error!", e);
        }
        return false;
    }
}
