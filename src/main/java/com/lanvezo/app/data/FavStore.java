/*
 * Keeps the app's local data in one SQLite file with five tables, opened lazily through an
 * SQLiteOpenHelper that getInstance builds for the current application context. Every write uses
 * replace (INSERT OR REPLACE) on a primary key, so saving an existing film, programme, keyword or
 * URL overwrites its row instead of adding a duplicate. Favourites and history are ordered by an
 * updated millisecond stamp and keywords by their time, which is how saving again moves an entry
 * to the front. The minute-precision text is for display only. Cursors are always closed in
 * finally blocks, and results are copied into arrays or lists before they are returned.
 */
package com.lanvezo.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvezo.app.MainApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The local store: favourites, play history and positions, search keywords and kept answers. */
public class FavStore {

    /**
     * getList returns rows only when its type equals this value; any other type gets an empty
     * list.
     */
    private static final String KEYWORDS = "4";
    private static FavStore instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    private FavStore(Context context) {
        this.context = context;
        // SQLiteOpenHelper opens or creates favstore.db on the first getReadableDatabase or
        // getWritableDatabase call, not here, and that first call runs onCreate.
        this.helper = new SQLiteOpenHelper(context, "favstore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // replace matches on each table's primary key: the film id for favorite and
                // history, the vid for play_record, the keyword text, and the URL for response.
                db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY, name TEXT, image_url TEXT, time TEXT, updated INTEGER)");
                db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY, title TEXT, imgurl TEXT, datetime TEXT, updated INTEGER)");
                db.execSQL("CREATE TABLE play_record (vid TEXT PRIMARY KEY, num TEXT, position INTEGER)");
                db.execSQL("CREATE TABLE keyword (keyword TEXT PRIMARY KEY, time INTEGER)");
                db.execSQL("CREATE TABLE response (url TEXT PRIMARY KEY, json TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Rebuilds the store when the application context differs from the one it was built with. It
     * closes the old helper first so that its database handle is released. The method is
     * synchronized so two threads can't build two helpers at once.
     */
    public static synchronized FavStore getInstance() {
        Context context = MainApplication.getAppContext();
        if (instance == null || instance.context != context) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new FavStore(context);
        }
        return instance;
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat is shared between threads.
     * Sorting never uses this text.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /** All favourites, newest first. */
    public FavItem[] getFavorites() {
        return favorites(null, null);
    }

    /** The favourite entries of one film; empty when it is no favourite. */
    public FavItem[] getFavorites(int filmId) {
        return favorites("id = ?", new String[] {String.valueOf(filmId)});
    }

    /**
     * Shared reader for both getFavorites methods; a null where returns every row. Columns are
     * read by index, so the projection order must match the getInt and getString calls below.
     */
    private FavItem[] favorites(String where, String[] args) {
        List<FavItem> items = new ArrayList<FavItem>();
        Cursor c = helper.getReadableDatabase().query("favorite", new String[] {"id", "name", "image_url", "time"},
                where, args, null, null, "updated DESC");
        try {
            while (c.moveToNext()) {
                FavItem item = new FavItem();
                item.id = c.getInt(0);
                item.name = c.getString(1);
                item.imageUrl = c.getString(2);
                item.time = c.getString(3);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items.toArray(new FavItem[0]);
    }

    public void addFavorite(int filmId, String name, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put("id", filmId);
        values.put("name", name);
        values.put("image_url", imageUrl);
        values.put("time", now());
        values.put("updated", System.currentTimeMillis());
        // Keeps one row per film id. A second add overwrites the name, picture and time and
        // refreshes updated, which moves the film to the front.
        helper.getWritableDatabase().replace("favorite", null, values);
    }

    public void removeFavorite(int id) {
        helper.getWritableDatabase().delete("favorite", "id = ?", new String[] {String.valueOf(id)});
    }

    public void clearFavorites() {
        helper.getWritableDatabase().delete("favorite", null, null);
    }

    /** Adds the film to the history, or moves it to the front. */
    public void saveRecord(int filmId, String name, String imageUrl) {
        ContentValues values = new ContentValues();
        values.put("id", filmId);
        values.put("title", name);
        values.put("imgurl", imageUrl);
        values.put("datetime", now());
        values.put("updated", System.currentTimeMillis());
        helper.getWritableDatabase().replace("history", null, values);
    }

    /** Where the programme was left, or null. */
    public FavoriteRecord getRecord(String vid) {
        // Android can't bind a null query argument, so a null vid returns early.
        if (vid == null) {
            return null;
        }
        Cursor c = helper.getReadableDatabase().query("play_record", new String[] {"num", "position"}, "vid = ?",
                new String[] {vid}, null, null, null);
        try {
            // The vid is the primary key, so there is at most one row; position comes back as a
            // long.
            return c.moveToFirst() ? new FavoriteRecord(c.getString(0), c.getLong(1)) : null;
        } finally {
            c.close();
        }
    }

    public void savePosition(String vid, String num, long positionMs) {
        // A null vid saves nothing. Saving again with the same vid replaces the earlier num and
        // position.
        if (vid == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("vid", vid);
        values.put("num", num);
        values.put("position", positionMs);
        helper.getWritableDatabase().replace("play_record", null, values);
    }

    /** The history, newest first. */
    public FavItem[] getHistoryItems() {
        List<FavItem> items = new ArrayList<FavItem>();
        Cursor c = helper.getReadableDatabase().query("history", new String[] {"id", "title", "imgurl", "datetime"},
                null, null, null, null, "updated DESC");
        try {
            while (c.moveToNext()) {
                FavItem item = new FavItem();
                item.id = c.getInt(0);
                item.title = c.getString(1);
                item.imgurl = c.getString(2);
                item.datetime = c.getString(3);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items.toArray(new FavItem[0]);
    }

    public void deleteHistory(int id) {
        helper.getWritableDatabase().delete("history", "id = ?", new String[] {String.valueOf(id)});
    }

    public void clearHistory() {
        helper.getWritableDatabase().delete("history", null, null);
    }

    /** One entry per keyword, moved to the front. */
    public void saveSearchKeyword(String keyword, String timeMillis) {
        if (keyword == null) {
            return;
        }
        long time;
        try {
            // A null or non-numeric time falls back to now (for example "abc" gives the current
            // millis), so the keyword still moves to the front.
            time = Long.parseLong(timeMillis);
        } catch (Exception e) {
            time = System.currentTimeMillis();
        }
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("time", time);
        helper.getWritableDatabase().replace("keyword", null, values);
    }

    /** Type "4": the search keywords, newest first; other types are empty. */
    public ArrayList<String> getList(String type) {
        ArrayList<String> list = new ArrayList<String>();
        if (!KEYWORDS.equals(type)) {
            return list;
        }
        Cursor c = helper.getReadableDatabase().query("keyword", new String[] {"keyword"}, null, null, null, null,
                "time DESC");
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Removes a search keyword. */
    public void remove(String keyword) {
        if (keyword != null) {
            // The match is exact and case-sensitive on the stored text.
            helper.getWritableDatabase().delete("keyword", "keyword = ?", new String[] {keyword});
        }
    }

    /** Clears the search keywords. */
    public void clear() {
        helper.getWritableDatabase().delete("keyword", null, null);
    }

    /** Keeps an answer's text under its URL. */
    public void saveResponse(String url, String json) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("json", json);
        // One row per URL; a later save overwrites the earlier text.
        helper.getWritableDatabase().replace("response", null, values);
    }
}
