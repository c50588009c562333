/*
 * Drives the tabs screen under Robolectric to open the level quiz and answers each question by
 * looking up the shown word's meaning in the book database. The tests then check the score dialog,
 * the stored scores, the pass state in the level grid and the words added to the user's list.
 * pressQuiz captures the intent that the Quiz button starts and builds the quiz from it. answer
 * taps the right or a wrong row. Each test first calls TestApp.reset, because statics carry over
 * between tests.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    @Before
    public void reset() {
        TestApp.reset();
    }

    private static String text(MainQuizActivity q, int id) {
        return ((TextView) q.findViewById(id)).getText().toString();
    }

    private static String sql1(MainQuizActivity q, String db, String strSQL, String... args) throws Exception {
        SQLiteDatabase d = q.openOrCreateDatabase(db, 0, null);
        Cursor c = d.rawQuery(strSQL, args);
        // Blob columns are decoded as GBK text and other columns are read as strings; the method
        // gives null when the query returns no row.
        String s = c.moveToFirst() ? (c.getType(0) == Cursor.FIELD_TYPE_BLOB ? new String(c.getBlob(0), "GBK") : c.getString(0)) : null;
        c.close();
        d.close();
        return s;
    }

    private static MainQuizActivity pressQuiz(MainTabsActivity a) {
        a.findViewById(R.id.QuizButton).performClick();
        // Runs the click's queued main-thread work, so the started intent is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainQuizActivity.class.getName(), i.getComponent().getClassName());
        // Builds the quiz from the captured intent, so it gets whatever extras the tabs screen put
        // on it.
        return Robolectric.buildActivity(MainQuizActivity.class, i).setup().get();
    }

    /** Taps the row holding (bRight) or not holding the shown word's meaning; returns the word. */
    private static String answer(MainQuizActivity q, boolean bRight) throws Exception {
        String word = text(q, R.id.QuizWord);
        String meaning = sql1(q, "cet4_part.db", "select chinese from wordslist where word=?", word);
        ListView list = q.findViewById(R.id.listView);
        assertEquals(4, list.getCount());
        // pos stops at the first row whose title equality matches bRight: with true it finds the
        // row holding the meaning, with false the first row that does not.
        int pos = 0;
        while (((Map) list.getItemAtPosition(pos)).get("title").equals(meaning) != bRight) pos++;
        list.performItemClick(null, pos, pos);
        // Lets the quiz's delayed steps of up to a second run, so the next question is on screen
        // before the following call.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return word;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void quizLevel1PassesAndGridMovesToLevel2() throws Exception {
        ActivityController<MainTabsActivity> c = Robolectric.buildActivity(MainTabsActivity.class).setup();
        MainTabsActivity a = c.get();
        ShadowLooper.idleMainLooper();
        MainQuizActivity q = pressQuiz(a);
        assertEquals("created", MainQuizActivity.strStatus);

        // one wrong answer (on a word not yet in the current list), 29 right: 96 points
        String wrong = null;
        // Level 1 of this book has 30 questions, and the info line counts them from 第1/30题 to
        // 第30/30题.
        for (int i = 0; i < 30; i++) {
            assertEquals("第" + (i + 1) + "/30题", text(q, R.id.QuizInfo));
            assertTrue(text(q, R.id.QuizPron).contains("ˈ"));
            // Only one answer is wrong, and only on a word that isWordInUserwordsDB reports as
            // absent (0), so the later check that the word is present (1) shows the wrong answer
            // added it.
            boolean bWrong = wrong == null && WordsTool.isWordInUserwordsDB(q, text(q, R.id.QuizWord)) == 0;
            String word = answer(q, !bWrong);
            if (bWrong) wrong = word;
        }
        assertEquals(1, WordsTool.isWordInUserwordsDB(q, wrong));
        // 96 equals 29 × 100 / 30 rounded down.
        assertTrue(dialogMessage(), dialogMessage().contains("96分，恭喜您通过第1关"));
        // The score row is keyed by user, book and bookpage; here the user column is empty and the
        // page is level 1.
        assertEquals("96", sql1(q, "options.db", "select score from scores where user='' and book='cet4_part.db' and bookpage=1"));

        // Back finishes the quiz and clears the static status that the quiz set to "created".
        q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(q.isFinishing());
        assertEquals("", MainQuizActivity.strStatus);

        // Pause and resume make the tabs screen reread level state; the null check shows the
        // resume starts no new screen.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        Map cell = (Map) ((GridView) a.findViewById(R.id.gridview)).getAdapter().getItem(0);
        assertEquals("第1关 已通过", cell.get("title") + " " + cell.get("info"));
        // the selection moved to level 2: Quiz now opens its 6 words
        MainQuizActivity q2 = pressQuiz(a);
        // After the pass, the tabs screen hands the quiz level 2 through the static nBookPage, and
        // that level has 6 words.
        assertEquals(2, MainQuizActivity.nBookPage);
        assertEquals("第1/6题", text(q2, R.id.QuizInfo));
    }

    @Test
    public void quizRefusedBeforePreviousLevelPassed() {
        MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((GridView) a.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
        a.findViewById(R.id.QuizButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("您目前无法进入此关进行测试，请先通过前面1关。", dialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failingScoreRecordsNoPassAndWrongWordsStopAtListLimit() throws Exception {
        MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MainQuizActivity q = pressQuiz(a);
        // All 30 answers are wrong, which gives a score of 0.
        for (int i = 0; i < 30; i++) answer(q, false);

        assertTrue(dialogMessage(), dialogMessage().contains("0分，60分及以上才能通过第1关"));
        assertEquals("0", sql1(q, "options.db", "select score from scores"));
        // A failing score still writes a scores row but adds nothing to userbook, and nNeedRefresh
        // stays 0, so the grid has no pass to show.
        assertEquals("0", sql1(q, "options.db", "select count(*) from userbook"));
        assertEquals(0, MainTabsActivity.nNeedRefresh);
        // canAddtoDB lets the list grow to 17 words (limit 16, strictly greater refuses), then
        // sends the user to the purchase screen
        assertEquals("17", sql1(q, "userwords.db", "select count(*) from wordslist where user='生词库1'"));
        // The purchase screen is started from the quiz itself, not from the tabs screen.
        assertEquals(MainBuyActivity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
    }
}
