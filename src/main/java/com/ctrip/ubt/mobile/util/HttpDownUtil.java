/*
 * Static helpers that make blocking HTTP GET and POST calls through HttpURLConnection and return
 * the body text, the status code, or an empty or null result. downloadConfig picks
 * downloadWithHttps or download by URL scheme. Both of those count only 2xx as success, join
 * response lines without separators, and return null on any other code or on any Throwable.
 * sendRequest and sendPost report the outcome to an HttpPostFinishedListener on both the success
 * and failure paths, passing the status read so far (-1 if none) and the text gathered. Each
 * method disconnects in finally and logs failures through LogCatUtil, which prints only when
 * logging is enabled.
 */
package com.ctrip.ubt.mobile.util;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.metric.SystemInfoMetric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpDownUtil {

    private static final String LOG_TAG = "UBTMobileAgent-" + HttpDownUtil.class.getSimpleName();
    /**
     * Timeouts in milliseconds (20 s). Connect uses them everywhere; reads use them in every
     * request method except downloadWithHttps.
     */
    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 20000;

    static {
        disableConnectionReuseIfNecessary();
    }

    /**
     * Private constructor, since the class only exposes static methods.
     */
    private HttpDownUtil() {
    }

    private static void disableConnectionReuseIfNecessary() {
    }

    /**
     * Null or empty input returns "", while a failed download returns null, so callers must handle
     * both. A URL starting with "https:" (case-sensitive) goes to downloadWithHttps; anything else
     * goes to download.
     */
    public static String downloadConfig(String urlString) {
        if (urlString != null && urlString.length() > 0) {
            if (urlString.startsWith("https:")) {
                return downloadWithHttps(urlString);
            }
            return download(urlString);
        }
        return "";
    }

    public static String downloadWithHttps(String urlString) {
        HttpsURLConnection conn = null;
        BufferedReader in = null;
        try {
            URL url = new URL(urlString);
            // For a non-HTTPS URL this cast throws ClassCastException, which the catch below turns
            // into a null result.
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setUseCaches(false);
            conn.connect();

            // getResponseCode sends the request and blocks until the status line arrives. Codes
            // 200 to 299 count as success.
            int responseCode = conn.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK
                    && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                return response.toString();
            }
            // Any other status returns null without reading the body; the finally block still
            // closes and disconnects.
            return null;
        } catch (Throwable t) {
            LogCatUtil.e(LOG_TAG, t.getMessage(), t);
        } finally {
            // The return value is already fixed when this runs, so an error while closing is only
            // logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogCatUtil.e(LOG_TAG, e.getMessage(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Same flow as downloadWithHttps for any scheme HttpURLConnection handles, plus a read
     * timeout. Errors while closing the reader are discarded silently.
     */
    public static String download(String urlString) {
        HttpURLConnection conn = null;
        BufferedReader in = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_OK
                    && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                StringBuilder response = new StringBuilder();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                return response.toString();
            }
            return null;
        } catch (Throwable t) {
            LogCatUtil.e(LOG_TAG, t.getMessage(), t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Sends a GET with a User-Agent header and returns only the HTTP status; the body is not read.
     * It returns 0 if anything throws, and 0 is not a valid HTTP status, so callers can tell the
     * two apart.
     */
    public static int upload(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // The header is added before connect(), because request properties can no longer be
            // changed once the connection is open.
            String ua = SystemInfoMetric.createReqUserAgentString(DispatcherContext.getInstance().getContext());
            conn.addRequestProperty("User-Agent", ua);
            conn.connect();
            return conn.getResponseCode();
        } catch (Throwable t) {
            LogCatUtil.e(LOG_TAG, t.getMessage(), t);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return 0;
    }

    /**
     * Returns "" without calling the listener when serverUrl is null or empty. Otherwise the
     * listener is used without a null check. It is called after a full read, or from the catch
     * with the code so far (-1 if no status arrived) and any text read before the failure.
     */
    public static String sendRequest(String serverUrl, final HttpPostFinishedListener listener) {
        if (serverUrl == null || serverUrl.length() < 1) {
            return "";
        }

        HttpURLConnection conn = null;
        BufferedReader reader = null;
        int code = -1;
        StringBuilder returns = new StringBuilder();
        try {
            URL url = new URL(serverUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.connect();
            code = conn.getResponseCode();

            // A 4xx status becomes an exception, so the catch reports it with the real code and an
            // empty body. A 5xx status is not filtered here; getInputStream throws for it instead,
            // which reaches the same catch.
            if (code >= 400 && code <= 499) {
                String msg = "Bad Response Code: " + code;
                LogCatUtil.e(LOG_TAG, msg);
                throw new Exception(msg);
            }

            String inputLine;
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((inputLine = reader.readLine()) != null) {
                returns.append(inputLine);
            }

            listener.onPostFinished(serverUrl, code, returns.toString());
        } catch (Throwable t) {
            listener.onPostFinished(serverUrl, code, returns.toString());
            LogCatUtil.e(LOG_TAG, t.getMessage(), t);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Returns the lines joined without separators, or the partial text gathered before a
        // failure.
        return returns.toString();
    }

    /**
     * Uncompressed variant; same as calling the four-argument form with enableGzip false.
     */
    public static String sendPost(String serverUrl,
                                   String jsonString,
                                   final HttpPostFinishedListener listener) {
        return sendPost(serverUrl, jsonString, false, listener);
    }

    /**
     * Posts jsonString as application/json and returns the response text. The listener may be null
     * here. When it is set, it receives the status (-1 if none was read) and the text gathered, on
     * both the success and failure paths.
     */
    public static String sendPost(String serverUrl,
                                   String jsonString,
                                   boolean enableGzip,
                                   final HttpPostFinishedListener listener) {
        if (serverUrl == null || serverUrl.length() < 1) {
            return "";
        }
        HttpURLConnection conn = null;
        int code = -1;
        String result = "";
        OutputStream out = null;
        PrintWriter writer = null;
        BufferedReader reader = null;

        try {

            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            // With gzip on, a null jsonString is sent as the compressed form of zero bytes;
            // otherwise the string is encoded as UTF-8 before compressing.
            if (enableGzip) {
                conn.setRequestProperty("Content-Encoding", "gzip");
                byte[] gzipData = GzipUtil.gZipCompress(jsonString == null ? new byte[0] : jsonString.getBytes("utf-8"));
                out = conn.getOutputStream();
                out.write(gzipData);
                out.flush();
            } else {
                // flush pushes the body to the connection before the status is requested below.
                writer = new PrintWriter(conn.getOutputStream());
                writer.write(jsonString);
                writer.flush();
            }

            // Reading the status completes the upload. A 4xx status is turned into an exception,
            // so the listener hears about it from the catch.
            code = conn.getResponseCode();
            if (code >= 400 && code <= 499) {
                String msg = "Bad Response Code: " + code;
                LogCatUtil.e(LOG_TAG, msg);
                throw new Exception(msg);
            }

            String inputLine;
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((inputLine = reader.readLine()) != null) {
                // Each line is prefixed with "\n": a body "ok" returns "\nok", two lines "a","b"
                // return "\na\nb", and an empty body returns "".
                result += "\n" + inputLine;
            }

            if (listener != null) {
                listener.onPostFinished(serverUrl, code, result);
            }
        } catch (Throwable t) {
            if (listener != null) {
                listener.onPostFinished(serverUrl, code, result);
            }
            LogCatUtil.e(LOG_TAG, t.getMessage(), t);
        } finally {
            // All three closes share one try, so a failure closing one skips the rest; disconnect
            // below still runs.
            try {
                if (writer != null) {
                    writer.close();
                }
                if (out != null) {
                    out.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable t2) {
                LogCatUtil.e(LOG_TAG, t2.getMessage(), t2);
            }
            // Also releases the socket of an error reply whose body is never read.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Called synchronously on the requesting thread with the URL, the HTTP status (-1 when none
     * was read) and the body text gathered.
     */
    public interface HttpPostFinishedListener {
        void onPostFinished(String serverUrl, int resultCode, String message);
    }
}
