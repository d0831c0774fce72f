/*
 * Tests of the category screen against the stub server. loaded opens the screen and waits until
 * the last category's name shows, names reads the grid back row by row, and tap clicks a cell and
 * formats the intent it started. The second test edits the server's category list in place and
 * restores it in a finally block, so later tests see the seeded list.
 */
package com.lanvezo.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.NaviActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Categories: two a row, each opening its page in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends HomeTestBase {

    private static NaviActivity loaded() {
        NaviActivity navi = start(NaviActivity.class);
        // That name is the last one in the grid, so once it shows, the whole list has been bound.
        until("the categories", () -> !withText(navi, "人气投票").isEmpty());
        return navi;
    }

    private static String names(Activity navi) {
        StringBuilder sb = new StringBuilder();
        for (View v : withText(navi, null)) {
            if (v.getId() == R.id.cell_navi_name1 || v.getId() == R.id.cell_navi_name2) {
                // A left cell's name is followed by '+', a right one's by a space, so a row reads
                // as left+right; e.g. rows a|b and c|d give "a+b c+d " before the trim.
                sb.append(((android.widget.TextView) v).getText()).append(v.getId() == R.id.cell_navi_name1 ? "+" : " ");
            }
        }
        return sb.toString().trim();
    }

    /** Taps the cell of the category; the page it opens as "url | title", or null. */
    private static String tap(Activity navi, String name) {
        ((View) withText(navi, name).get(0).getParent()).performClick();
        Intent i = next(navi);
        // next consumes the intent, so each tap sees only the screen it started itself.
        return i == null ? null : target(i) + " " + i.getStringExtra("naviurl") + " | " + i.getStringExtra("naviname");
    }

    @Test
    public void categoriesShowTwoARowAndOpenTheirPages() {
        NaviActivity navi = loaded();
        assertEquals("the news category is left out", "电影+电视剧 综艺+纪录片 动漫+人气投票", names(navi));
        assertEquals(".activity.WebViewActivity https://videoapi.example/video/category_go?cid=2&token= | 电视剧", tap(navi, "电视剧"));
        assertEquals(".activity.WebViewActivity https://api.videoapp.example/html/show-party/?vote_key=tv_vote | 人气投票",
                tap(navi, "人气投票"));
    }

    @Test
    public void aCategoryWithoutANumberIsIgnoredAndAnEmptyListKeepsTheShownOne() {
        ArrayNode categories = server.home.categories;
        ArrayNode saved = categories.deepCopy();
        try {
            ((ObjectNode) categories.get(0)).put("nickname", "电影");
            NaviActivity navi = loaded();
            // The server now answers with an empty list; the refresh must leave the shown grid as
            // it was.
            categories.removeAll();
            pull(navi.findViewById(R.id.listview1));
            // The loading dialog shows that the pull did start a refresh.
            assertNotNull("refreshing", dialog());
            until("the refresh", () -> dialog() == null);
            assertEquals("电影+电视剧 综艺+纪录片 动漫+人气投票", names(navi));
            assertNull(tap(navi, "电影"));
        } finally {
            categories.removeAll();
            // Restores the seeded entries into the same array node the server holds.
            categories.addAll(saved);
        }
    }
}
