package com.lanvezo.app.ad;

import java.util.List;

/** An ad: its materials, click-through URL, and impression and click trackers. */
public class AdMplus {

    private final List<Mtr> mtrs;
    private final String cu;
    final List<String> impressionUrls;
    final List<String> clickUrls;

    AdMplus(List<Mtr> mtrs, String cu, List<String> impressionUrls, List<String> clickUrls) {
        this.mtrs = mtrs;
        this.cu = cu;
        this.impressionUrls = impressionUrls;
        this.clickUrls = clickUrls;
    }

    /** Never empty. */
    public List<Mtr> getMtrs() {
        return mtrs;
    }

    /** The click-through URL. */
    public String getCu() {
        return cu;
    }
}
