/*
 * Helpers that read optional values from Jackson trees and tolerate null nodes and missing keys.
 */
package com.lanvezo.app.util;

import com.fasterxml.jackson.databind.JsonNode;

public class JsonUtil {

    /** Null, JSON null, an empty array or object, or "" count as empty. */
    public static boolean isEmpty(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return true;
        }
        // Arrays and objects count as empty by size. Numbers and booleans are never empty, and
        // whitespace-only text is not empty.
        if (node.isContainerNode()) {
            return node.size() == 0;
        }
        return node.isTextual() && node.asText().length() == 0;
    }

    public static boolean isNotEmpty(JsonNode node) {
        return !isEmpty(node);
    }

    /** The direct child's text; null when it is missing or JSON null. */
    public static String getString(JsonNode node, String key) {
        JsonNode child = node == null ? null : node.get(key);
        return child == null || child.isNull() ? null : child.asText();
    }

    /** The direct child's int; 0 when it is missing. */
    public static int getInt(JsonNode node, String key) {
        JsonNode child = node == null ? null : node.get(key);
        // JSON null and non-numeric text give 0 through asInt, while text such as "12" gives 12.
        return child == null ? 0 : child.asInt();
    }
}
