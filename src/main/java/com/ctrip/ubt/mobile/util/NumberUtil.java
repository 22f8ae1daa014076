/*
 * Tolerant converters from Object to boxed numbers or strings return a caller default instead of
 * throwing. The remaining helpers handle big-endian int packing, byte concatenation, lenient long
 * parsing and percentage strings. The one-argument filter methods delegate with a null default, so
 * their callers must handle null results.
 */
package com.ctrip.ubt.mobile.util;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Date;

public class NumberUtil {

    private NumberUtil() {

    }

    /**
     * 将Object转换成Integer（并且没有异常）
     *
     * @param obj
     * @return
     */
    public static Integer filterInt(Object obj) {
        return filterInt(obj, null);
    }

    /**
     * 将Object转换成Integer（并且没有异常）
     *
     * @param obj
     * @param def
     * @return
     */
    public static Integer filterInt(Object obj, Integer def) {
        try {
            if (obj == null) {
                return def;
            }
            // Any Number is narrowed with intValue, so 3.9 becomes 3 and a Long above
            // Integer.MAX_VALUE wraps instead of falling back to def.
            if (obj instanceof Number) {
                return ((Number) obj).intValue();
            }
            if (obj instanceof String) {
                // Strings must be plain decimal: "12" gives 12, while " 12" or "1.5" throws and
                // ends in def.
                return Integer.parseInt(String.valueOf(obj));
            }
        } catch (Throwable e) {
            // ignore
        }
        return def;
    }

    /**
     * 将Object转换成Short（并且没有异常）
     *
     * @param obj
     * @return
     */
    public static Short filterShort(Object obj, Short def) {
        try {
            if (obj == null) {
                return def;
            }
            if (obj instanceof Number) {
                return ((Number) obj).shortValue();
            }
            if (obj instanceof String) {
                return Short.parseShort(String.valueOf(obj));
            }
        } catch (Throwable e) {
            // ignore
        }
        return def;
    }

    /**
     * 将Object转换成Short（并且没有异常）
     *
     * @param obj
     * @return
     */
    public static Short filterShort(Object obj) {
        return filterShort(obj, null);
    }

    public static Long filterLong(Object obj) {
        return filterLong(obj, null);
    }

    /**
     * 将Object转换成Long（并且没有异常）
     *
     * @param obj
     * @param def
     * @return
     */
    public static Long filterLong(Object obj, Long def) {
        try {
            if (obj == null) {
                return def;
            }
            if (obj instanceof Number) {
                return ((Number) obj).longValue();
            }
            if (obj instanceof String) {
                return Long.parseLong((String) obj);
            }
            // A Date is accepted as its epoch milliseconds, which the int and short variants do
            // not support.
            if (obj instanceof Date) {
                return ((Date) obj).getTime();
            }
        } catch (Throwable e) {
            // ignore
        }
        return def;
    }

    public static String filterString(Object obj) {
        return filterString(obj, null);
    }

    /**
     * 将Object转换成String（并且没有异常）
     *
     * @param obj
     * @param def
     * @return
     */
    public static String filterString(Object obj, String def) {
        try {
            if (obj == null) {
                return def;
            }

            if (obj instanceof String) {
                return (String) obj;
            }

            // Non-string objects use toString; only an exception from it yields def.
            return obj.toString();
        } catch (Throwable e) {
            // ignore
        }
        return def;
    }

    /**
     * 把整数按大端字节序编码到字节数组中。
     *
     * @param value
     * @param buf
     * @param offset
     */
    public static void encodeBigEndian(int value, byte[] buf, int offset) {
        // Example: 0x01020304 fills buf[offset..offset+3] with 1, 2, 3, 4. An offset too close to
        // the end is logged, but bytes before the failing index have already been written.
        byte highByte = (byte) ((value >> 24) & 0xff);
        try {
            buf[offset] = highByte;
            buf[offset + 1] = (byte) ((value >> 16) & 0xff);
            buf[offset + 2] = (byte) ((value >> 8) & 0xff);
            buf[offset + 3] = (byte) (value & 0xff);
        } catch (Throwable e) {
            LogCatUtil.e("NumberUtil--encodeBigEndian Exception.", e.getMessage(), e);
        }
    }

    /**
     * 从字节数组中以大端字节序方式解码一个整数。
     *
     * @param buf
     * @param offset
     * @return
     */
    public static int decodeIntBigEndian(byte[] buf, int offset) {
        // 8比特有符号的数转成无符号数，保持最高
        int b1 = (buf[offset] & 0xff) << 24;
        int b2 = (buf[offset + 1] & 0xff) << 16;
        int b3 = (buf[offset + 2] & 0xff) << 8;
        int b4 = buf[offset + 3] & 0xff;
        // Masking each byte with 0xff stops sign extension, so bytes FF 00 00 01 rebuild
        // 0xFF000001, a negative int; there is no bounds handling, so a short array throws.
        return b1 | b2 | b3 | b4;
    }


    public static byte[] byteMerge(byte[] byte1, byte[] byte2) {
        // The result is byte1 followed by byte2; either argument being null throws.
        byte[] byte3 = new byte[byte1.length + byte2.length];
        System.arraycopy(byte1, 0, byte3, 0, byte1.length);
        System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
        return byte3;
    }

    /**
     * 将字符串转换为数字，处理NullPointException 和 NumberFormatException
     *
     * @param str
     * @return
     */
    public static long formatToLong(String str) {
        if (TextUtils.isEmpty(str)) {
            // Null or empty gives -1, as does any parse failure, so -1 also comes back for the
            // literal "-1".
            return -1;
        }
        try {
            return Long.parseLong(str);
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static String getPercent(long numerator, long denominator) {
        // Either value being zero returns "0" without a percent sign, which also avoids dividing
        // by zero.
        if (0 == denominator || 0 == numerator) {
            return "0";
        }
        double denominatorD = denominator * 1.0d;
        double numeratorD = numerator * 1.0d;
        try {
            NumberFormat nf = NumberFormat.getPercentInstance();
            // Raising the minimum fraction digits to 2 also raises the percent format's maximum to
            // 2, so 1 of 3 formats as 33.33% in an English locale; separators and sign placement
            // follow the locale.
            nf.setMinimumFractionDigits(2);
            return nf.format(numeratorD / denominatorD);
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    public static String getPercentValue(long numerator, long denominator) {
        String str = getPercent(numerator, denominator);
        // Strips the percent sign wherever the locale places it, so "33.33%" becomes "33.33".
        return str.replace("%", "");
    }
}
