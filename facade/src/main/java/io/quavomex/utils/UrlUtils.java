package io.quavomex.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlUtils {

    /**
     * Encodes like JavaScript's encodeURIComponent: a space becomes "%20", and the letters, digits
     * and - _ . ! ~ * ' ( ) stay as they are.
     */
    public static String encodeURIComponent(String value) {
        // A literal "+" in the input is already %2B, so only spaces become %20.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }
}
