/*
 * Holds the three parts of the parsed home page. Banners and blocks are ordered lists, and news
 * lists are grouped under string keys, one list per key.
 */
package com.lanvezo.app.bean;

import java.util.List;
import java.util.Map;

/** The parsed home page; each part is null when the answer had none. */
public class Home {

    /**
     * Getters return these references as stored, so callers must check each one before use.
     */
    private List<HomeBanner> banners;
    private List<HomeBlock> blocks;
    private Map<String, List<HomeNews>> newsMap;

    public List<HomeBanner> getBanners() {
        return banners;
    }

    public void setBanners(List<HomeBanner> banners) {
        this.banners = banners;
    }

    public List<HomeBlock> getBlocks() {
        return blocks;
    }

    public void setBlocks(List<HomeBlock> blocks) {
        this.blocks = blocks;
    }

    public Map<String, List<HomeNews>> getNewsMap() {
        return newsMap;
    }

    public void setNewsMap(Map<String, List<HomeNews>> newsMap) {
        this.newsMap = newsMap;
    }
}
