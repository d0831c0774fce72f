/*
 * Opens the screen an intent started, taking it through setup the way the tests start any
 * activity.
 */
package com.lanvezo.testing;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Screens as the tests start them. */
public final class Screens {

    private Screens() {
    }

    /** Starts the screen the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A open(Intent intent) {
        assertNotNull("no screen was started", intent);
        try {
            // The intent must name its class explicitly; one without a component fails here with a
            // NullPointerException.
            Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
