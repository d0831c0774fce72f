/*
 * Reads the code field of a JSON reply into a BestvHttpResponseParsed. It uses one shared Jackson
 * mapper and returns null rather than throwing on bad input.
 */
package com.lanvezo.app.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvezo.app.bean.BestvHttpResponseParsed;

public class ResponseParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The envelope of a JSON object text (code -1 when it has none); null for anything else. */
    public static BestvHttpResponseParsed parse(String json) {
        try {
            JsonNode root = MAPPER.readTree(json);
            if (root == null || !root.isObject()) {
                return null;
            }
            JsonNode code = root.get("code");
            // asInt(-1) also reads numeric text, so "5" gives 5, while a non-numeric code such as
            // "ok" gives -1.
            return new BestvHttpResponseParsed(code == null ? -1 : code.asInt(-1));
        } catch (Exception e) {
            return null;
        }
    }
}
