/*
 * Data for the detail screen: vid, image, title, info, the programme kind in attr, a length in
 * seconds and the episode list. Scalar fields are set one by one. Episodes are added to the list
 * that getEpisodes returns, because there is no setter for it.
 */
package com.lanvezo.app.bean;

import java.util.ArrayList;
import java.util.List;

/** A programme as the detail screen shows it; attr -1 none, 1 film, 2 series. */
public class ProgramDetail {

    private String vid;
    private String image;
    private String title;
    private String info;
    private int attr = -1;
    private int length;
    /**
     * Created with the object and final, so filling or clearing episodes must happen on this list
     * in place.
     */
    private final List<Episode> episodes = new ArrayList<Episode>();

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    /** The length in seconds. */
    public void setLength(int length) {
        this.length = length;
    }

    /** The length in whole minutes. */
    public int getLength4Min() {
        // Integer division drops the remainder: 125 seconds gives 2, and 59 gives 0.
        return length / 60;
    }

    /** One list for the programme's life: never null, never replaced. */
    public List<Episode> getEpisodes() {
        return episodes;
    }
}
