/*
 * Read by Jackson from the upgrade check's JSON into an error text and an UpgradeData. Unknown
 * properties are skipped instead of failing the read.
 */
package com.lanvezo.app.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The upgrade check's answer: data null when the installed version is the latest. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Upgrade {

    private String error;
    private UpgradeData data;

    public UpgradeData getData() {
        return data;
    }

    public void setData(UpgradeData data) {
        this.data = data;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
