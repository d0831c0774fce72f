/*
 * Plain data that Jackson binds from JSON through its getters and setters. Unknown properties are
 * ignored, so extra fields in the answer don't fail the mapping. A property missing from the JSON
 * keeps its Java default: null for the notes, name and URL, and 0 for the flags and the period, so
 * such an answer reads as not forced and no prompt.
 */
package com.lanvezo.app.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An offered version: its notes, name, apk URL, whether it is forced and how often to prompt. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpgradeData {

    private String[] info;
    private String lastestVersion;
    private String src;
    private int forceUpgrade;
    private int hint;
    private int hintPeriod;

    public String[] getInfo() {
        return info;
    }

    public void setInfo(String[] info) {
        this.info = info;
    }

    public String getLastestVersion() {
        return lastestVersion;
    }

    public void setLastestVersion(String lastestVersion) {
        this.lastestVersion = lastestVersion;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    /** 1 = forced. */
    public int getForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(int forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    /** 1 = may prompt. */
    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    /** Hours between prompts. */
    public int getHintPeriod() {
        return hintPeriod;
    }

    public void setHintPeriod(int hintPeriod) {
        this.hintPeriod = hintPeriod;
    }
}
