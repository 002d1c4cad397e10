package io.quavomex.utils;

import java.util.Base64;

/**
 * commons-lang3's StringUtils with the string helpers the Cockpit client needs besides.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static String toBase64FromBytes(byte[] bytes) {
        // Standard alphabet with padding and no line breaks.
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Cuts the text to at most maxLength characters, ending with "..." when it was cut.
     */
    public static String shortenString(String text, int maxLength) {
        // abbreviate throws for maxLength below 4; null stays null.
        return abbreviate(text, maxLength);
    }
}
