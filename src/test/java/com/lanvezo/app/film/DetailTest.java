/*
 * Base for film tests that open the detail screen and follow its player. Before each test the
 * pre-roll entry is removed from the stub server's ad table and the player's ad flag is cleared,
 * so playback goes straight to the film. open keeps the ActivityController in a field so
 * subclasses can drive the lifecycle later. The static helpers find the player, wait for playback,
 * tap episode cells and find dialog buttons.
 */
package com.lanvezo.app.film;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.view.VideoViewShell;
import com.lanvezo.testing.TestServer;
import com.lanvezo.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Opens FilmDetailActivity (without the pre-roll ad unless a test puts it back) and watches its player. */
public abstract class DetailTest extends FilmTest {
    /**
     * Copy of the ad table taken before the pre-roll entry is removed; restoreAds merges it back
     * so later tests see the full table.
     */
    protected ObjectNode ads;
    protected ActivityController<FilmDetailActivity> controller;

    @Before
    public void noPreRoll() {
        ads = server.films.ads.deepCopy();
        server.films.ads.remove("_AID_PLAYER_PRE");
        VideoViewShell.setShowingAd(false);
    }

    @After
    public void restoreAds() {
        server.films.ads.setAll(ads);
    }

    protected FilmDetailActivity open(Intent i) {
        controller = start(FilmDetailActivity.class, i);
        return controller.get();
    }

    protected FilmDetailActivity open(String vid) {
        return open(intent(FilmDetailActivity.class).putExtra("vid", vid).putExtra("image", "http://img.example/files/p" + vid + ".jpg"));
    }

    protected static VideoViewShell player(Activity a) {
        return a.findViewById(R.id.vlc);
    }

    /** Waits until the player plays with the view's text as given (the quality label, or the title bar). */
    protected static void playing(Activity a, int id, String text) {
        // Polls until both hold at the same moment: the player reports playing and the view shows
        // the text.
        Wait.running("playing " + text, () -> player(a).IsPlayerPlaying()
                && text.equals(text(a.findViewById(id))));
    }

    protected static void playing(Activity a) {
        playing(a, R.id.option_selected_txt, "标清");
    }

    protected static void episode(GridView grid, int i) {
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.film_detail_button).performClick();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The last button under the view: the SweetAlertDialog stand-in's confirm button. */
    protected static Button lastButton(View v) {
        // Depth-first walk that keeps the last Button met in child order, or null when there is
        // none.
        Button found = v instanceof Button ? (Button) v : null;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = lastButton(((ViewGroup) v).getChildAt(i));
                found = b != null ? b : found;
            }
        }
        return found;
    }

    /** Runs with the server unreachable. */
    protected static void offline(Runnable r) {
        TestServer.pointedAt("http://127.0.0.1:9", r);
    }
}
