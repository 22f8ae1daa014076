/*
 * Sends a request over one reused TCP socket and reads back a reply framed as an 8-byte header
 * followed by a body. Each public send refreshes the socket through resetSocketIfNeed and connects
 * it through connect and socketConnect. It then hands off to sendTcpReq, which picks the
 * single-read V1 reader or the looping V2 reader from a DispatcherContext flag. Connect and send
 * failures go to IPManager through catchError, which also closes the socket; read-level problems
 * go to HttpErrorHandler through httpErrorCollect. The fail counter and last-send time are static
 * and shared by every instance, while the socket and current IP belong to each instance.
 */
package com.ctrip.ubt.mobilev2.upload;

import android.text.TextUtils;

import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.util.Debug;
import com.ctrip.ubt.mobile.util.DebugUtil;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NumberUtil;
import com.ctrip.ubt.mobilev2.common.HttpErrorHandler;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TcpConnectorV2 {
    private static final String LOG_TAG = "UBTMobileAgent-TcpConnectorV2";

    private static final String SOCKET_SEND_ERROR_RESET = "Connection reset";
    private static final String SOCKET_SEND_ERROR_RESET_BY_PEER = "Connection reset by peer";
    private static final String SOCKET_SEND_ERROR_BROKEN_PIPE = "Broken pipe";
    /**
     * Bytes 0–3 hold a version and bytes 4–7 hold the body length, both decoded as big-endian
     * ints.
     */
    private static final int RESPONSE_HEADER_LENGTH = 8;// header length is total 8 byte
    /**
     * readHeader rejects any length of 10240 or more, and V1 never allocates a body buffer larger
     * than this.
     */
    private static final int RESPONSE_LENGTH_MAX = 10 * 1024;
    /**
     * Largest slice that readData asks for in one read call when the body is longer than this.
     */
    private static final int RESPONSE_DATA_BUFFER_SIZE = 1024;

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    /**
     * Set with setSoTimeout, so a read that blocks this long throws SocketTimeoutException.
     */
    private static final int READ_TIMEOUT = 30 * 1000;
    /**
     * Counts back-to-back sends that returned no body; it is cleared on any success and after each
     * tenth failure.
     */
    private static int sendFailTimes = 0;
    /**
     * Stamped in the finally block of both senders, so it is set after every send, whether it
     * failed or not.
     */
    private static long lastSendDataTs = 0;
    /**
     * Window in milliseconds, 30 s, used by resetSocketIfNeed to flag a socket that was dropped
     * soon after a send.
     */
    private static final int resetSocketLimitTimes = 30000;

    /**
     * Address last tried; catchError falls back to it, and destroySocket compares against it.
     */
    private String currentIP = "";
    private Socket mSocket;

    /**
     * Makes sure mSocket is usable and connected to the IPManager or debug address; sendData uses
     * it before writing.
     */
    public boolean tcpConnect() {
        mSocket = resetSocketIfNeed(mSocket);
        return this.connect(mSocket, "");
    }

    /**
     * Returns null when the connect fails or when the reply could not be read in full.
     */
    public byte[] sendData(byte[] data) {
        byte[] resData = null;
        if (tcpConnect()) {
            resData = sendTcpReq(mSocket, data);
        }
        return resData;
    }

    /**
     * 发送数据并且返回数据
     *
     * @param data
     * @return
     */
    public byte[] sendTCPData(byte[] data) {
        // Works the same way as sendData: it reuses a live socket or opens one to the default
        // address, then sends and returns the reply body or null.
        byte[] resData = null;
        mSocket = resetSocketIfNeed(mSocket);
        if (connect(mSocket, "")) {
            resData = this.sendTcpReq(mSocket, data);
        }
        return resData;
    }

    /**
     * The given ip is recorded in currentIP even when the socket is still alive, but in that case
     * connect ignores it and the old connection carries the data.
     */
    public byte[] sendTCPDataByIpv6(byte[] data, String ip) {
        byte[] resData = null;
        if (data == null || data.length <= 0 || TextUtils.isEmpty(ip)) {
            return null;
        }
        currentIP = ip;
        mSocket = resetSocketIfNeed(mSocket);
        if (connect(mSocket, ip)) {
            resData = this.sendTcpReq(mSocket, data);
        }
        return resData;
    }

    /**
     * 建立tcp链接
     *
     * @param socket
     */
    private boolean connect(Socket socket, String ip) {
        boolean ret = false;
        // A socket that is open and connected is reused as is, whatever address is asked for.
        if (socket != null && !socket.isClosed() && socket.isConnected()) {
            LogCatUtil.i(LOG_TAG, "socket is alive, so use it. socket hash is:" + socket.hashCode());
            ret = true;
        } else {// socket is not alive, connect it.
            String connectIP = "";
            // With no ip given, the IPManager address is used, and a non-empty TCP debug IP
            // replaces it.
            if (TextUtils.isEmpty(ip)) {
                connectIP = IPManager.getInstance().getIP();
                String debugIP = DebugUtil.getTCPDebugIP();
                if (!TextUtils.isEmpty(debugIP)) {
                    connectIP = debugIP;
                }
            } else {// specified ip has priority
                connectIP = ip;
            }

            // socket here is always a fresh unconnected Socket from resetSocketIfNeed, because a
            // live one took the branch above.
            ret = socketConnect(socket, connectIP);
            LogCatUtil.i(LOG_TAG, "socket is not alive, so will connect. connectIP is:" + connectIP);
        }
        return ret;
    }

    /**
     * socketConnect
     *
     * @param socket
     * @param ip     socket ip, "host", "host:port" or "[ipv6]:port"
     * @return
     */
    private boolean socketConnect(Socket socket, String ip) {
        // Returns true only when socket.connect completes; every failure is reported through
        // catchError, which closes the socket, so the next send starts with a new one.
        try {
            if (ip == null || ip.length() < 1) {
                LogCatUtil.i(LOG_TAG, "socketConnect server ip is null, so break.");
                return false;
            }

            this.currentIP = ip;
            Debug.getInstance().addLog("send tcp connect server:" + ip);
            // Both options are set before connecting, so the 30 s read timeout covers every later
            // read on this socket.
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(READ_TIMEOUT);
            String hostname = "";
            int port = 80;

            if (ip.contains(":")) {
                if (ip.contains("]:")) {
                    String[] ipPortStr = ip.split("]:");
                    if (ipPortStr != null && ipPortStr.length == 2) {
                        if (!TextUtils.isEmpty(ipPortStr[0])) {
                            // substring(1) drops the leading '[' that remains after the split.
                            hostname = ipPortStr[0].substring(1);
                        }
                        if (!TextUtils.isEmpty(ipPortStr[1])) {
                            port = ipPortParseInt(ipPortStr[1]);
                        }
                    }
                } else {
                    // An address with more than one colon and no "]:" gives more than two parts,
                    // so hostname stays empty and port stays 80.
                    String[] ipPortStr = ip.split(":");
                    if (ipPortStr != null && ipPortStr.length == 2) {
                        hostname = ipPortStr[0];
                        // ipPortParseInt falls back to 80 if the port text is not a number.
                        port = ipPortParseInt(ipPortStr[1]);
                    }
                }
            } else {
                hostname = ip;
            }

            socket.connect(new InetSocketAddress(hostname, port), CONNECT_TIMEOUT);

        } catch (SecurityException e) {
            catchError(socket, "Security issue in resolve hostname. Error occurred during socket connect", e, ip);
            return false;
        } catch (SocketTimeoutException e) {
            catchError(socket, "socket connect timeout 15s", e, ip);
            return false;
        } catch (ConnectException e) {
            catchError(socket, "Connection refused. Error occurred during socket connect", e, ip);
            return false;
        } catch (Throwable e) {
            catchError(socket, "Network is unreachable. Error occurred during socket connect", e, ip);
            return false;
        }
        return true;
    }

    /**
     * 发送数据，根据useTCPRefactoring选择V1或V2版本
     *
     * @param socket
     * @param req
     */
    private byte[] sendTcpReq(Socket socket, byte[] req) {
        // V2 is used only when the TCP refactoring switch is on; otherwise the single-read V1 path
        // runs.
        if (DispatcherContext.getInstance().useTCPRefactoring()) {
            return sendTcpReqV2(socket, req);
        }
        return sendTcpReqV1(socket, req);
    }


    /**
     * 旧版本：header和数据各只读取一次
     */
    private byte[] sendTcpReqV1(Socket socket, byte[] req) {
        // Writes the request, then calls read once for the header and once for the body; null
        // comes back when no full body was read.
        byte[] responseData = null;
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(req);
            outputStream.flush();
            InputStream inputstream = socket.getInputStream();
            byte[] responseHeader = new byte[RESPONSE_HEADER_LENGTH];
            byte[] lengthBytes = new byte[4];
            byte[] version = new byte[4];
            // The bytes this one read returns are taken as the header; only end of stream (-1) is
            // handled apart, by closing the socket.
            int readByteSize = inputstream.read(responseHeader);
            if (readByteSize < 0) {
                LogCatUtil.i(LOG_TAG, "sendTcpReq inputstream.read length is:" + readByteSize + ";socket hash is:" + socket.hashCode());
                close(socket);
            } else {
                System.arraycopy(responseHeader, 0, version, 0, 4);
                System.arraycopy(responseHeader, 4, lengthBytes, 0, 4);
                int bigEndianlength = NumberUtil.decodeIntBigEndian(lengthBytes, 0);
                int versionInt = NumberUtil.decodeIntBigEndian(version, 0);
                LogCatUtil.d(LOG_TAG, "Response the data version is: " + versionInt + " ,length is: " + bigEndianlength);
                // A zero or negative length leaves responseData null without closing the socket,
                // and it counts as a failure below.
                if (bigEndianlength > 0) {
                    int readDataLength = 0;
                    // The buffer is capped at 10240 bytes, so a declared length of 12000 gets a
                    // 10240-byte array, cannot match, and comes back as null.
                    responseData = new byte[bigEndianlength < RESPONSE_LENGTH_MAX ? bigEndianlength : RESPONSE_LENGTH_MAX];
                    readDataLength = inputstream.read(responseData);
                    if (readDataLength != bigEndianlength) {
                        responseData = null;
                        close(socket);
                        LogCatUtil.e(LOG_TAG, "error... readDataLength != bigEndianlength readDataLength:" + readDataLength + ";bigEndianlength:" + bigEndianlength);
                    }
                    LogCatUtil.d(LOG_TAG, "Response the data readDataLength is: " + readDataLength);
                }
            }
            // After ten failures in a row, catchError reports to IPManager and closes the socket,
            // and the count starts again from zero.
            if (responseData == null) {
                sendFailTimes += 1;
                if (sendFailTimes >= 10) {
                    catchError(socket, "responseData == null, continuously send fail times > 10", null, null);
                    sendFailTimes = 0;
                }
            } else {
                sendFailTimes = 0;
                // A good reply clears the fail streak and tells IPManager the current address
                // works.
                IPManager.getInstance().reportSuccess();
            }
        } catch (SocketTimeoutException e) {
            catchError(socket, "Socket sendData Read timeout 30s", e, null);
        } catch (SocketException e) {
            // "Connection reset by peer" must be checked before "Connection reset", because it
            // contains that text and would otherwise get the read-side label.
            String errorMsg = "Socket Exception Error. Error occurred during socket send data";
            String msg = e.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                if (msg.contains(SOCKET_SEND_ERROR_RESET_BY_PEER)) {
                    errorMsg = "Socket Write error. Connection reset by peer";
                } else if (msg.contains(SOCKET_SEND_ERROR_RESET)) {
                    errorMsg = "Socket Read error. Connection reset";
                } else if (msg.contains(SOCKET_SEND_ERROR_BROKEN_PIPE)) {
                    errorMsg = "Socket Write error. Broken pipe";
                }
            }

            catchError(socket, errorMsg, e, null);
        } catch (IOException e) {
            catchError(socket, "Socke IO Error. Error occurred during socket send data", e, null);
        } catch (Throwable e) {
            catchError(socket, "Socket send data error. Error occurred during socket send data", e, null);
        } finally {
            // Runs on success and on every exception, so resetSocketIfNeed can measure how soon
            // after a send a socket was found dead.
            lastSendDataTs = System.currentTimeMillis();
        }
        return responseData;
    }

    /**
     * 新版本：完整读取header后按Buffer分段读取数据
     */
    private byte[] sendTcpReqV2(Socket socket, byte[] req) {
        // Sends the same way as V1, but readHeader loops until all 8 header bytes arrive and
        // readData loops until the whole body arrives.
        byte[] responseData = null;
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(req);
            outputStream.flush();
            InputStream inputstream = socket.getInputStream();
            // A result of -1 covers end of stream, read errors and lengths of 10240 or more; each
            // of these was already logged by readHeader.
            int length = readHeader(inputstream);
            if (length <= 0) { // 读取到不合理的数据长度
                LogCatUtil.i(LOG_TAG, "sendTcpReq readHeader length is:" + length + "; socket hash is:" + socket.hashCode());
                close(socket);
            } else {
                // length is between 1 and 10239 here, and the reads go in slices of at most 1024
                // bytes.
                responseData = readData(inputstream, length, RESPONSE_DATA_BUFFER_SIZE);
            }
            if (responseData == null) {
                // A body not read in full would be taken for the next reply's header, so the
                // socket is closed and the next send connects afresh.
                close(socket);
                sendFailTimes += 1;
                if (sendFailTimes >= 10) {
                    catchError(socket, "responseData == null, continuously send fail times > 10", null, null);
                    sendFailTimes = 0;
                }
            } else {
                sendFailTimes = 0;
                IPManager.getInstance().reportSuccess();
            }
        } catch (SocketTimeoutException e) {
            catchError(socket, "Socket sendData Read timeout 30s", e, null);
        } catch (SocketException e) {
            String errorMsg = "Socket Exception Error. Error occurred during socket send data";
            String msg = e.getMessage();
            if (!TextUtils.isEmpty(msg)) {
                if (msg.contains(SOCKET_SEND_ERROR_RESET_BY_PEER)) {
                    errorMsg = "Socket Write error. Connection reset by peer";
                } else if (msg.contains(SOCKET_SEND_ERROR_RESET)) {
                    errorMsg = "Socket Read error. Connection reset";
                } else if (msg.contains(SOCKET_SEND_ERROR_BROKEN_PIPE)) {
                    errorMsg = "Socket Write error. Broken pipe";
                }
            }

            catchError(socket, errorMsg, e, null);
        } catch (IOException e) {
            catchError(socket, "Socke IO Error. Error occurred during socket send data", e, null);
        } catch (Throwable e) {
            catchError(socket, "Socket send data error. Error occurred during socket send data", e, null);
        } finally {
            lastSendDataTs = System.currentTimeMillis();
        }
        return responseData;
    }

    /**
     * catchError
     *
     * @param socket
     * @param message
     * @param e
     * @param ip
     */
    private void catchError(Socket socket, String message, Throwable e, String ip) {
        // Passing a null or empty ip with a non-null socket uses currentIP, so a send failure is
        // blamed on the address that was connected.
        try {
            if (TextUtils.isEmpty(ip) && socket != null) {
                ip = currentIP;
            }
            IPManager.getInstance().reportError(ip, new com.ctrip.ubt.mobilev2.common.Error("$.error.socket", message, e, ip));
            // Closing here means resetSocketIfNeed makes a new Socket on the next send, since a
            // closed socket cannot reconnect.
            close(socket);
            LogCatUtil.e(LOG_TAG, "catch socket Error, message:" + message + "; socketConnect server:" + ip, e);
        } catch (Throwable throwable) {
            LogCatUtil.e(LOG_TAG, "catchError Exception, msg:" + message + "; socketConnect server:" + ip, throwable);
        }
    }

    /**
     * 检查tcp长连接状态，如果socket可用则不需要重连
     *
     * @param socket
     * @return socket可用时原样返回，否则返回新建的socket
     */
    private Socket resetSocketIfNeed(Socket socket) {
        // Returns the same socket while it is open and connected; otherwise it returns a new,
        // unconnected Socket, which the caller must store back in mSocket.
        if (socket == null || socket.isClosed() || !socket.isConnected()) {
            socket = new Socket();
            long now = System.currentTimeMillis();
            // Example: a send ends at t=0 and the socket is found closed at t=12 s; 12000 < 30000,
            // so code -212 is logged. Before the first send, lastSendDataTs is 0 and nothing is
            // logged.
            if (now - lastSendDataTs < resetSocketLimitTimes) {
                httpErrorCollect("-212", "server close connect", "readByteSize == -1");
            }
        }
        return socket;
    }

    /**
     * Errors while closing are only logged, so callers can close on any path without their own try
     * block.
     */
    private void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                LogCatUtil.e(LOG_TAG, e.getClass().getSimpleName() + "关闭失败：" + e.getMessage(), e);
            }
        }
    }

    /**
     * 安静地关闭连接
     *
     * @param closeables 可关闭的
     */
    private void close(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    LogCatUtil.e(LOG_TAG, e.getClass().getSimpleName() + "关闭失败：" + e.getMessage(), e);
                }
            }
        }
    }

    public void destroySocket(String ip) {
        if (TextUtils.isEmpty(ip)) {
            close(mSocket);
        } else {
            if (!TextUtils.isEmpty(currentIP) && !ip.contains(currentIP)) {
                close(mSocket);
            }
        }
    }

    /**
     * 读取响应的header头部，里面包含了长度信息。返回值是具体内容的长度
     */
    public int readHeader(InputStream inputstream) {
        // Returns the body length, or -1 when the header is cut short, cannot be read, or declares
        // 10240 or more; a zero or negative decoded length is passed through as it is.
        int length = -1;
        int versionInt = -1;
        int readByteSize = 0;
        byte[] responseHeader = new byte[RESPONSE_HEADER_LENGTH];
        byte[] lengthBytes = new byte[4];
        byte[] version = new byte[4];
        try {
            // Each read asks only for the bytes still missing, so a header that arrives as 3 bytes
            // and then 5 is still put together whole.
            while (readByteSize < RESPONSE_HEADER_LENGTH) {
                int left = RESPONSE_HEADER_LENGTH - readByteSize;
                int size = inputstream.read(responseHeader, readByteSize, left);
                if (size == -1) {
                    readByteSize = -1;
                    break;
                } else {
                    readByteSize += size;
                }
            }
        } catch (SocketTimeoutException e) {
            // After an exception, readByteSize holds a partial count of 0–7, so neither branch
            // below runs and -1 is returned.
            httpErrorCollect("-213", "read header timeout", e.getMessage());
        } catch (Exception e) {
            httpErrorCollect("-211", "read header Exception", e.getMessage());
        }

        if (readByteSize == -1) {
            httpErrorCollect("-211", "server close connect", "readByteSize == -1");
        } else if (readByteSize == RESPONSE_HEADER_LENGTH) {
            System.arraycopy(responseHeader, 0, version, 0, 4);
            System.arraycopy(responseHeader, 4, lengthBytes, 0, 4);
            length = NumberUtil.decodeIntBigEndian(lengthBytes, 0);
            versionInt = NumberUtil.decodeIntBigEndian(version, 0);
            // Example: a decoded length of 10240 is logged as -205 and turned into -1, so the
            // caller closes the socket.
            if (length >= RESPONSE_LENGTH_MAX) {
                String message = "response length is illegal, length is:" + length + ";version is:" + versionInt;
                httpErrorCollect("-205", "header parse error", message);
                length = -1;
            }
        }
        LogCatUtil.d(LOG_TAG, "Response the data version is: " + versionInt + " ,length is: " + length);
        return length;
    }

    private void httpErrorCollect(String code, String title, String customerMessage) {
        // Each code goes to HttpErrorHandler as a "sender.http" Error with the code and detail
        // text; nothing is thrown.
        com.ctrip.ubt.mobilev2.common.Error error = new com.ctrip.ubt.mobilev2.common.Error("sender.http", title);
        error.setCode(code);
        error.setCustomerMessage(customerMessage);
        HttpErrorHandler.getInstance().logTCPResponseError(error);
    }

    /**
     * 通过配置的Buffer大小，读取Buffer长度、返回数据值
     *
     * @param inputStream
     * @param length
     * @param bufferSize
     * @return
     */
    public byte[] readData(InputStream inputStream, int length, int bufferSize) {
        // Fills a new array of exactly length bytes and returns it, or null if fewer bytes
        // arrived. A length of 0 gives back an empty array.
        byte[] data = new byte[length];
        int readDataLen = 0;
        // Example with bufferSize 1024 and length 2500: the reads ask for 1024, 1024 and then 452
        // bytes, or for less whenever a read returns short.
        if (length > bufferSize) {
            while (readDataLen < length) {
                int left = length - readDataLen;
                int size = 0;
                try {
                    if (left > bufferSize) {
                        size = inputStream.read(data, readDataLen, bufferSize);
                    } else {
                        size = inputStream.read(data, readDataLen, left);
                    }
                    if (size == -1) {
                        break;
                    } else {
                        readDataLen += size;
                    }
                } catch (SocketTimeoutException e) {
                    httpErrorCollect("-213", "read data buffer timeout", e.getMessage());
                    break;
                } catch (Exception e) {
                    httpErrorCollect("-211", "read data buffer Exception", e.getMessage());
                    break;
                }
            }
        } else {// length <= bufferSize
            // A body that arrives in pieces is read until it is whole or the stream ends.
            try {
                int size = 0;
                while (readDataLen < length && (size = inputStream.read(data, readDataLen, length - readDataLen)) != -1) {
                    readDataLen += size;
                }
            } catch (SocketTimeoutException e) {
                httpErrorCollect("-213", "read data buffer timeout", e.getMessage());
            } catch (Exception e) {
                httpErrorCollect("-211", "read data buffer Exception", e.getMessage());
            }
        }

        // End of stream, a timeout and an exception all stop early and end up here, where the
        // shortfall is logged as -211.
        if (readDataLen != length) {
            String message = "read response data is illegal, have read length:" + readDataLen + ";expected:" + length;
            httpErrorCollect("-211", "read data buffer Exception", message);
            data = null;
            LogCatUtil.e(LOG_TAG, "error... readDataLen != bigEndianlength readDataLen:" + readDataLen + ";bigEndianlength:" + length);
        }

        return data;
    }

    /**
     * Returns 80 for empty or non-numeric text, which matches the default port that socketConnect
     * starts with.
     */
    private int ipPortParseInt(String port) {
        try {
            if (!TextUtils.isEmpty(port)) {
                return Integer.parseInt(port);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 80;
    }
}
