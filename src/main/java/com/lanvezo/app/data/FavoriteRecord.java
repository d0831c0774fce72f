/*
 * An immutable pair built by FavStore.getRecord from one play_record row; both values are fixed at
 * construction.
 */
package com.lanvezo.app.data;

/** Where a programme was left: the episode number and the position in milliseconds. */
public class FavoriteRecord {

    private final String num;
    private final long position;

    public FavoriteRecord(String num, long position) {
        this.num = num;
        this.position = position;
    }

    public String getNum() {
        return num;
    }

    public long getPosition() {
        return position;
    }
}
