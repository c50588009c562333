package com.norririo.efs.wordsend4android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;

/** Shared test steps: a clean start of the app, and a look into its databases. */
final class TestApp {

    private TestApp() {
    }

    /** Statics outlive a test in Robolectric's sandbox: put them back as a fresh process has them. */
    static void reset() {
        MainTabsActivity.bookName = "大学英语四级精选";
        MainTabsActivity.dbName = "cet4_part.db";
        MainTabsActivity.nNeedRefresh = 0;
        StartFragment.bookName = "大学英语四级精选";
        StartFragment.dbName = "cet4_part.db";
        MainLearnActivity.strStatus = "";
        MainLearnActivity.dictWord = "";
        MainQuizActivity.strStatus = "";
        MainWordsActivity.strStatus = "";
        MainBooksActivity.strStatus = "";
        MainStartActivity.strStatus = "";
        MainBuyActivity.buyInfo = "";
        MainWordsActivity.bookName = "";
        MainDictActivity.mType = 0;
    }

    static MainTabsActivity start() {
        MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The first column of the first row, or null. */
    static String query(Activity a, String db, String sql, String... args) {
        SQLiteDatabase d = a.openOrCreateDatabase(db, 0, null);
        try (Cursor c = d.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            d.close();
        }
    }

    static void exec(Activity a, String db, String sql, Object... args) {
        SQLiteDatabase d = a.openOrCreateDatabase(db, 0, null);
        d.execSQL(sql, args);
        d.close();
    }
}
