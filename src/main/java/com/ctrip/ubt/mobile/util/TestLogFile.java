/*
 * Debug helpers write, measure and read text log files under one app-specific base directory.
 * getCommonPath resolves that base from the context in DispatcherContext on every call. Each other
 * method appends a subdirectory and file name to it, returning false, 0, null or "" when no base
 * is available. Writes go through createFile so the subdirectory exists first, and appending
 * restarts the file once it reaches the size cap.
 */
package com.ctrip.ubt.mobile.util;

import android.text.TextUtils;
import android.util.Log;

import com.ctrip.ubt.mobile.common.DispatcherContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug model write log to file.
 *
 */
public class TestLogFile {

    /**
     * Chunk size in bytes for copying an input stream to a file.
     */
    private static int bufferSize = 1024;

    //5M
    private static long FILE_MAX_LENTH = 5 * 1024 * 1024;


    private TestLogFile() {
    }

    public static String getCommonPath() {

        String mFilePath = "";

        try {
            if (DispatcherContext.getInstance().getContext() != null) {
                if (DispatcherContext.getInstance().getContext().getApplicationContext() == null) {
                    return "";
                }
                // Prefers the external "ubt_log" app directory and falls back to the internal
                // files directory when external storage is unavailable; no context or no
                // application context yields "".
                File filesDir = DispatcherContext.getInstance().getContext().getApplicationContext().getExternalFilesDir("ubt_log");
                if (filesDir == null) {
                    filesDir = DispatcherContext.getInstance().getContext().getApplicationContext().getFilesDir();
                }

                if (filesDir != null) {
                    mFilePath = filesDir.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            LogCatUtil.e("UBTTestLogFile", "getCommonPath exception", e);
        }
        return mFilePath;
    }

    public static boolean isFileExist(String fileName) {
        String path = getCommonPath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Here fileName is joined directly to the base, so it may be a subdirectory path, as
        // createFile passes.
        File file = new File(path + File.separator + fileName);
        return file.exists();
    }

    public static int getFileSize(String filePath, String fileName) {
        try {
            String path = getCommonPath();
            if (path == null || path.length() == 0) {
                return 0;
            }

            File file = new File(path + File.separator + filePath + File.separator + fileName);
            if (file != null && file.exists()) {
                // The length in bytes is narrowed to int; 0 also covers a missing file or no base
                // path.
                return (int) file.length();//单位byte
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * 创建文件夹
     */
    public static boolean createFile(String path) {
        if (isFileExist(path)) {
            return true;
        } else {
            String commonPath = getCommonPath();
            if (TextUtils.isEmpty(commonPath)) {
                return false;
            }
            File file = new File(commonPath + File.separator + path);
            // mkdirs builds every missing parent and returns false if the directory could not be
            // made.
            if (!file.mkdirs()) {
                return false;
            }
        }
        return true;
    }

    public static File writeToSDCardFile(String filePath, String fileName, String fileContent, boolean isAppend) {
        // Adds a trailing newline and passes "" as the charset, which selects the platform default
        // encoding below.
        return writeToSDCardFile(filePath, fileName, fileContent + "\n", "", isAppend);//true append
    }

    public static File writeToSDCardFile(String filePath, String fileName, String fileContent, String charSet_code, boolean isAppend) {
        File file = null;
        OutputStream outputsteam = null;
        try {
            if (!createFile(filePath)) {
                return null;
            }
            String path = getCommonPath();
            if (path == null || path.length() == 0) {
                return null;
            }
            file = new File(path + File.separator + filePath + File.separator + fileName);
            // Size cap: once the file reaches 5 * 1024 * 1024 = 5,242,880 bytes or more, this
            // write truncates it and starts over instead of appending.
            if (file.length() >= FILE_MAX_LENTH) {
                isAppend = false;
            }
            outputsteam = new FileOutputStream(file, isAppend);
            // An empty charset name means String.getBytes with the platform default; an unknown
            // name throws UnsupportedEncodingException, an IOException caught below.
            if (charSet_code.equals("")) {
                outputsteam.write(fileContent.getBytes());
            } else {
                outputsteam.write(fileContent.getBytes((charSet_code)));
            }
            outputsteam.flush();
        } catch (IOException e) {
            Log.e("FileUtil", "writeToSDCardFile:" + e.getMessage());
        } finally {
            if (outputsteam != null) {
                try {
                    outputsteam.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputsteam = null;
            }
        }
        // The File is returned even if the write failed after the path was built; null comes back
        // only when the directory or base path is missing.
        return file;
    }

    public File writeToSDCardFromInput(String filePath, String fileName, InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            if (!createFile(filePath)) {
                return null;
            }

            String path = getCommonPath();
            if (path == null || path.length() == 0) {
                return null;
            }
            file = new File(path + File.separator + filePath + File.separator + fileName);
            // Always overwrites; the loop copies up to bufferSize bytes per read until end of
            // stream, and the input stream stays open for the caller.
            output = new FileOutputStream(file);

            byte[] buffer = new byte[bufferSize];
            int temp = 0;
            while ((temp = input.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (Exception e) {
            Log.e("FileUtil", "" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 解析文件名
     */
    public static String getUrlLastString(String url) {
        // Example: "a/b/c.txt" yields "c.txt"; split drops trailing empty pieces, so "a/b/" yields
        // "b".
        String[] strUrl = url.split("/");
        int count = strUrl.length;
        return strUrl[count - 1];
    }


    /**
     * 读取文件内容
     */
    public static String readFile(String dirName, String fileName) {
        StringBuilder strb = new StringBuilder();

        if (fileName == null || fileName.length() < 1) {
            return strb.toString();
        }

        String path = getCommonPath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path + File.separator + dirName + File.separator + fileName);
        if (!file.exists()) {
            return strb.toString();
        }

        try {
            FileReader fr = new FileReader(file);

            BufferedReader br = new BufferedReader(fr);
            String str = "";
            while ((str = br.readLine()) != null) {
                // Each line gets "\n" back, so a file without a final newline still reads back
                // with one; a read error returns what was gathered so far.
                strb.append(str + "\n");
            }
            br.close();
            fr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strb.toString();
    }

}
