/*
 * Extracts the last path segment of a URL string, cutting off any query and fragment first.
 */
package com.lanvezo.app.util;

public class FileNameUtil {

    /** The last path segment of a URL, without query or fragment. */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // lastIndexOf gives -1 when there is no slash, so the whole string returns; a trailing
        // slash yields an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
