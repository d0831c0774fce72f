/*
 * Encodes text as single-line Base64 of its UTF-8 bytes; null stays null.
 */
package com.lanvezo.app.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** A reversible text encoding: Base64 of the UTF-8 bytes. */
public class StringCodec {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // NO_WRAP keeps the output free of line breaks.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
