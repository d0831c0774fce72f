/*
 * An immutable value for one ad material, built only inside this package, by AdMplusParser in the
 * code here.
 */
package com.lanvezo.app.ad;

/** One material of an ad: its file URL, kind, size and text. */
public class AdMaterial {

    /**
     * The parser matches these constant names against the upper-cased type text, so renaming one
     * stops that kind from being recognised.
     */
    public enum Type {
        GIF, JPG, PNG, MP4
    }

    private final String url;
    private final Type type;
    private final int w;
    private final int h;
    private final String text;

    AdMaterial(String url, Type type, int w, int h, String text) {
        this.url = url;
        this.type = type;
        this.w = w;
        this.h = h;
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    /** Null for an unknown kind. */
    public Type getType() {
        return type;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public String getText() {
        return text;
    }
}
