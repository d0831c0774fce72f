/*
 * Data for one banner page: title, link url, image url, pid, an int attr and uni, plus an optional
 * AdMplus. Whether the banner is an ad is decided only by whether an AdMplus is set, never by
 * attr.
 */
package com.lanvezo.app.bean;

import com.lanvezo.app.ad.AdMplus;

/** One page of the home banner; an ad banner carries its ad. */
public class HomeBanner {

    private int attr;
    private String uni;
    private String pid;
    private String title;
    private String url;
    private String imgUrl;
    private AdMplus adMplus;

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    /**
     * Can be set, but this class has no getter for it.
     */
    public void setUni(String uni) {
        this.uni = uni;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public AdMplus getAdMplus() {
        return adMplus;
    }

    public void setAdMplus(AdMplus adMplus) {
        this.adMplus = adMplus;
    }

    /**
     * A banner that has both an ad and ordinary fields still counts as an ad banner. Setting
     * adMplus back to null makes it an ordinary one.
     */
    public boolean isAdBanner() {
        return adMplus != null;
    }
}
