/*
 * Decides, for each request URL, whether the agent's tracking headers go on it.
 */
package com.ixnodor.agent.app.util;

import java.net.URL;
import java.util.Map;

public class StringUtil {

    /**
     * Whether a request to url carries the tracking headers: only when the server config asks for
     * them, and then for every host if the domain map is empty, else only for the hosts it names.
     */
    public static boolean isAddHeader(boolean isAddHttpHeader, String url, Map<String, String> httpDomainMap) {
        if (!isAddHttpHeader) {
            return false;
        }
        if (httpDomainMap == null || httpDomainMap.isEmpty()) {
            return true;
        }
        try {
            return httpDomainMap.containsKey(new URL(url).getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
