/*
 * Maps programmes and episodes to files under one root folder and answers simple questions about
 * them by building File paths and testing the file system. Nothing is cached, so each call sees
 * the current disk state. The root is chosen when the class loads, and getEpisodeNumber compares
 * against it, so assigning rootDir also changes how paths are classified.
 */
package com.lanvezo.app.download;

import android.content.Context;

import com.lanvezo.app.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The download folder: rootDir/<vid>/<title>.mp4 for a film, rootDir/<vid>/<num>/<title>.mp4 for an
 * episode of a series, the poster as rootDir/<vid>/<title>.png; ".temp" is added while a file is
 * downloading.
 */
public class DownloadFileUtils {

    /** Absolute path of the download root, an app-specific folder. */
    public static String rootDir = defaultRootDir();

    /**
     * Prefers the app's external files folder. It falls back to internal storage when
     * getExternalFilesDir returns null, and to the JVM temp folder when there is no application
     * context.
     */
    private static String defaultRootDir() {
        Context context = MainApplication.getAppContext();
        if (context == null) {
            return new File(System.getProperty("java.io.tmpdir"), "download").getAbsolutePath();
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "download").getAbsolutePath();
    }

    /** The programme's folder when it exists, else null. */
    public static String getVideoDir(String vid) {
        File dir = new File(rootDir, vid);
        // A plain file with the vid's name counts as absent.
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    public static String findCompletedFile(String dir, String title) {
        File file = new File(dir, title + ".mp4");
        // A directory named <title>.mp4 doesn't count here, while the partial-file lookups use
        // exists, which accepts either kind.
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static String findCompletedFile(String dir, String num, String title) {
        // Joins the episode folder as text, so num "3" looks for <title>.mp4 in dir/3.
        return findCompletedFile(dir + File.separator + num, title);
    }

    public static String findPartialFile(String dir, String title) {
        File file = new File(dir, title + ".mp4.temp");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public static String findPartialFile(String dir, String num, String title) {
        return findPartialFile(dir + File.separator + num, title);
    }

    /** True when the folder exists afterwards. */
    public static boolean createDir(String path) {
        File dir = new File(path);
        dir.mkdirs();
        // mkdirs returns false for a folder that already exists, so the result is read from
        // isDirectory instead, which makes an existing folder a success.
        return dir.isDirectory();
    }

    /** Writes the bytes to the file; null bytes write nothing. */
    public static boolean saveBytes(String path, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // Creates or truncates the file. The parent folder must already exist, or the
            // IOException gives false.
            out = new FileOutputStream(path);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    public static boolean isImageFile(String path) {
        // path must not be null. The check goes by extension only and ignores case, so POSTER.PNG
        // is true.
        String p = path.toLowerCase();
        return p.endsWith(".png") || p.endsWith(".jpg") || p.endsWith(".jpeg");
    }

    /**
     * 0 for a file in rootDir/<vid>/, N for a file in rootDir/<vid>/<N>/, -1 for any other place.
     */
    public static int getEpisodeNumber(String tempFilePath) {
        if (tempFilePath == null) {
            return -1;
        }
        // Both sides are made absolute so that they compare as the same paths. For example,
        // rootDir/123/a.mp4.temp has the parent rootDir/123, whose parent is root, so it gives 0.
        // rootDir/123/5/a.mp4.temp reaches root one level higher and gives 5, and a non-numeric
        // folder name gives -1.
        File parent = new File(tempFilePath).getAbsoluteFile().getParentFile();
        File root = new File(rootDir).getAbsoluteFile();
        if (parent == null) {
            return -1;
        }
        if (root.equals(parent.getParentFile())) {
            return 0;
        }
        File vidDir = parent.getParentFile();
        if (vidDir != null && root.equals(vidDir.getParentFile())) {
            try {
                return Integer.parseInt(parent.getName());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }
}
