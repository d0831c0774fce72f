/*
 * Hides the soft keyboard through InputMethodManager, given either a view and a context or an
 * activity's focused view.
 */
package com.lanvezo.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    public static void hideKeyboard(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Passes flags 0; unlike the Activity overload, this one ignores the result of the
            // hide.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Hides the keyboard of the focused view; true when one was hidden. */
    public static boolean hideKeyboard(Activity activity) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        // With no focused view there is no window token to use, so nothing is hidden and false is
        // returned.
        if (focus == null) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm != null && imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
