/*
 * Computes MD5 digests of files and strings as lowercase hex. Both digest methods hand their raw
 * bytes to bytesToHexString, which relies on to16 to make exactly two characters per byte.
 */
package com.netease.rn.versionmanage.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class EncryptionUtils
{
    /**
     * Returns "" if the file cannot be opened, null if the digest algorithm or a read fails, and
     * otherwise a 32-character lowercase hex string.
     */
    public static String getFileMD5(File file)
    {
        InputStream fis;
        try
        {
            fis = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest md5;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
            // Feeds the file in 1024-byte reads, updating the digest with only numRead bytes each
            // time, so file size does not limit memory use.
            while ((numRead = fis.read(buffer, 0, 1024)) != -1)
            {
                md5.update(buffer, 0, numRead);
            }
            fis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            try
            {
                fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return bytesToHexString(md5.digest());
    }


    /**
     * String.getBytes() uses the platform default charset, so non-ASCII input hashes according to
     * that charset. Any exception, including a null argument, yields "".
     */
    public final static String MD5Encryption(String original) {
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(original.getBytes());
            byte[] md = mdInst.digest();
            return bytesToHexString(md);
        } catch (Exception e) {
            return "";
        }
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // Widening keeps the sign, so byte 0xAB becomes int -85, which prints as "ffffffab".
            // to16 trims that back to two characters.
            int digital = bytes[i];
            md5str.append(to16(digital));
        }
        return md5str.toString();
    }

    private static String to16(int digital) {
        String hexString = Integer.toHexString(digital);
        int length = hexString.length();
        // Pads single digits: byte 0x05 gives "5", which becomes "05".
        if (length == 1) {
            hexString = "0" + hexString;
        }
        if (length > 2) {
            // Keeps the last two characters of a sign-extended value: "ffffffab" gives "ab".
            hexString = hexString.substring(length - 2, length);
        }
        return hexString;
    }
}
