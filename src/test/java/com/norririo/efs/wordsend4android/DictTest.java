/*
 * Robolectric tests of MainDictActivity: reaching it from the dictionary tab's network row, or
 * opening it on a local entry, then adding the shown word to a user list from its options menu.
 * setUp clears the static dictionary fields and app data, keeps every AsyncTask runnable in
 * fetches instead of running it, and adds a second user list so the menu has two targets. The
 * network test inspects the queued task by reflection and then gives the activity page HTML
 * through onTaskCompleted, as a finished download would. addTwiceFromMenu checks the menu titles,
 * the stored row and the refusal of a repeat.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J13: the dictionary screen, network page and local entry, adding its word to a list. */
@RunWith(RobolectricTestRunner.class)
public class DictTest {
    /**
     * Runnables handed to AsyncTask's executor; none is run, so each test decides what a download
     * returns.
     */
    private final List<Runnable> fetches = new ArrayList<>();
    private MainTabsActivity tabs;

    @Before
    public void setUp() {
        TestApp.reset();
        // mType and mWord are static, so values left by another test would change which entry the
        // screen opens.
        MainDictActivity.mType = 0;
        MainDictActivity.mWord = null;
        ShadowPausedAsyncTask.overrideExecutor(fetches::add); // fetches are held: the tests play the servers
        tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        idle();
        // Drops the main screen's own startup downloads so that fetches.size() counts only the
        // dictionary screen's.
        fetches.clear();
        try (SQLiteDatabase db = tabs.openOrCreateDatabase("options.db", 0, null)) {
            // Added after the default list, so menu item 1 targets 生词库2.
            db.execSQL("insert into users (user) values (?)", new Object[]{"生词库2"});
        }
    }

    @Test
    public void networkPageGivesWordToAdd() {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(3).select();
        idle();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof DictFragment) {
                ((SearchView) f.getView().findViewById(R.id.searchView)).setQuery("abou", false);
                idle();
                ((ListView) f.getView().findViewById(R.id.listView)).performItemClick(null, 0, 0);
            }
        }
        // Row 0 of a non-empty search is the network dictionary row; its click records an intent
        // for MainDictActivity, built here.
        MainDictActivity dict = Robolectric.buildActivity(MainDictActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        String url = "https://cn.bing.com/dict/search?q=abou";
        assertEquals("网络词典", dict.getTitle().toString());
        assertEquals(url, shadowOf((WebView) dict.findViewById(R.id.webView)).getLastLoadedUrl());
        // Exactly one download was queued, for the same address the WebView loaded.
        assertEquals(1, fetches.size());
        // The queued runnable's this$0 field is its enclosing task, whose listener and worker
        // params show the result goes to this activity with type "html" and the page address.
        Object task = ReflectionHelpers.getField(fetches.get(0), "this$0");
        assertSame(dict, ReflectionHelpers.getField(task, "listener"));
        assertArrayEquals(new Object[]{"html", url}, ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams"));

        // the page as the fetch hands it over
        dict.onTaskCompleted("<html><head></head><body><h1><strong>about</strong></h1>"
                + "<span class=\"def b_regtxt\"><span>关于；大约 [网络] 附近 [网络]</span></span></body></html>", "html");
        // The stored meaning is the definition span with the bracketed labels removed and the two
        // parts joined by a comma.
        addTwiceFromMenu(dict, "about", "关于；大约,附近"); // the bracketed labels dropped
    }

    @Test
    public void localEntryShowsAndAdds() {
        // Prepares dict.db under DATABASE_PATH before the screen reads it.
        WordsTool.ProcessDataBase(tabs, MainTabsActivity.DATABASE_PATH, "dict.db"); // as its opener does
        MainDictActivity.mWord = "abou";
        // With mWord set and no intent the screen looks the word up locally; the partial "abou"
        // gives the entry for about.
        MainDictActivity dict = Robolectric.buildActivity(MainDictActivity.class).setup().get();
        assertEquals("简明英汉词典", dict.getTitle().toString());
        assertTrue(shadowOf((WebView) dict.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("<b>about</b>"));
        // Here the stored meaning joins the entry's senses with commas.
        addTwiceFromMenu(dict, "about", "关于；大约,大约；到处");
    }

    private void addTwiceFromMenu(MainDictActivity dict, String word, String meaning) {
        Menu menu = new RoboMenu(dict);
        dict.onCreateOptionsMenu(menu);
        // One menu item per user list, in insertion order, each titled with the list name.
        assertEquals("加入 [生词库1]", menu.getItem(0).getTitle().toString());
        assertEquals("加入 [生词库2]", menu.getItem(1).getTitle().toString());
        dict.onOptionsItemSelected(menu.getItem(1));
        // The word is stored in userwords.db under the chosen list with the parsed meaning as its
        // chinese column.
        assertEquals("单词已加入[生词库2]", ShadowToast.getTextOfLatestToast());
        try (SQLiteDatabase db = dict.openOrCreateDatabase("userwords.db", 0, null);
             Cursor c = db.rawQuery("select chinese from wordslist where user=? and word=?", new String[]{"生词库2", word})) {
            assertTrue(c.moveToFirst());
            assertEquals(meaning, c.getString(0));
        }
        // A second pick of the same list is refused with the already-exists toast.
        dict.onOptionsItemSelected(menu.getItem(1));
        assertEquals("单词已存在[生词库2]", ShadowToast.getTextOfLatestToast());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
