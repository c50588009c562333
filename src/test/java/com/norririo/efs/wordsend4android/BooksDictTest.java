/*
 * Robolectric tests that drive the main tab screen through its book list and its dictionary
 * search, reading results back from adapter rows and from options.db. Each test resets app state
 * and opens the main screen, then selects a tab with tab(), which idles the main looper so
 * fragment changes and click handlers have run before any assertion. chooseBook goes from a
 * category row to MainBooksActivity through the recorded start intent, then checks the stored
 * curbook and the Start tab's grid. dictionarySearch types into the tab's SearchView and reads
 * rows by position.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10 (choosing a book) and J12 (dictionary search), on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class BooksDictTest {

    @Before
    public void reset() {
        // Clears shared app state before each test so that options, tab choices and static fields
        // left by one test do not reach the next.
        TestApp.reset();
    }

    static View row(ListView list, int position) {
        // Builds the row fresh from the adapter with no recycled view, so the text read back is
        // the adapter's data for that position, whatever the ListView has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(ListView list, int position) {
        // The adapter-built row is the clicked view and the position doubles as id; the looper is
        // then idled so any activity start or finish posted by the listener is recorded before the
        // caller checks it.
        list.performItemClick(row(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tab titles in tab order: tab() compares each fragment's "type" argument with the entry at
     * the same index, so this order must match the TabLayout's.
     */
    static final String[] tabs = {"单词", "生词", "词库", "词典", "设置"};

    static <T extends View> T tab(MainTabsActivity a, int index, int id) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Several tab fragments can be attached at once, so the right one is found by its "type"
        // argument, not by list position; with no match the method returns null and the caller
        // fails on it.
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getString("type").equals(tabs[index])) return f.getView().findViewById(id);
        }
        return null;
    }

    @Test
    public void chooseBook() {
        MainTabsActivity a = TestApp.start();
        ListView categories = tab(a, 2, R.id.listView);
        click(categories, 3);
        // The click only records the start intent, so the test builds MainBooksActivity from that
        // intent itself.
        Intent i = shadowOf(a).getNextStartedActivity();
        MainBooksActivity books = Robolectric.buildActivity(MainBooksActivity.class, i).setup().get();
        assertEquals("大学英语", books.getTitle().toString());
        ListView list = books.findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getHeight() > 0);
        View open = row(list, 0), locked = row(list, 1);
        assertEquals("大学英语四级精选 词数：36 ", text(open, R.id.ItemTitle) + " " + text(open, R.id.ItemText));
        assertEquals("大学英语四级 词数：4615", text(locked, R.id.ItemTitle) + " " + text(locked, R.id.ItemText));
        // Row 1 is the locked book: its count line is gray, while row 0's is not.
        assertEquals(Color.GRAY, ((TextView) locked.findViewById(R.id.ItemText)).getCurrentTextColor());
        assertTrue(Color.GRAY != ((TextView) open.findViewById(R.id.ItemText)).getCurrentTextColor());

        // Setting the static bookName and building with no intent opens the books screen on that
        // category instead.
        MainBooksActivity.bookName = "小学英语";
        books = Robolectric.buildActivity(MainBooksActivity.class).setup().get();
        click((ListView) books.findViewById(R.id.listView), 0);
        // Picking an open book finishes the books screen and stores the book's database file in
        // options.db under curbook.
        assertTrue(books.isFinishing());
        assertEquals("newxx1.db", TestApp.query(a, "options.db", "select keyvalue from options where keyname='curbook'"));

        GridView grid = tab(a, 0, R.id.gridview);
        assertEquals("新版小学英语第一册", a.getTitle().toString());
        // StartTest.cells joins the grid's cells into one string; a freshly chosen book shows a
        // single level, not yet passed.
        assertEquals("第1关 未通过; ", StartTest.cells(grid));
    }

    @Test
    public void dictionarySearch() {
        MainTabsActivity a = TestApp.start();
        ListView list = tab(a, 3, R.id.listView);
        SearchView search = ((View) list.getParent()).findViewById(R.id.searchView);
        // With an empty query the list still holds 20 rows, the first with a blank title.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("", text(row(list, 0), R.id.ItemTitle));

        search.setQuery("ab", false);
        shadowOf(Looper.getMainLooper()).idle();
        // For a query, row 0 is the network dictionary row, rows 1 to 8 are local matches in
        // order, and row 9 is blank again.
        assertEquals("网络词典", text(row(list, 0), R.id.ItemTitle));
        assertEquals("abandon", text(row(list, 1), R.id.ItemTitle));
        assertEquals("absorb", text(row(list, 8), R.id.ItemTitle));
        assertEquals("", text(row(list, 9), R.id.ItemTitle));
        assertEquals("[əˈbændən] vt.放弃；抛弃，遗弃", text(row(list, 1), R.id.ItemText));

        // Clearing the query returns the list to its blank first row.
        search.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(row(list, 0), R.id.ItemTitle));
    }
}
