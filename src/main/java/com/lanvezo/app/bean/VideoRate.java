/*
 * A plain bean with no logic, whose unset fields stay null, 0 or false. selected is the only field
 * that doesn't describe the stream itself, and nothing here keeps just one rate of an episode
 * selected.
 */
package com.lanvezo.app.bean;

/** One quality of an episode: its bitrate, name, play URL, VIP flag and notice code. */
public class VideoRate {

    private int bitrate;
    private String name;
    private String url;
    private boolean vip;
    private int noticeCode;
    private boolean selected;

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getNoticeCode() {
        return noticeCode;
    }

    public void setNoticeCode(int noticeCode) {
        this.noticeCode = noticeCode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
