/*
 * One tile inside a block row: image and title, plus the pid, url and int attr it links with.
 * These link fields match those of HomeBanner and HomeNews.
 */
package com.lanvezo.app.bean;

/** One image with its title in a home block row. */
public class HomeBlockContent {

    private String title;
    /**
     * Can be set, but this class has no getter for it.
     */
    private String title2;
    private String img;
    private String pid;
    private String url;
    private int attr;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle2(String title2) {
        this.title2 = title2;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }
}
