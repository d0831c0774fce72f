/*
 * Stand-in for the Vitamio player's VideoView (a renderer). It draws no pixels; a
 * clock on the main looper takes it through the player's states: a path set -> buffering start
 * (info 701), download rate (info 901, extra = KB/s) -> prepared after PREPARE_DELAY_MS -> buffering end
 * (702); while started the position advances with the clock; completion at the clip's duration. seekTo ->
 * 701, 702 and seek complete; pause holds the position. A local path that does not exist, or an http(s) URL
 * that answers an error status or cannot be reached, gives error (what 1, extra 0); other schemes are
 * accepted. HTTP follows the System property lanvezo.server, which replaces scheme, host and
 * port. Clips last DEFAULT_DURATION_MS; test-only member: setClipDuration(long).
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Extends a plain View, unlike Vitamio's VideoView, which is a SurfaceView that its native player
 * draws into; nothing here holds a surface.
 */
public class VideoView extends View {

    public static final long DEFAULT_DURATION_MS = 120000;
    static final long PREPARE_DELAY_MS = 300;
    static final long SEEK_DELAY_MS = 200;
    static final int DOWNLOAD_RATE_KBPS = 512;
    private static volatile long clipDuration = DEFAULT_DURATION_MS;

    private final MediaPlayer player = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer.OnPreparedListener onPrepared;
    private MediaPlayer.OnCompletionListener onCompletion;
    private MediaPlayer.OnErrorListener onError;
    private MediaPlayer.OnInfoListener onInfo;
    private MediaPlayer.OnSeekCompleteListener onSeekComplete;

    private int generation;
    private boolean prepared;
    private boolean playing;
    private boolean startWhenPrepared;
    private long duration;
    private long position;
    private long startedAt;
    private int videoLayout;
    private float aspectRatio;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tests only: the duration of every clip prepared from now on. */
    public static void setClipDuration(long ms) {
        clipDuration = ms;
    }

    /**
     * Only stores the mode and ratio, which nothing reads, so the view is never scaled, unlike
     * Vitamio, which resizes its surface to the chosen layout mode and aspect ratio.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        this.videoLayout = layout;
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setVideoPath(final String path) {
        stopPlayback();
        final int gen = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation) {
                    info(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                    info(MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED, DOWNLOAD_RATE_KBPS);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = playable(path);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation) {
                            return;
                        }
                        if (ok) {
                            prepared();
                        } else if (onError != null) {
                            onError.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        }
                    }
                }, PREPARE_DELAY_MS);
            }
        }).start();
    }

    private void prepared() {
        prepared = true;
        duration = clipDuration;
        position = Math.min(position, duration);
        info(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        if (onPrepared != null) {
            onPrepared.onPrepared(player);
        }
        if (startWhenPrepared) {
            start();
        }
    }

    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        if (playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        scheduleTick();
    }

    public void pause() {
        startWhenPrepared = false;
        if (playing) {
            position = current();
            playing = false;
            handler.removeCallbacks(tick);
        }
    }

    public void seekTo(long ms) {
        position = Math.max(0, prepared ? Math.min(ms, duration) : ms);
        startedAt = SystemClock.uptimeMillis();
        if (!prepared) {
            return;
        }
        final int gen = generation;
        info(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gen != generation) {
                    return;
                }
                info(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                if (onSeekComplete != null) {
                    onSeekComplete.onSeekComplete(player);
                }
            }
        }, SEEK_DELAY_MS);
        if (playing) {
            scheduleTick();
        }
    }

    public long getDuration() {
        return prepared ? duration : 0;
    }

    public long getCurrentPosition() {
        return prepared ? current() : 0;
    }

    public void stopPlayback() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        playing = false;
        startWhenPrepared = false;
        position = 0;
        duration = 0;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        onError = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        onInfo = l;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    private long current() {
        long pos = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return Math.min(pos, duration);
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            if (current() >= duration) {
                position = duration;
                playing = false;
                if (onCompletion != null) {
                    onCompletion.onCompletion(player);
                }
            } else {
                scheduleTick();
            }
        }
    };

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, Math.max(1, Math.min(500, duration - current())));
    }

    private void info(int what, int extra) {
        if (onInfo != null) {
            onInfo.onInfo(player, what, extra);
        }
    }

    private static boolean playable(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(path)).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                conn.disconnect();
                return code < 400;
            } catch (Exception e) {
                return false;
            }
        }
        if (lower.startsWith("file://")) {
            return new File(Uri.parse(path).getPath()).exists();
        }
        if (path.startsWith("/")) {
            return new File(path).exists();
        }
        return true;
    }

    /** The lanvezo.server base replaces scheme, host and port; path and query stay. */
    private static String serverUrl(String url) {
        String base = System.getProperty("lanvezo.server");
        int hostStart = url.indexOf("://");
        if (base == null || base.isEmpty() || hostStart < 0) {
            return url;
        }
        int rest = hostStart + 3;
        while (rest < url.length() && "/?#".indexOf(url.charAt(rest)) < 0) {
            rest++;
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + url.substring(rest);
    }
}
