/*
 * Stand-in for the wlf FileDownloader library's log helper: hands on to
 * android.util.Log.
 */
package org.wlf.filedownloader.base;

public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
