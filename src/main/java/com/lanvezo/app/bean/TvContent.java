/*
 * Bound by Jackson from JSON through the no-argument constructor and setters. Because of
 * ignoreUnknown, extra fields in the answer are skipped instead of failing the read. Fields
 * missing from the JSON keep their defaults: 0 for tid and null for the strings.
 */
package com.lanvezo.app.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One TV channel of a live category, with the programme it shows now. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TvContent {

    /**
     * Bound as an int, so a JSON value that cannot be read as a number makes the read fail.
     */
    private int tid;
    private String name;
    private String title;
    private String title2;
    private String icon;
    private String pic;

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle2() {
        return title2;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
