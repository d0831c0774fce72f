/*
 * Holds no state, and needShow returns true for every instance, so every product gets a row.
 */
package com.lanvezo.app.bean;

/** One product of the carrier's monthly subscription. */
public class IDianDianProduct {

    /** Whether the product gets a row in the subscribe list. */
    public boolean needShow() {
        return true;
    }
}
