/*
 * Posts a prepared byte package to the HTTP collector and records the reply on the same
 * SendDataModel. The URL comes from config key HTTP_SERVER, with a fallback. The body goes out
 * with a fixed length, and a 2xx body is read in full and parsed for a client IP by getClientIp.
 * Every failure is logged and leaves the model's reply fields as they were. isSwitchOpenHttpPost
 * reads the config flag that orders the channels.
 */
package com.ctrip.ubt.mobilev2.upload;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.HttpDownUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobilev2.common.SendDataModel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a framed package (the same bytes TCP sends) by HTTP POST to the collector.
 */
public class HTTPPostSendData {

    private static final String LOG_TAG = "UBTMobileAgent-HTTPPostSendData";

    public static HTTPPostSendData getInstance() {
        return HTTPPostSendDataHolder.INSTANCE;
    }

    /**
     * The holder builds INSTANCE on the first getInstance call, and class initialization
     * guarantees this happens once across threads.
     */
    private static class HTTPPostSendDataHolder {
        private static final HTTPPostSendData INSTANCE = new HTTPPostSendData();
    }

    private HTTPPostSendData() {
    }

    /**
     * Whether HTTP POST is the first channel (when useHttpPost is on): config "switchOpenHttpPost"
     * set to 1. Off by default, so TCP goes first and HTTP POST is the fallback.
     */
    public boolean isSwitchOpenHttpPost() {
        // Any value other than 1, including the default 0 when the key is unset, counts as off.
        return DispatcherContext.getInstance().getConfigInt("switchOpenHttpPost", 0) == 1;
    }

    /**
     * Blocking. POSTs sendDataModel's bytes to config "HTTP_SERVER", or to the default collector
     * URL when that is empty. On a 2xx reply responseData is the body and httpResponseClientIp is
     * the "clientIp" of its JSON, if any; otherwise responseData stays null. Returns the model it
     * was given.
     */
    public SendDataModel httpPostSend(SendDataModel sendDataModel) {
        HttpURLConnection conn = null;
        try {
            String serverUrl = DispatcherContext.getInstance().getConfigString("HTTP_SERVER", "");
            // TextUtils.isEmpty also covers null, so a missing value and an empty one both fall
            // back.
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = UBTInitiator.getInstance().getDefaultDispatchURL_HttpPost();
            }
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setConnectTimeout(HttpDownUtil.CONNECT_TIMEOUT);
            conn.setReadTimeout(HttpDownUtil.READ_TIMEOUT);
            // Sets Content-Length to the exact byte count and streams without buffering the whole
            // body. Writing a different number of bytes makes the request fail, and a null data
            // array throws here; the catch below logs both.
            conn.setFixedLengthStreamingMode(sendDataModel.data.length);
            OutputStream out = conn.getOutputStream();
            out.write(sendDataModel.data);
            out.close();

            // getResponseCode completes the exchange. The 2xx test spans 200 through 299, since
            // HTTP_MULT_CHOICE is 300.
            int code = conn.getResponseCode();
            if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Reads in 1024-byte chunks until read returns -1, so a body of any length is
                // collected.
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
                sendDataModel.responseData = body.toByteArray();
                sendDataModel.httpResponseClientIp = getClientIp(sendDataModel.responseData);
            } else {
                LogCatUtil.e(LOG_TAG, "http post response code:" + code);
            }
        } catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions, so the caller never sees one
            // thrown and always gets the model back.
            LogCatUtil.e(LOG_TAG, "http post send error!", e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure, releasing the connection either way.
                conn.disconnect();
            }
        }
        return sendDataModel;
    }

    private static String getClientIp(byte[] responseData) {
        try {
            // optString with a null fallback gives null when clientIp is absent. A body that is
            // not a JSON object makes the JSONObject constructor throw, which is handled below.
            return new JSONObject(new String(responseData, "UTF-8")).optString("clientIp", null);
        } catch (Throwable e) {
            // A v1 reply need not be JSON; it then carries no client IP.
            return null;
        }
    }
}
