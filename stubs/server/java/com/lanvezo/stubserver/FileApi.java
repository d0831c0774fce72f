/*
 * Part of the stand-in server (see StubServer): the media files the data names (images, videos, apks),
 * under /files/. A file present in stubs/server/data/files is served as it is; otherwise an image name
 * (.png/.jpg) gets a small solid-colour picture and any other name deterministic bytes (`?size=` bytes,
 * 64 KiB by default), so downloads can be paused and resumed with ranges.
 */
package com.lanvezo.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;

public class FileApi {

    public FileApi(StubServer server) {
        server.route("/files/", this::serve);
    }

    private void serve(Exchange ex) throws IOException {
        String name = ex.path().substring("/files/".length());
        if (name.contains("..")) {
            ex.text(404, "not found");
            return;
        }
        File file = new File(new File(StubServer.dataDir(), "files"), name);
        String lower = name.toLowerCase();
        if (file.isFile()) {
            ex.bytes(Files.readAllBytes(file.toPath()), type(lower));
        } else if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            ex.bytes(picture(name, lower.endsWith(".png") ? "png" : "jpg"), type(lower));
        } else {
            String size = ex.param("size");
            ex.bytes(filler(name, size.isEmpty() ? 64 * 1024 : Integer.parseInt(size)), type(lower));
        }
    }

    private static String type(String name) {
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** A 160x90 picture in one colour taken from the name, so different pictures look different. */
    static byte[] picture(String name, String format) throws IOException {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static byte[] filler(String name, int size) {
        byte[] data = new byte[size];
        int seed = name.hashCode();
        for (int i = 0; i < size; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) (seed >>> 16);
        }
        return data;
    }
}
