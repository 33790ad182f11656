package com.fentario.OBSDK.IronDome;

import java.security.MessageDigest;

public class FBKGenerator {

    /**
     * The article's key in the IronDome storage: the hex MD5 of its URL.
     */
    public static String getFBK(String articleUrl) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(articleUrl.getBytes("UTF-8"))) {
                // Two lowercase hex digits per byte, so 0x0a becomes "0a" and the 16-byte digest
                // gives 32 characters.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
