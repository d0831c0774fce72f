/*
 * Turns a Jackson node into an AdMplus, collecting its materials and tracker lists, and provides
 * tracker getters that accept a null ad.
 */
package com.lanvezo.app.ad;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvezo.app.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an ad node: {cu, mtrs: [{url, type GIF|JPG|PNG|MP4, w, h, text}], sregs: [impression URL],
 * cregs: [click URL]}.
 */
public class AdMplusParser {

    /** The ad, or null for a missing node or an ad without material. */
    public static AdMplus parse(JsonNode node) {
        // Anything other than a JSON object, including an array or a null node, yields no ad.
        if (node == null || !node.isObject()) {
            return null;
        }
        List<AdMaterial> materials = new ArrayList<AdMaterial>();
        JsonNode list = node.get("mtrs");
        if (list != null && list.isArray()) {
            for (JsonNode m : list) {
                AdMaterial.Type type = null;
                String name = JsonUtil.getString(m, "type");
                if (name != null) {
                    try {
                        // Trims and upper-cases with Locale.US so the match does not depend on the
                        // device locale: " png" becomes PNG.
                        type = AdMaterial.Type.valueOf(name.trim().toUpperCase(Locale.US));
                    } catch (IllegalArgumentException e) {
                        type = null;
                    }
                }
                materials.add(new AdMaterial(JsonUtil.getString(m, "url"), type, JsonUtil.getInt(m, "w"),
                        JsonUtil.getInt(m, "h"), JsonUtil.getString(m, "text")));
            }
        }
        // An ad with no material is rejected, which is what lets getMaterials promise a non-empty
        // list.
        if (materials.isEmpty()) {
            return null;
        }
        return new AdMplus(materials, JsonUtil.getString(node, "cu"), texts(node.get("sregs")), texts(node.get("cregs")));
    }

    private static List<String> texts(JsonNode array) {
        List<String> list = new ArrayList<String>();
        if (array != null && array.isArray()) {
            for (JsonNode n : array) {
                // Skips JSON nulls and entries whose text is empty, so the lists hold only
                // non-empty strings.
                if (!n.isNull() && n.asText().length() > 0) {
                    list.add(n.asText());
                }
            }
        }
        return list;
    }

    /** The impression trackers; never null. */
    public static List<String> getImpressionUrls(AdMplus ad) {
        // Returns a fresh empty list for a null ad; otherwise it returns the ad's own list, so
        // changes to it reach the ad.
        return ad == null ? new ArrayList<String>() : ad.impressionUrls;
    }

    /** The click trackers; never null. */
    public static List<String> getClickUrls(AdMplus ad) {
        return ad == null ? new ArrayList<String>() : ad.clickUrls;
    }
}
