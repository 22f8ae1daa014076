/*
 * Compresses a byte array into a complete gzip stream held in memory.
 */
package com.ctrip.ubt.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Standard gzip (RFC 1952), as servers expect for "Content-Encoding: gzip" and the upload body.
 */
public class GzipUtil {

    private GzipUtil() {
    }

    public static byte[] gZipCompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            // close finishes the deflater and writes the gzip trailer, which is why the bytes are
            // read only after it.
            gzip.close();
        }
        return out.toByteArray();
    }
}
