/*
 * Computes an MD5 digest of a string and returns it as lowercase hex text.
 */
package com.pelralia.mall.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * Hashes source's bytes in the platform default charset. It returns an empty string for null
     * or empty input, and also when the MD5 algorithm is unavailable.
     */
    public static String md5Hex(String source) {
        String result = "";
        if (!TextUtils.isEmpty(source)) {
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                byte bytes[] = md5.digest(source.getBytes());
                String item = "";
                for (byte aByte : bytes) {
                    // Masking with 0xFF turns a negative byte such as -1 into 255. A single-digit
                    // result such as a is then padded to 0a, so every byte yields exactly two
                    // characters and a full digest is 32 long.
                    item = Integer.toHexString(aByte & 0xFF);
                    if (item.length() == 1) {
                        item = "0" + item;
                    }
                    result += item;
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
