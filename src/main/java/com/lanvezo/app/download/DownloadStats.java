/*
 * Reports the total, usable and used bytes of the file system that holds the download root, and
 * formats byte counts. Every call queries the file system afresh.
 */
package com.lanvezo.app.download;

import java.io.File;
import java.util.Locale;

/** Space of the volume that holds the download folder. */
public class DownloadStats {

    /** The download root, or its nearest existing parent while it is not made yet. */
    private static File volume() {
        File file = new File(DownloadFileUtils.rootDir).getAbsoluteFile();
        // Walking up lets sizes be read before the folder is made. The result is null only when no
        // ancestor exists, and then every size is 0.
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file;
    }

    public static long getTotalSize() {
        File file = volume();
        return file == null ? 0 : file.getTotalSpace();
    }

    public static long getAvailableSize() {
        File file = volume();
        return file == null ? 0 : file.getUsableSpace();
    }

    public static long getUsedSize() {
        return getTotalSize() - getAvailableSize();
    }

    /** A readable size, e.g. 350.0M or 1.2G. */
    public static String formatSize(long bytes, boolean flag) {
        // Divides by 1024 at each step: 367001600 bytes gives 358400K and then 350.0M, and 512
        // bytes gives 0.5K.
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fK", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.US, "%.1fM", mb);
        }
        return String.format(Locale.US, "%.1fG", mb / 1024.0);
    }
}
