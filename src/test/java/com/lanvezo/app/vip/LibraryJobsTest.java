/*
 * Exercises app services directly, without screens. It covers the HttpUtils calls, their numeric
 * result codes, and the response cache that ResponseParseThread writes to favstore.db. It also
 * covers EguanTracker's play record kept in shared preferences. The tracker test resets the
 * tracker's static fields by reflection first, so state left by other tests can't leak in.
 */
package com.lanvezo.app.vip;

import static com.lanvezo.testing.Network.network;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvezo.app.bean.BestvHttpResponse;
import com.lanvezo.app.eguan.EguanTracker;
import com.lanvezo.app.http.HttpUtils;
import com.lanvezo.app.http.RequestParams;
import com.lanvezo.app.http.ResponseParseThread;
import com.lanvezo.app.user.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends VipTestBase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The answer cached under the URL, or null. */
    private String cached(String url) throws InterruptedException {
        // The database is opened read-only on each call, so it sees whatever the parse thread
        // committed; rows are keyed by url.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("favstore.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT json FROM response WHERE url = ?", new String[] {url})) {
            // Column 0 is json; no row means nothing was cached.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static void parse(String url, BestvHttpResponse r) throws InterruptedException {
        ResponseParseThread t = new ResponseParseThread(url, r);
        // join() waits for the thread, so any cache write is finished before cached() reads.
        t.start();
        t.join();
    }

    @Test
    public void apacheCallsAnswerBodiesAndCacheSuccessfulOnes() throws Exception {
        login(false);
        String packages = "https://api.example/vip/packages?token=" + UserSession.getToken() + "&userId=" + UserSession.getUserId();
        BestvHttpResponse ok = HttpUtils.sendGet(ctx, packages);
        // Code 0 means the request got a body back.
        assertEquals(0, ok.getHttpCode());
        assertTrue(ok.getHttpResponseResult().contains("\"product_id\":\"vip_month\""));
        parse(packages, ok);
        // A successful answer is cached verbatim under its URL.
        assertEquals(ok.getHttpResponseResult(), cached(packages));

        RequestParams form = new RequestParams(1);
        form.put("token", UserSession.getToken());
        form.put("userId", UserSession.getUserId());
        form.put("code", "NOSUCHCODE");
        String exchange = "https://api.example/vip/exchange/code";
        BestvHttpResponse refused = HttpUtils.sendPostForm(ctx, exchange, form.toPairs());
        assertEquals(0, refused.getHttpCode());
        assertTrue(refused.getHttpResponseResult().startsWith("{\"code\":3020"));
        parse(exchange, refused);
        // An answer carrying an error code such as 3020 is not cached.
        assertNull(cached(exchange));
        // a JSON text goes as the body itself, not as form fields
        BestvHttpResponse json = HttpUtils.sendPostJson(ctx, exchange, form.toJson());
        // The same fields sent as JSON get code 1007 instead of 3020.
        assertTrue(json.getHttpResponseResult().startsWith("{\"code\":1007"));

        // Result codes seen here: 2 for a missing page, 3 for a null context or an unreachable
        // server, -1 for a finishing activity, 1 with no network.
        assertEquals(2, HttpUtils.sendGet(ctx, "https://api.example/template/none.html").getHttpCode());
        assertEquals(3, HttpUtils.sendGet(null, packages).getHttpCode());
        serverUnreachable();
        assertEquals(3, HttpUtils.sendPostForm(ctx, exchange).getHttpCode());
        Activity closing = Robolectric.buildActivity(Activity.class).setup().get();
        closing.finish();
        assertEquals(-1, HttpUtils.sendGet(closing, packages).getHttpCode());
        network(-1);
        assertEquals(1, HttpUtils.sendGet(ctx, packages).getHttpCode());
    }

    @Test
    public void playStatisticsKeepOneRecordPerStateChange() throws InterruptedException {
        // With initialized false and prefs null, startSession must fail before init, as the next
        // step checks.
        ReflectionHelpers.setStaticField(EguanTracker.class, "initialized", false);
        ReflectionHelpers.setStaticField(EguanTracker.class, "prefs", null);
        ReflectionHelpers.setStaticField(EguanTracker.class, "state", 0);
        try {
            EguanTracker.startSession();
            fail("a session before init");
        } catch (NullPointerException expected) {
            // init is a precondition
        }
        EguanTracker.init(ctx, "key", "channel");
        SharedPreferences prefs = ctx.getSharedPreferences("com.lanvezo.player.eguantracker", Context.MODE_PRIVATE);
        Supplier<String> record = () -> prefs.getString("EguanEventsInfo", null);
        prefs.edit().putString("EguanEventsInfo", "old,1,2,3,4").commit();
        // Starting a session drops a stale record left in the preferences.
        EguanTracker.startSession();
        assertNull(record.get());

        // Without a content id, onVideoStart writes no record.
        EguanTracker.onVideoStart(5);
        assertNull("no content yet", record.get());
        EguanTracker.setContentId("节目1");
        EguanTracker.onVideoStart(1000);
        // The record has five comma-separated fields; field 1 is the value passed to onVideoStart,
        // and fields 2 and 3 start at 0.
        assertEquals("6IqC55uuMQ==,1000,0,0,0", record.get());
        // After 50 ms, onProgress must raise field 2 to at least 50.
        Thread.sleep(50);
        EguanTracker.onProgress();
        assertTrue(Integer.parseInt(record.get().split(",")[2]) >= 50);
        EguanTracker.onStall();
        EguanTracker.onResume();
        // After one stall and one resume, the test expects field 3 to read "2".
        assertEquals("2", record.get().split(",")[3]);
        EguanTracker.onVideoEnd();
        // The end of the video removes the record, and a stall afterwards writes nothing.
        assertNull(record.get());
        EguanTracker.onStall();
        assertNull(record.get());
    }
}
