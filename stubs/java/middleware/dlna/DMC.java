/*
 * Stand-in for the native DLNA media controller (middleware.dlna, a device). Every
 * refresh finds one stand-in renderer (RENDERER_UUID), no init needed. Once made active it keeps the URL,
 * play state ("STOPPED", "PLAYING", "PAUSED"), seek time and volume (0-100, starts at 50); commands with
 * no active renderer do nothing and answer -1. Each change is reported to the callback listener with
 * callbackType OPENED 1, PLAYING 2, PAUSED 3, STOPPED 4, SEEKED 5, VOLUME 6 (error 0, max volume 100).
 * Test-only members: activeUuid(), currentUrl(), playState(), seekTime(), volume().
 */
package middleware.dlna;

public class DMC {

    public interface DMC_CallbackListener {
        void callback(int callbackType, int error, String currentPlayerName, int maxVolumeValue, int currentVolumeValue);
    }

    public static final String RENDERER_UUID = "uuid:lanvezo-stand-in-renderer";
    static final String RENDERER_NAME = "客厅电视";
    static final int OPENED = 1, PLAYING = 2, PAUSED = 3, STOPPED = 4, SEEKED = 5, VOLUME = 6;

    private static DMC_CallbackListener listener;
    private static String activeUuid;
    private static String url;
    private static String playState = "STOPPED";
    private static String seekTime;
    private static int volume = 50;

    public static synchronized int DMC_Init() {
        return 0;
    }

    public static synchronized int DMC_DeInit() {
        activeUuid = null;
        return 0;
    }

    public static synchronized RenderList[] DMC_Refresh() {
        RenderList renderer = new RenderList();
        renderer.setName(RENDERER_NAME);
        renderer.setUUID(RENDERER_UUID);
        return new RenderList[]{renderer};
    }

    public static synchronized int DMC_SetActive(String uuid) {
        activeUuid = RENDERER_UUID.equals(uuid) ? uuid : null;
        return activeUuid == null ? -1 : 0;
    }

    public static synchronized int DMC_OpenUrl(String newUrl) {
        if (activeUuid == null) {
            return -1;
        }
        url = newUrl;
        playState = "STOPPED";
        seekTime = null;
        return report(OPENED);
    }

    public static synchronized int DMC_Play() {
        if (activeUuid == null || url == null) {
            return -1;
        }
        playState = "PLAYING";
        return report(PLAYING);
    }

    public static synchronized int DMC_Pause() {
        if (activeUuid == null || url == null) {
            return -1;
        }
        playState = "PAUSED";
        return report(PAUSED);
    }

    public static synchronized int DMC_Stop() {
        if (activeUuid == null) {
            return -1;
        }
        playState = "STOPPED";
        return report(STOPPED);
    }

    public static synchronized int DMC_Seek(String time) {
        if (activeUuid == null || url == null) {
            return -1;
        }
        seekTime = time;
        return report(SEEKED);
    }

    public static synchronized int DMC_SetVolume(int value) {
        if (activeUuid == null) {
            return -1;
        }
        volume = Math.max(0, Math.min(100, value));
        return report(VOLUME);
    }

    public static synchronized void setCallbackListener(DMC_CallbackListener l) {
        listener = l;
    }

    private static int report(int type) {
        if (listener != null) {
            listener.callback(type, 0, RENDERER_NAME, 100, volume);
        }
        return 0;
    }

    /** Tests only. */
    public static synchronized String activeUuid() {
        return activeUuid;
    }

    /** Tests only. */
    public static synchronized String currentUrl() {
        return url;
    }

    /** Tests only. */
    public static synchronized String playState() {
        return playState;
    }

    /** Tests only. */
    public static synchronized String seekTime() {
        return seekTime;
    }

    /** Tests only. */
    public static synchronized int volume() {
        return volume;
    }
}
