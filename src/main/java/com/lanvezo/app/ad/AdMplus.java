/*
 * Holds an ad's parsed parts, keeping the lists as passed in; the tracker lists are
 * package-private and are read through AdMplusParser's getters, which accept a null ad.
 */
package com.lanvezo.app.ad;

import java.util.List;

/** An ad: its materials, click-through URL, and impression and click trackers. */
public class AdMplus {

    private final List<AdMaterial> materials;
    private final String clickThroughUrl;
    final List<String> impressionUrls;
    final List<String> clickUrls;

    /**
     * Package-private, so only this package builds ads; AdMplusParser always passes a non-empty
     * material list.
     */
    AdMplus(List<AdMaterial> materials, String clickThroughUrl, List<String> impressionUrls, List<String> clickUrls) {
        this.materials = materials;
        this.clickThroughUrl = clickThroughUrl;
        this.impressionUrls = impressionUrls;
        this.clickUrls = clickUrls;
    }

    /** Never empty. */
    public List<AdMaterial> getMaterials() {
        return materials;
    }

    /** The click-through URL. */
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }
}
