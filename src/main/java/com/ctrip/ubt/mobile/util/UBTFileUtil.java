/*
 * Small file helpers tied to the app's storage directory. getExternalDir takes the context from
 * DispatcherContext and prefers the external app files directory, falling back to the internal
 * one. getPersistentDirPath builds on it and creates the folder. readFile and writeToFile swallow
 * I/O errors, returning "" or writing nothing, so callers cannot tell a failure from an empty
 * file.
 */
package com.ctrip.ubt.mobile.util;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.CharBuffer;

public class UBTFileUtil {

    /**
     * Overwritten on every getPersistentDirPath call; it holds "" until then or when no context is
     * available.
     */
    public static String PERSISTENT_FOLDER = "";

    public static String getPersistentDirPath() {
        PERSISTENT_FOLDER = getExternalDirPath();
        if (TextUtils.isEmpty(PERSISTENT_FOLDER))
            return "";
        File file = new File(PERSISTENT_FOLDER);
        // The mkdirs result is not checked, so the returned path may not exist.
        if (!file.exists())
            file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * 将文件的内容读取到字符串中
     *
     * @param path 文件的路径
     * @return 文件不存在、失败时，返回来的都是 ""
     */
    public static String readFile(String path) {
        return readFile(path, "utf-8");
    }

    /**
     * 将文件的内容读到字符串中
     */
    public static String readFile(String path, String charset) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        try {
            File file = new File(path);
            if (file.exists()) {
                try (FileInputStream is = new FileInputStream(file)) {
                    // The buffer is sized from available() and filled by a single read, so the
                    // result is whatever that one read returns; an empty file yields "".
                    CharBuffer buffer = CharBuffer.allocate(is.available());
                    InputStreamReader reader = new InputStreamReader(is, charset);
                    if (buffer != null) {
                        int n = reader.read(buffer);
                        return n > 0 ? new String(buffer.array(), 0, n) : "";
                    } else {
                        return "";
                    }
                }
            } else {
                return "";
            }
        } catch (Exception e) {
            LogCatUtil.d("UBTFileUtil", "readFile " + "exception");
        }

        return "";
    }

    public static boolean isFileExist(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists();
    }

    /**
     * Defaults to appending and adding a trailing newline.
     */
    public static void writeToFile(String content, String path) {
        writeToFile(content, path, true);
    }

    public static void writeToFile(String content, String path, boolean append) {
        writeToFile(content, path, append, true);
    }

    public static void writeToFile(String content, String path, boolean append, boolean newLine) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (!file.exists()) {
                try {
                    // Creation errors are ignored, and any failure of the stream below is
                    // swallowed too.
                    file.createNewFile();
                } catch (IOException e) {
                }
            }

            BufferedWriter output = null;
            try {
                // An OutputStreamWriter without a charset encodes with the platform default;
                // append false truncates the file first.
                output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append)));
                output.write(content + (newLine ? "\n" : ""));
            } catch (Exception e) {
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * @return 外部存储上的数据文件夹路径，外部存储不可用时为内部数据文件夹路径
     */
    public static String getExternalDirPath() {
        File dir = getExternalDir();
        return (dir == null) ? "" : dir.getAbsolutePath();
    }

    public static File getExternalDir() {
        Context context = DispatcherContext.getInstance().getContext();
        if (context == null) {
            return null;
        }
        // getExternalFilesDir(null) returns null when shared storage is unavailable, hence the
        // internal fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir;
    }
}
