/*
 * Drives the app's web screens under Robolectric. Each test starts a screen with string extras and
 * reads the URL and headers its WebView last loaded. It imitates a tap on a page link by handing
 * the link straight to the screen's WebViewClient, and the page start and error callbacks are
 * called the same way. A consumed link may start another screen, show a dialog or toast, or load
 * in place, and the tests check which of these happened. In the expected URLs the app's hosts are
 * replaced by the stub server's base URL, while path and query are kept.
 */
package com.lanvezo.app.vip;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvezo.app.MainApplication;
import com.lanvezo.app.R;
import com.lanvezo.app.activity.ContactActivity;
import com.lanvezo.app.activity.FilmDetailActivity;
import com.lanvezo.app.activity.HuodongActivity;
import com.lanvezo.app.activity.LoginActivity;
import com.lanvezo.app.activity.WebPageActivity;
import com.lanvezo.app.activity.WebViewActivity;
import com.lanvezo.app.panorama.VrPlayerActivity;
import com.lanvezo.app.user.UserSession;
import com.lanvezo.app.util.SharedData;
import com.lanvezo.player.PlayerActivity;
import com.lanvezo.testing.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends VipTestBase {

    /**
     * Extras come as key, value pairs, so their count must be even: intent(X, "url", "a", "flag",
     * "b") puts url=a and flag=b, and an odd count fails on the missing value.
     */
    private static Intent intent(Class<?> type, String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    private static <A extends Activity> A start(Class<A> type, String... extras) {
        // setup() takes the screen through create, start, post-create, resume and visible, so
        // everything the screen does while starting has run when this returns.
        return Robolectric.buildActivity(type, intent(type, extras)).setup().get();
    }

    /** The screen's WebView (two screens add it to their swipe layout in code). */
    private static WebView web(Activity a) {
        View v = a.findViewById(R.id.web_view);
        ViewGroup swipe = a.findViewById(R.id.swipe_container);
        // Precondition: the screen has either a view with the web_view id or a WebView among
        // swipe_container's children; the loop stops at the first child that is one.
        for (int i = 0; v == null; i++) {
            v = swipe.getChildAt(i) instanceof WebView ? swipe.getChildAt(i) : null;
        }
        return (WebView) v;
    }

    private static String loaded(Activity a) {
        // The shadow records loads instead of fetching them, so this is the URL exactly as the
        // screen passed it to the WebView.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    private static boolean follow(Activity a, String link) {
        // Calls the client directly, as the WebView would for a link tapped in the page; true
        // means the screen handled the link itself instead of letting the WebView load it.
        return client(a).shouldOverrideUrlLoading(web(a), link);
    }

    private static Intent followTo(Activity a, String link, Class<?> screen) {
        // Fails unless the link was consumed, then checks that the started screen is the expected
        // one and returns its intent so the extras can be read.
        assertTrue(follow(a, link));
        return nextIs(a, screen);
    }

    private static String left(Activity a) {
        // The screens put either a back label or the page title on this button, as the assertions
        // below show.
        return text(a.findViewById(R.id.btn_left));
    }

    /** Taps a button of the latest MessageDialog. */
    private static void dialogButton(int id) {
        // Precondition: the dialog the link opened is the latest one and is still showing; the ids
        // are that dialog's own buttons.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
    }

    @Test
    public void browserLoadsPageAndFollowsAppLinks() {
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-xxxhdpi");
        WebViewActivity b = start(WebViewActivity.class, "url", "https://api.video-app.example/video/category_go?cid=3&token=t");
        // cid and token pass through unchanged; only the scheme and host are swapped for the stub
        // server's.
        assertEquals(server.baseUrl() + "/video/category_go?cid=3&token=t", loaded(b));
        assertEquals("android", shadowOf(web(b)).getLastAdditionalHttpHeaders().get("app"));
        assertEquals("返回", left(b));

        // a film for a non-member asks first (mobile data): the second button leads to login, the first to the film
        assertTrue(follow(b, "videodetail::42::片::img::1"));
        dialogButton(R.id.msg_dialog_negative);
        nextIs(b, LoginActivity.class);
        assertTrue(follow(b, "videodetail::42::片::img::1"));
        dialogButton(R.id.msg_dialog_positive);
        // The vid extra is the field right after videodetail.
        assertEquals("42", next(b).getStringExtra("vid"));
        // As a member, the film opens without the dialog. This link is percent-encoded, so the
        // screen decodes it before splitting on ::, and attr comes from the fifth field, 1.
        MainApplication.isVip = true;
        assertEquals("1", followTo(b, "videodetail%3A%3A43%3A%3Aa%3A%3Ai%3A%3A1", FilmDetailActivity.class).getStringExtra("attr"));

        SharedData.getInstance().setNotifyEnabled(false);
        // With this setting off, the play link goes to the player without asking; the player's URL
        // is looked up first, hence the wait.
        assertTrue(follow(b, "playvideo::item9::片名::img::2"));
        Wait.until("player", () -> shadowOf(b).peekNextStartedActivity() != null);
        Intent play = nextIs(b, PlayerActivity.class);
        // The expected file name joins the item field item9 and the last field 2.
        assertEquals("http://img.example/files/play_item9_2.mp4", play.getStringExtra("url"));
        // A live link needs no lookup: index.m3u8 becomes live.m3u8, and _cp=1 plus _fk with the
        // sixth field k7 are appended to the existing query.
        assertEquals("http://tv.example/live.m3u8?id=1&_cp=1&_fk=k7",
                followTo(b, "playlive::http://tv.example/index.m3u8?id=1::台::img::1::k7", PlayerActivity.class).getStringExtra("url"));
        assertEquals("55", followTo(b, "vrdetail::55", VrPlayerActivity.class).getStringExtra("vid"));

        // short or undecodable links and unknown actions are swallowed
        assertTrue(follow(b, "playvideo::1"));
        assertTrue(follow(b, "videodetail%zz::1"));
        // None of the swallowed links started a screen.
        assertNull(next(b));

        // onPageStarted shows a loading dialog; an error, here -2
        // (WebViewClient.ERROR_HOST_LOOKUP), must dismiss it again.
        client(b).onPageStarted(web(b), "x", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        client(b).onReceivedError(web(b), -2, "offline", "x");
        assertFalse(loading.isShowing());
    }

    @Test
    public void browserCategoryDropDownAndBackToContacts() {
        login(false);
        // naviurl and naviname give the screen a category header instead of a plain URL, and the
        // header shows the name.
        WebViewActivity b = start(WebViewActivity.class, "naviurl", "https://api.video-app.example/video/category_go?cid=1", "naviname", "电影");
        TextView category = b.findViewById(R.id.textview_category_name);
        assertEquals("电影", text(category));
        b.findViewById(R.id.relativelayout_category).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView cells = pop.getContentView().findViewById(R.id.listview1);
        // The category list arrives from the server, so the popup's adapter is polled until all
        // three entries are there.
        Wait.until("categories", () -> cells.getAdapter().getCount() == 3);
        // Picking the second entry renames the header, closes the popup and loads that category's
        // page with the signed-in user's token appended.
        cells.getAdapter().getView(1, null, cells).findViewById(R.id.navi_cell2).performClick();
        assertFalse(pop.isShowing());
        assertEquals("纪录片", text(category));
        assertEquals(server.baseUrl() + "/video/category_go?cid=4&token=" + UserSession.getToken(), loaded(b));

        b.findViewById(R.id.relativelayout_category).performClick();
        ListView vote = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview1);
        Wait.until("categories", () -> vote.getAdapter().getCount() == 3);
        // The third entry points at a vote page rather than a category, and that page loads
        // without a token.
        vote.getAdapter().getView(2, null, vote).findViewById(R.id.navi_cell2).performClick();
        assertEquals(server.baseUrl() + "/html/show-party/?vote_key=tv_vote", loaded(b));

        // flag is an int extra, which the string-only helper can't add; with it set to 1, back
        // starts ContactActivity and finishes this screen.
        b = Robolectric.buildActivity(WebViewActivity.class, intent(WebViewActivity.class, "url", "x").putExtra("flag", 1)).setup().get();
        back(b);
        nextIs(b, ContactActivity.class);
        assertTrue(b.isFinishing());
    }

    @Test
    public void pageViewerLoadsAndOpensVoteDetails() {
        WebPageActivity p = start(WebPageActivity.class, "EXTRA_TITLE", "会员兑换规则", "EXTRA_URL", "https://video-api.example/template/code_rules.html");
        // EXTRA_TITLE goes to the left button, and the page is cached by default.
        assertEquals(server.baseUrl() + "/template/code_rules.html", loaded(p));
        assertEquals("会员兑换规则", left(p));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web(p).getSettings().getCacheMode());

        // A vote link with five fields is rejected with one toast and a link that can't be
        // percent-decoded with another; a sixth field opens the film, with vote_url taken from the
        // fifth.
        assertTrue(follow(p, "votedetail::7::节目::img::v.html"));
        assertEquals("网页参数错误", toast());
        assertTrue(follow(p, "votedetail%zz"));
        assertEquals("网页参数异常", toast());
        MainApplication.isVip = true;
        Intent film = followTo(p, "votedetail::7::节目::img::v.html::2", FilmDetailActivity.class);
        assertEquals("v.html", film.getStringExtra("vote_url"));

        // This screen shows a page load with the swipe layout's refresh indicator instead of a
        // dialog; an error stops it and shows a toast.
        SwipeRefreshLayout swipe = p.findViewById(R.id.swipe_container);
        client(p).onPageStarted(web(p), "x", null);
        assertTrue(swipe.isRefreshing());
        client(p).onReceivedError(web(p), -2, "offline", "x");
        assertFalse(swipe.isRefreshing());
        assertEquals("打开网页失败", toast());

        // The broadcast is delivered through the main looper, so the wait runs the looper until
        // the screen finishes.
        p.sendBroadcast(new Intent("PushWebPageBroadcastAction"));
        // Pinned to the screen that got the broadcast, since p is reassigned below.
        WebPageActivity pushed = p;
        Wait.until("closed by push", pushed::isFinishing);

        // Boolean extras the helper can't add: no cache switches the WebView to LOAD_NO_CACHE, and
        // need-back shows the back label and makes back finish the screen.
        p = Robolectric.buildActivity(WebPageActivity.class, intent(WebPageActivity.class, "EXTRA_URL", "x")
                .putExtra("EXTRA_NEED_CACHE", false).putExtra("EXTRA_NEED_BACK", true)).setup().get();
        assertEquals("返回", left(p));
        assertEquals(WebSettings.LOAD_NO_CACHE, web(p).getSettings().getCacheMode());
        back(p);
        assertTrue(p.isFinishing());
    }

    @Test
    public void activitiesPageLoadsWithTokenAndOpensDetails() {
        start(HuodongActivity.class);
        // Before login and without a stored ACTIVITY_URL there is no page to load, only a toast.
        assertEquals("暂时没有活动", toast());

        login(false);
        String token = UserSession.getToken();
        // The page address comes from shared data; the screen appends channelID and the token, and
        // the host becomes the stub server's.
        SharedData.getInstance().put("ACTIVITY_URL", "https://api.videoapp.example/html/activity");
        ActivityController<HuodongActivity> c = Robolectric.buildActivity(HuodongActivity.class).setup();
        HuodongActivity h = c.get();
        assertEquals("活动", left(h));
        String page = server.baseUrl() + "/html/activity?channelID=YOUR_CHANNEL_ID&token=" + token;
        assertEquals(page, loaded(h));
        assertEquals("android", shadowOf(web(h)).getLastAdditionalHttpHeaders().get("app"));

        // Decoded, the link is actdetail, a title and a URL. The detail URL keeps its own host and
        // gets the same parameters, joined with & because it already has a query.
        Intent detail = followTo(h, "actdetail%3A%3A人气节目投票%3A%3Ahttps%3A%2F%2Fapi.videoapp.example%2Fhtml%2Fshow-party%2F%3Fvote_key%3Dtv_vote", WebPageActivity.class);
        assertEquals("人气节目投票", detail.getStringExtra("EXTRA_TITLE"));
        assertEquals("https://api.videoapp.example/html/show-party/?vote_key=tv_vote&channelID=YOUR_CHANNEL_ID&token=" + token, detail.getStringExtra("EXTRA_URL"));
        // Detail pages open without cache and with a back button.
        assertFalse(detail.getBooleanExtra("EXTRA_NEED_CACHE", true) || !detail.getBooleanExtra("EXTRA_NEED_BACK", false));
        // A URL on another host gets no token.
        assertFalse(followTo(h, "actdetail::t::https://other.example/a", WebPageActivity.class).getStringExtra("EXTRA_URL").contains("token"));
        // A title without a URL starts nothing.
        assertTrue(follow(h, "actdetail::标题"));
        assertNull(next(h));
        assertTrue(follow(h, "actdetail%zz"));
        assertEquals("网页参数异常", toast());

        // Which toast an error gives depends on the network: with one, the no-activities message;
        // with none (network(-1)), the initerror string.
        client(h).onReceivedError(web(h), -2, "offline", "x");
        assertEquals("暂时没有活动", toast());
        network(-1);
        client(h).onReceivedError(web(h), -2, "offline", "x");
        assertEquals(h.getString(R.string.initerror), toast());

        // an http link loads in place with the app's headers; the page loads again whenever the user comes back
        assertTrue(follow(h, "https://api.videoapp.example/html/other"));
        assertEquals("https://api.videoapp.example/html/other", loaded(h));
        // A full pause-to-resume cycle; the reload replaces the page that was loaded in place.
        c.pause().stop().restart().start().resume();
        assertEquals(page, loaded(h));
    }
}
