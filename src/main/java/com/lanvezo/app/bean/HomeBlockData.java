/*
 * One row of a block. contents lists its tiles, and rows is a separate int stored beside them.
 * Nothing here checks that the two agree.
 */
package com.lanvezo.app.bean;

import java.util.List;

/** One row of a home block: 1, 2 or 3 contents side by side. */
public class HomeBlockData {

    private int rows;
    private List<HomeBlockContent> contents;

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public List<HomeBlockContent> getContents() {
        return contents;
    }

    public void setContents(List<HomeBlockContent> contents) {
        this.contents = contents;
    }
}
