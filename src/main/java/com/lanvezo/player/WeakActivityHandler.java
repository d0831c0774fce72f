/*
 * Base handler bound to the main looper that reaches its owner through a weak reference.
 * Subclasses handle the messages and must call getOwner each time and check it for null, because
 * the owner may already be gone.
 */
package com.lanvezo.player;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-looper handler that keeps its owner (an activity or fragment) only weakly, so pending
 * messages do not keep a closed screen alive.
 */
public abstract class WeakActivityHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakActivityHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<T>(owner);
    }

    /** Null once the owner has been collected. */
    public T getOwner() {
        return owner.get();
    }
}
