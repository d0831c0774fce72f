/*
 * One news headline: its title, plus the pid, url and int attr it links with. These are the same
 * link fields as the other home beans.
 */
package com.lanvezo.app.bean;

/** One news line of the home page. */
public class HomeNews {

    private String title;
    private String pid;
    private String url;
    private int attr;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
