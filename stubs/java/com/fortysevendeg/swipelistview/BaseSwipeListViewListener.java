/*
 * Stand-in for the SwipeListView library's listener (small working replacement),
 * under the obfuscated member names the app calls; empty bodies, subclasses call super.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /** A tap on the front of a row. */
    public void a(int position) {
    }

    /** A row was opened (its front slid aside). */
    public void a(int position, boolean toRight) {
    }

    /** An open row was closed. */
    public void b(int position, boolean fromRight) {
    }
}
