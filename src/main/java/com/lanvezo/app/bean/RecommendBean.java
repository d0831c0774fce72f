/*
 * Three mutable strings for a recommended programme: vid, title and imgUrl. None is validated, and
 * each is null until set.
 */
package com.lanvezo.app.bean;

/** A recommended programme: its vid, title and image. */
public class RecommendBean {

    private String vid;
    private String title;
    private String imgUrl;

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
