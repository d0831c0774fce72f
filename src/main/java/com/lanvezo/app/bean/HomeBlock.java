/*
 * Data for one home-page block. title and title2 form the header, and attr, cid, pid and url say
 * where it leads. It may carry an AdMplus, and datas holds its rows as HomeBlockData. Unlike
 * HomeBanner, no method here derives the block's kind from adMplus, so callers read the field
 * directly.
 */
package com.lanvezo.app.bean;

import com.lanvezo.app.ad.AdMplus;

import java.util.List;

/** One block of the home page: a header (title or title image) and rows of contents. */
public class HomeBlock {

    private String title;
    private String title2;
    private int attr;
    private String cid;
    private String pid;
    private String url;
    /**
     * Each row holds its own list of contents. The list is null until set.
     */
    private List<HomeBlockData> datas;
    private AdMplus adMplus;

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

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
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

    public List<HomeBlockData> getDatas() {
        return datas;
    }

    public void setDatas(List<HomeBlockData> datas) {
        this.datas = datas;
    }

    public AdMplus getAdMplus() {
        return adMplus;
    }

    public void setAdMplus(AdMplus adMplus) {
        this.adMplus = adMplus;
    }
}
