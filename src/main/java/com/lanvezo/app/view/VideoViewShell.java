/*
 * Wraps a VideoView and keeps its own play state, so callers can play, pause, seek and query
 * before the renderer is prepared. open stores the path, a pending seek and STATE_PLAYING, then
 * sets the path. onPrepared applies the seek and starts playback if the state still asks for it.
 * The renderer's callbacks update the state and are forwarded to the PlayerEventListener.
 */
package com.lanvezo.app.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lanvezo.app.util.HttpUtil;
import com.lanvezo.player.PlayerEventListener;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.VideoView;

/**
 * Holds the renderer's VideoView, keeps the play state the player screens ask for and turns the
 * renderer's events into PlayerEventListener calls. It starts stopped, with no source.
 */
public class VideoViewShell extends FrameLayout {
    private static final int STATE_STOP = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_COMPLETE = 3;

    /**
     * Shared by every instance: a flag that other code sets and reads through the static methods.
     */
    private static boolean showingAd;

    /** Position stored by pause(); the player seeks back to it and resets it to 0. */
    public long pausePosition;

    private final VideoView videoView;
    private PlayerEventListener listener;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * The current source. It is null before the first open and after release, and then play does
     * nothing.
     */
    private String path;
    /**
     * The requested state. While prepared is false, STATE_PLAYING means start as soon as
     * preparation ends.
     */
    private int state = STATE_STOP;
    private boolean prepared;
    /**
     * A start position in ms to apply on preparation; until then it is also what
     * getCurrentPosition reports.
     */
    private long pendingSeek;

    public VideoViewShell(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // A pending 0 is skipped, since playback starts there anyway.
                if (pendingSeek > 0) {
                    videoView.seekTo(pendingSeek);
                    pendingSeek = 0;
                }
                // Pause or stop calls made during preparation change the state, so the video
                // starts only if playback is still requested.
                if (state == STATE_PLAYING) {
                    videoView.start();
                }
                if (listener != null) {
                    listener.onPrepared(videoView);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // STATE_COMPLETE makes a later play seek back to the start.
                state = STATE_COMPLETE;
                if (listener != null) {
                    listener.onCompletion(videoView);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // After an error the source must be reopened; play does that from STATE_STOP,
                // since the path is kept.
                state = STATE_STOP;
                prepared = false;
                if (listener != null) {
                    listener.onError(videoView, what, extra);
                }
                // Returning true marks the error as handled here.
                return true;
            }
        });
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only buffering start and end and download rate changes are forwarded; every info
                // event is reported as handled.
                if (listener == null) {
                    return true;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    listener.onBufferingStart(videoView);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    listener.onBufferingEnd(videoView);
                } else if (what == MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED) {
                    listener.onInfo(what, extra);
                }
                return true;
            }
        });
        videoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (listener != null) {
                    listener.onSeekComplete(videoView);
                }
            }
        });
    }

    public static void setShowingAd(boolean showing) {
        showingAd = showing;
    }

    public static boolean isShowingAd() {
        return showingAd;
    }

    public void setPlayerEventListner(PlayerEventListener listener) {
        this.listener = listener;
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureListener = listener;
        // A new detector is made each time; a null listener clears it, so touches fall back to the
        // frame layout.
        gestureDetector = listener == null ? null : new GestureDetector(getContext(), listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null) {
            return super.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Once the finger leaves, a GestureListener subclass is told to reset, after the detector
        // has seen the event.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && gestureListener instanceof GestureListener) {
            ((GestureListener) gestureListener).resetGestureState();
        }
        // Returning true claims the down event, so the detector also receives the moves and the up
        // of the gesture.
        return true;
    }

    /** A single tap on the picture. */
    public void onClick() {
        if (listener != null) {
            listener.onTap(videoView);
        }
    }

    public void init(Activity activity, String url, String vid, String num, String arg4, String arg5,
            boolean live) {
        next(url, vid, num, arg4, arg5, live);
    }

    /** Switches to another source (retry, episode, quality, replay) and starts it when prepared. */
    public void next(String url, String vid, String num, String arg3, String arg4, boolean live) {
        // A new source starts at its beginning, so the stored pause position is dropped.
        pausePosition = 0;
        open(HttpUtil.serverUrl(url), 0);
    }

    public void startPlayLocalFile(String filePath, int startMs) {
        pausePosition = 0;
        open(filePath, startMs);
    }

    private void open(String newPath, long startMs) {
        // The old source is stopped only if one was opened; on the first open the renderer has
        // nothing to stop.
        if (path != null) {
            videoView.stopPlayback();
        }
        path = newPath;
        prepared = false;
        // E.g. startPlayLocalFile(path, 5000) opens the file and seeks to 5000 ms once prepared.
        pendingSeek = startMs;
        state = STATE_PLAYING;
        videoView.setVideoPath(path);
    }

    /** Starts or resumes; does nothing before a source is set. */
    public void play() {
        if (path == null) {
            return;
        }
        if (state == STATE_STOP) {
            // From STATE_STOP, after stop or an error, the same path is reopened at pendingSeek.
            open(path, pendingSeek);
        } else {
            // A finished video replays from 0; before preparation the seek is left to onPrepared.
            if (state == STATE_COMPLETE && prepared) {
                videoView.seekTo(0);
            }
            state = STATE_PLAYING;
            // If not yet prepared, only the state changes and onPrepared does the start.
            if (prepared) {
                videoView.start();
            }
        }
        if (listener != null) {
            // The listener hears onStart whenever a source exists, even before preparation.
            listener.onStart(videoView);
        }
    }

    public void pause() {
        // Only a playing state pauses; a call while paused, stopped or complete does nothing.
        if (state != STATE_PLAYING) {
            return;
        }
        // Before preparation this is the pending seek, e.g. 5000 if the source was opened at 5000
        // ms.
        pausePosition = getCurrentPosition();
        state = STATE_PAUSED;
        if (prepared) {
            videoView.pause();
        }
    }

    public void stop() {
        // The path is kept so play can reopen it, and unlike release, the listener is told.
        videoView.stopPlayback();
        state = STATE_STOP;
        prepared = false;
        if (listener != null) {
            listener.onStop(videoView);
        }
    }

    public void release() {
        videoView.stopPlayback();
        state = STATE_STOP;
        prepared = false;
        // Clearing path makes play do nothing until a new source is opened; the listener is not
        // told.
        path = null;
    }

    public boolean IsPlayerPrepared() {
        return prepared;
    }

    public boolean IsPlayerPlaying() {
        // Playing means requested to play and prepared, so this is false while a source is still
        // preparing.
        return state == STATE_PLAYING && prepared;
    }

    public boolean IsPlayerPaused() {
        return state == STATE_PAUSED;
    }

    public boolean IsPlayerComplete() {
        return state == STATE_COMPLETE;
    }

    public boolean IsPlayerStop() {
        return state == STATE_STOP;
    }

    public long getCurrentPosition() {
        // Before preparation this reports where playback will begin.
        return prepared ? videoView.getCurrentPosition() : pendingSeek;
    }

    public long getDuration() {
        // 0 until prepared, since no duration is known before then.
        return prepared ? videoView.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (prepared) {
            videoView.seekTo(ms);
        } else {
            // If not yet prepared, the seek replaces any pending start and runs on preparation.
            pendingSeek = ms;
        }
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /** A gesture listener that is told when the finger leaves the picture. */
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Empty here; subclasses override it.
         */
        public void resetGestureState() {
        }
    }
}
