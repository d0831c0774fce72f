/*
 * Plain mutable holder for one category: display name, cid, icon, nickname and an int level. Every
 * field is set one at a time through setters, and no setter validates its value. The String fields
 * stay null until set, and level stays 0 until set.
 */
package com.lanvezo.app.bean;

/** One entry of the category list. */
public class Category {

    private String name;
    private String cid;
    private String icon;
    private int level;
    /**
     * Null until set, like the other String fields.
     */
    private String nickname;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
