/*
 * Pairs a numeric tab id with its title. Both are plain mutable fields with no validation.
 */
package com.lanvezo.app.bean;

/** One tab of the home pager. */
public class HomeTab {

    private int tabId;
    private String tabTitle;

    public int getTabId() {
        return tabId;
    }

    public void setTabId(int tabId) {
        this.tabId = tabId;
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabTitle(String tabTitle) {
        this.tabTitle = tabTitle;
    }
}
