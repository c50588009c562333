/*
 * Robolectric tests of the buy screen's ways of unlocking a locked book, checked through keys in
 * options.db. setUp makes the AsyncTask executor drop every task, so background downloads never
 * run and no server is needed. openBooks goes from the Books tab to the third category, tapBook
 * taps the third book there and builds MainBuyActivity from the recorded intent, and weChatAnswers
 * builds WXEntryActivity with an error code extra to play the reply to a share. Results are read
 * from the latest AlertDialog and from option(), which turns a missing key into an empty string.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListView;

import com.norririo.efs.wordsend4android.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/** J11: the buy screen's share (answered by WeChat), remark and rating paths. */
@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    private MainTabsActivity tabs;

    @Before
    public void setUp() {
        TestApp.reset();
        // Each submitted task is dropped, so no onPostExecute listener ever fires in these tests
        // and options.db keeps only what the tests write.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the options server is outside: never fetched
        tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        // Lets the main screen's posted startup work finish before a test touches it.
        idle();
    }

    @Test
    public void shareAnsweredByWeChatUnlocksBook() {
        ActivityController<MainBooksActivity> books = openBooks();
        MainBuyActivity buy = tapBook(books);
        buy.findViewById(R.id.shareButton).performClick();
        idle();
        // the request went to WeChat (the stand-in): no answer yet, nothing unlocked
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With no reply yet the book key is absent, which option() reports as "".
        assertEquals("", option("book_高中英语第三册"));

        // A failing error code shows the retry message and leaves the book locked; only ERR_OK
        // below stores the book's database file under its key.
        weChatAnswers(BaseResp.ErrCode.ERR_COMM);
        assertEquals("分享失败，请重新分享！", dialogMessage());
        assertEquals("", option("book_高中英语第三册"));

        weChatAnswers(BaseResp.ErrCode.ERR_OK);
        assertEquals("分享成功，请返回查看词库！", dialogMessage());
        assertEquals("gz3.db", option("book_高中英语第三册"));

        // Back out of the buy screen, then resume the paused books screen so the same row is
        // tapped again on a live screen.
        buy.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        books.resume();
        list(books.get()).performItemClick(null, 2, 2);
        // Once unlocked, the tap starts no buy screen; it selects the book, both in options.db and
        // in MainTabsActivity's static dbName.
        assertNull(shadowOf(books.get()).getNextStartedActivity());
        assertEquals("gz3.db", option("curbook"));
        assertEquals("gz3.db", MainTabsActivity.dbName);
    }

    @Test
    public void remarkUrlUnlocksBook() {
        // With buy_url set to "remark" the share button unlocks the book at once and shows a
        // success dialog with the asserted title, with no WeChat reply involved.
        WordsTool.SaveToOptionsDB(tabs, "buy_url", "remark");
        tapBook(openBooks()).findViewById(R.id.shareButton).performClick();
        idle();
        assertEquals("词库获取成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("gz3.db", option("book_高中英语第三册"));
    }

    @Test
    public void wordLimitAsksForRatingAndUnlocksFromTomorrow() {
        // A limit of 2 against a list of 3 words: canAddtoDB refuses and also starts the buy
        // screen from the main activity, which the next statement picks up.
        WordsTool.SaveToOptionsDB(tabs, "wordslimit", "2"); // 生词库1 holds 3 words
        assertFalse(WordsTool.canAddtoDB(tabs, ""));
        MainBuyActivity buy = Robolectric.buildActivity(MainBuyActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        Button button = buy.findViewById(R.id.shareButton);
        // In the limit case the button offers a rating instead of a share.
        assertEquals("前往评价", button.getText().toString());
        button.performClick();
        idle();
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The click records today as yyyyMMdd under buy_date.
        assertEquals(today, option("buy_date"));

        // the gate counts a day strictly before today only
        assertEquals("词数：579", ((Map<?, ?>) list(openBooks().get()).getAdapter().getItem(2)).get("info"));
        // With buy_date equal to today the gate still refuses; moving it back by 86400000 ms, one
        // day, makes canAddtoDB accept.
        assertFalse(WordsTool.canAddtoDB(tabs, ""));
        TestApp.exec(tabs, "options.db", "update options set keyvalue=? where keyname='buy_date'",
                new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L)));
        assertTrue(WordsTool.canAddtoDB(tabs, ""));
    }

    /** Books tab -> 高中英语. */
    private ActivityController<MainBooksActivity> openBooks() {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(2).select();
        idle();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookFragment) {
                ((ListView) f.getView().findViewById(R.id.listView)).performItemClick(null, 2, 2);
            }
        }
        // Tapping category row 2 is expected to record a start of MainBooksActivity; setup() takes
        // it through create, start and resume.
        return Robolectric.buildActivity(MainBooksActivity.class, shadowOf(tabs).getNextStartedActivity()).setup();
    }

    /** 高中英语第三册, locked. */
    private MainBuyActivity tapBook(ActivityController<MainBooksActivity> books) {
        list(books.get()).performItemClick(null, 2, 2);
        Intent buy = shadowOf(books.get()).getNextStartedActivity();
        // Pausing the books screen before the buy screen opens lets the share test later resume()
        // it as if returning.
        books.pause();
        return Robolectric.buildActivity(MainBuyActivity.class, buy).setup().get();
    }

    /** WeChat's part: its answer reaches the app's WXEntryActivity. */
    private void weChatAnswers(int errCode) {
        // The reply travels only in this intent extra; every dialog asserted after a call depends
        // on WXEntryActivity reading it under this key.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(tabs, WXEntryActivity.class)
                .putExtra("_wxapi_baseresp_errcode", errCode)).setup();
        idle();
    }

    private static ListView list(MainBooksActivity books) {
        return books.findViewById(R.id.listView);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private String option(String key) {
        String value = TestApp.query(tabs, "options.db", "select keyvalue from options where keyname=?", key);
        // A null result, meaning no row for the key, becomes "" so asserts can compare with a
        // plain string.
        return value == null ? "" : value;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
