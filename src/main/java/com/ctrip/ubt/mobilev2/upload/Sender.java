/*
 * Runs an endless upload loop for one priority and hands messages to SendDataUtils. Each pass
 * first checks that this process is the one chosen to upload, and sleeps 10 seconds if it is not.
 * With a network, REALTIME sends the collector's in-memory queue directly when the database is
 * full. Otherwise NORMAL may first push messages that failed to save, and then each priority sends
 * a stored batch from DBManager, looping at once after a successful send. Any other pass sleeps
 * for the configured interval, and after that sleep NORMAL sends logged errors every 30 minutes.
 */
package com.ctrip.ubt.mobilev2.upload;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.UBTInitiator;
import com.ctrip.ubt.mobile.UBTMobileAgent;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.common.UBTPriorityType;
import com.ctrip.ubt.mobile.util.Debug;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.NetworkUtil;
import com.ctrip.ubt.mobile.util.TimeUtil;
import com.ctrip.ubt.mobilev2.collect.Collector;
import com.ctrip.ubt.mobilev2.common.ConfigManager;
import com.ctrip.ubt.mobilev2.common.ErrorHandler;
import com.ctrip.ubt.mobilev2.store.DBManager;
import com.ctrip.ubt.mobilev2.store.DBManagerHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * One runnable per priority. It loops sending for good; a Throwable in one pass is logged and the
 * loop goes on after a pause.
 */
public class Sender implements Runnable {
    private final String LOG_TAG;
    private final UBTPriorityType mpriorityType;
    private ActivityManager mActivityManager;
    /**
     * 30 × 60 × 1000 gives 1,800,000 milliseconds.
     */
    private final long sendErrorPeriodTime = 30 * 60 * 1000;
    /**
     * Marks the start of the current error-sending period. It is set at construction and again
     * each time errors are sent.
     */
    private long startTime;
    private SendDataUtils sendDataUtils = new SendDataUtils();
    /**
     * Grows only when a non-empty batch of save-failed messages is sent successfully.
     */
    private long saveFailDirectSendSuccessCount = 0;

    public Sender(UBTPriorityType priorityType) {
        mpriorityType = priorityType;
        LOG_TAG = "UBTMobileAgent-" + priorityType.toString();
        startTime = System.currentTimeMillis();

        // DispatcherContext must already hold a context when a Sender is built. Its
        // ActivityManager is what isUploadProcess queries.
        mActivityManager = (ActivityManager) DispatcherContext.getInstance().getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void run() {
        while (true) {
            if (!isUploadProcess()) {
                TimeUtil.safeSleep(10 * 1000L);
                continue;
            }

            try {
                Context context = DispatcherContext.getInstance().getContext();
                if (NetworkUtil.isNetworkConnected(context)) {
                    // A full database makes REALTIME skip storage and send what the collector
                    // holds in memory. NORMAL in that state still takes the else branch.
                    if (DBManagerHelper.getInstance().getDBIsFull() && mpriorityType == UBTPriorityType.REALTIME) { // db满后，直接发送内存数据到服务端
                        List<Message> messages = Collector.getInstance().getAllQueueMessage();
                        sendDataUtils.directlySend(messages);
                    } else {
                        // 出现存储异常的消息直接发送到服务器
                        if (DispatcherContext.getInstance().useDirectSendData() && mpriorityType == UBTPriorityType.NORMAL) {
                            List<Message> messages = Collector.getInstance().getAllSaveFailMessage();
                            boolean result = sendDataUtils.directlySend(messages);
                            if (messages != null && !messages.isEmpty() && result) {
                                saveFailDirectSendSuccessCount += messages.size();
                            }
                        }

                        List<Message> messages = DBManager.getMessages(mpriorityType);

                        if (messages != null && !messages.isEmpty()) {
                            // A successful send skips the sleep so the remaining stored messages
                            // go out at once. An empty batch or a failed send falls through to the
                            // sleep.
                            if (sendDataUtils.send(messages, mpriorityType)) {
                                continue;
                            }
                        }
                    }
                }

                int delay = ConfigManager.getInstance().getInterval(mpriorityType);
                Debug.getInstance().addLog(mpriorityType.toString() + " to sleep, time is:" + delay + "ms");
                TimeUtil.safeSleep(delay);

                // Errors are sent after a NORMAL sleep once per 30 minutes; the period then starts
                // again.
                if (UBTPriorityType.NORMAL == mpriorityType && System.currentTimeMillis() - startTime >= sendErrorPeriodTime) {
                    ErrorHandler.getInstance().sendErrors();
                    startTime = System.currentTimeMillis();
                }
            } catch (Throwable e) {
                LogCatUtil.e(LOG_TAG, e.getMessage(), e);
                // A failed pass does not end the sender; it waits as other processes do, then
                // tries again.
                TimeUtil.safeSleep(10 * 1000L);
            }
        }

    }

    /**
     * The main process always uploads. Any other process uploads only if no UBTInitiator block
     * flag is set and its name is the lowest, by String.compareTo, among running processes whose
     * names contain the package name. For example, with com.app and com.app:push running, com.app
     * wins because a prefix sorts first. If listing processes fails, upProcess stays empty.
     */
    private boolean isUploadProcess() {
        if (UBTMobileAgent.getInstance().isRunInMainProcess()) {
            return true;
        }

        if (UBTInitiator.getInstance().isBlockMainProcessCheck() || UBTInitiator.getInstance().isBlockSubProcessSendData()) {
            return false;
        }

        String upProcess = "";
        String pkgName = DispatcherContext.getInstance().getContext().getPackageName();
        try {
            List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    if (info.processName.contains(pkgName)) {
                        if (TextUtils.isEmpty(upProcess)) {
                            upProcess = info.processName;
                            continue;
                        }

                        if (upProcess.compareTo(info.processName) > 0) {
                            upProcess = info.processName;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }

        return upProcess.equals(Sender.getProcessName());
    }

    /**
     * get current process name
     *
     * @return current process name
     */
    private static String getProcessName() {
        BufferedReader reader = null;
        String pid = String.valueOf(android.os.Process.myPid());

        try {
            // In cmdline, a NUL ends the process name and readLine reads up to a line break. trim
            // strips any trailing NULs, since it removes every character at or below U+0020. The
            // method returns null for an empty file or any failure.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 关闭指定IP的socket连接
     *
     * @param ip 目标IP
     */
    public void reconnectSocket(String ip) {
        // Closing the socket for this IP is delegated to SendDataUtils.
        if (sendDataUtils != null) {
            sendDataUtils.closeSocket(ip);
        }
    }

    /**
     * 存储失败后直接发送成功的消息条数
     *
     * @return 成功条数
     */
    public long getSaveFailDirectSendSuccessCount() {
        // Never reset here, so the value is the total since this Sender was built.
        return saveFailDirectSendSuccessCount;
    }
}
