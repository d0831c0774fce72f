/*
 * Stand-in for the Vitamio player library's start-up call (a renderer): there is no
 * native library to unpack, so initialize answers true. Test-only member: setInitResult(boolean) makes the
 * next initialize calls answer false (the start-up error path).
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    private static volatile boolean initResult = true;

    /**
     * context and rawId are ignored; Vitamio unpacks its libraries from rawId.
     */
    public static boolean initialize(Context context, int rawId) {
        return initResult;
    }

    /** Tests only. */
    public static void setInitResult(boolean result) {
        initResult = result;
    }
}
