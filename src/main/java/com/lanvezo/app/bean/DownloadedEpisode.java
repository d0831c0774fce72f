/*
 * Serializable record of one downloaded episode, with the number, name, play path, size, poster
 * URL and a selection flag. All fields are set through setters.
 */
package com.lanvezo.app.bean;

import java.io.Serializable;

/** A downloaded episode of a series: its number, file name, file path, size and poster. */
public class DownloadedEpisode implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable while the field set is unchanged. Adding or
     * removing fields without changing it can break reading older data.
     */
    private static final long serialVersionUID = 1L;

    private String epNum;
    private String epName;
    private String epPlayUrl;
    /**
     * A long, so sizes above Integer.MAX_VALUE fit.
     */
    private long epSize;
    private String epImageUrl;
    /**
     * The selection flag is an ordinary field, so it is serialized together with the data.
     */
    private boolean selected;

    public String getEpNum() {
        return epNum;
    }

    public void setEpNum(String epNum) {
        this.epNum = epNum;
    }

    public String getEpName() {
        return epName;
    }

    public void setEpName(String epName) {
        this.epName = epName;
    }

    public String getEpPlayUrl() {
        return epPlayUrl;
    }

    public void setEpPlayUrl(String epPlayUrl) {
        this.epPlayUrl = epPlayUrl;
    }

    public long getEpSize() {
        return epSize;
    }

    public void setEpSize(long epSize) {
        this.epSize = epSize;
    }

    public String getEpImageUrl() {
        return epImageUrl;
    }

    public void setEpImageUrl(String epImageUrl) {
        this.epImageUrl = epImageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
