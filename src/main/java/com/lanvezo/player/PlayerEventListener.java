/*
 * Base class for player callbacks on a VideoView; subclasses override only the events they need,
 * since every method here is empty or returns false.
 */
package com.lanvezo.player;

import io.vov.vitamio.widget.VideoView;

/**
 * Player events reported by VideoViewShell. Every method does nothing by default.
 */
public abstract class PlayerEventListener {

    public void onPrepared(VideoView view) {
    }

    public void onTap(VideoView view) {
    }

    /** what is the renderer's info code, extra the download rate in kB/s. */
    public boolean onInfo(int what, int extra) {
        // Returns false, reporting the info event as not handled.
        return false;
    }

    /**
     * Returns false, reporting the error as not handled.
     */
    public boolean onError(VideoView view, int what, int extra) {
        return false;
    }

    public void onCompletion(VideoView view) {
    }

    public void onBufferingStart(VideoView view) {
    }

    public void onBufferingEnd(VideoView view) {
    }

    public void onSeekComplete(VideoView view) {
    }

    public void onStart(VideoView view) {
    }

    public void onStop(VideoView view) {
    }
}
