/*
 * Streams a file through MD5 and formats the digest as hexadecimal with ByteUtils.format.
 */
package com.netease.mobidroid.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileDigest {
    /**
     * The file's MD5 in hexadecimal, or null when it can't be read.
     */
    public static String compute(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read returns -1, so a large file is never held whole in
            // memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            return ByteUtils.format(md5.digest());
        } catch (Exception e) {
            // Any failure, from a missing file to an unavailable MD5, gives null; the stream is
            // closed either way.
            return null;
        }
    }
}
