/*
 * Immutable search hit whose eight fields are all Strings, set once in the constructor. This
 * includes values such as epTotal, attr and length, which callers must parse themselves.
 */
package com.lanvezo.app.bean;

/** One search hit. */
public class SearchProgram {

    private final String title;
    private final String actors;
    private final String tags;
    private final String small_image1;
    private final String epTotal;
    private final String attr;
    private final String length;
    private final String vid;

    /**
     * Every parameter is a String, so swapping two arguments still compiles but puts the data in
     * the wrong fields. Keep the order title, actors, tags, small_image1, epTotal, attr, length,
     * vid.
     */
    public SearchProgram(String title, String actors, String tags, String small_image1, String epTotal,
            String attr, String length, String vid) {
        this.title = title;
        this.actors = actors;
        this.tags = tags;
        this.small_image1 = small_image1;
        this.epTotal = epTotal;
        this.attr = attr;
        this.length = length;
        this.vid = vid;
    }

    public String getTitle() {
        return title;
    }

    public String getActors() {
        return actors;
    }

    public String getTags() {
        return tags;
    }

    public String getSmall_image1() {
        return small_image1;
    }

    public String getEpTotal() {
        return epTotal;
    }

    public String getAttr() {
        return attr;
    }

    public String getLength() {
        return length;
    }

    public String getVid() {
        return vid;
    }
}
