package com.evralix.sharearn.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {

    /** Lowercase hex MD5 of the UTF-8 bytes of the text. */
    public static String getMd5Value(String text) {
        // The UTF-8 bytes keep the hash independent of the platform charset. Null text throws.
        return MD5.getMessageDigest(text.getBytes(StandardCharsets.UTF_8));
    }
}
