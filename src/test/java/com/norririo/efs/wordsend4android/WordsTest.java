/*
 * Opens the tabs screen on its second tab, where the word lists are managed. New lists are added
 * through a menu dialog, and lists are renamed or deleted through a long-press chooser followed by
 * a confirm dialog. The first test checks the refusals for a blank name, a duplicate name, a fifth
 * list and deleting the last list, and that a rename carries the old name's rows to the new one.
 * The second test opens a list and unchecks a word; back then removes it. Passing the screen's
 * result back sets the current list again. idle also refetches the list view, because a change can
 * rebuild the fragment's view.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    private MainTabsActivity a;
    private ListView list;

    @Before
    public void setUp() {
        TestApp.reset();
        a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reassigns list after every idle, so the tests never tap a stale view.
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof WordsFragment) list = f.getView().findViewById(R.id.listView);
        }
    }

    private String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * With a null text, the dialog's own input is left alone, as on a plain yes/no confirm.
     */
    private void confirm(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        // Presses the positive button, then idles so the change and the list refresh both land.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void add(String name) {
        shadowOf(a).clickMenuItem(R.id.action_add);
        idle();
        confirm(name);
    }

    private void longPress(int row, int item) {
        // getChildAt needs the row to be a laid-out child of the list.
        list.getChildAt(row).performLongClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void listsAddRenameDelete() {
        // A name of only spaces is refused as empty.
        add("  ");
        assertEquals("词库名不能为空！", message());
        add("生词库1");
        assertEquals("该词库已经存在！", message());
        add("A");
        add("B");
        add("C");
        // The seed list plus A, B and C gives 4 lists; adding D opens the purchase screen instead,
        // and the count stays 4.
        assertEquals("4", TestApp.query(a, "options.db", "select count(*) from users"));
        add("D");
        assertEquals(MainBuyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4", TestApp.query(a, "options.db", "select count(*) from users"));

        // Rows are seeded straight through WordsTool between OpenDB and CloseDB, so the rename has
        // an autouser value, progress and a score to carry over.
        WordsTool t = new WordsTool();
        t.OpenDB(a, "options.db");
        t.Exec("INSERT INTO options (keyname, keyvalue) VALUES ('autouser', '生词库1')");
        t.Exec("INSERT INTO userbook (user, book, bookpage) VALUES ('生词库1', 'cet4_part.db', 1)");
        t.Exec("INSERT INTO scores (user, book, bookpage, score) VALUES ('生词库1', 'cet4_part.db', 1, 80)");
        t.CloseDB();
        // Stores the chosen book, which later shows up in the others table under the list name.
        WordsTool.SaveSelBook(a, "大学英语四级精选", "cet4_part.db");
        // Long-press entry 1 renames a list, and entry 0 deletes one.
        longPress(0, 1); // 改名此词库
        confirm("我的词");
        // its progress, scores and chosen book go with the new name
        assertEquals("我的词", TestApp.query(a, "options.db", "select group_concat(user) from userbook"));
        assertEquals("我的词", TestApp.query(a, "options.db", "select group_concat(user) from scores"));
        assertEquals("我的词", TestApp.query(a, "options.db", "select group_concat(other2) from others"));
        assertEquals("我的词", TestApp.query(a, "options.db", "select keyvalue from options where keyname='curuser'"));
        assertEquals("我的词", TestApp.query(a, "options.db", "select keyvalue from options where keyname='autouser'"));
        // The list's three seed words also move to the new name in userwords.db.
        assertEquals("3", TestApp.query(a, "userwords.db", "select count(*) from wordslist where user='我的词'"));

        // Deleting row 1 three times removes the other lists, since each deletion moves the next
        // list up.
        for (int i = 0; i < 3; i++) {
            longPress(1, 0); // 删除此词库
            confirm(null);
        }
        assertEquals("我的词", TestApp.query(a, "options.db", "select group_concat(user) from users"));
        // With one list left, deleting is refused with a message.
        longPress(0, 0);
        assertEquals("请至少保留一个词库。", message());
    }

    @Test
    public void openListUnmarkAndBack() {
        // A second list is made the current one, so the test can show that opening a list changes
        // this and that the returned result restores it.
        WordsTool t = new WordsTool();
        t.OpenDB(a, "options.db");
        t.Exec("INSERT INTO users (user) VALUES ('生词库2')");
        t.CloseDB();
        WordsTool.SaveSelUser(a, "生词库2");

        // Row 0 is 生词库1; the list screen is started for a result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainWordsActivity.class.getName(), r.intent.getComponent().getClassName());
        MainWordsActivity w = Robolectric.buildActivity(MainWordsActivity.class, r.intent).setup().get();
        assertEquals("生词库1", w.getTitle());
        assertEquals("created", MainWordsActivity.strStatus);
        ListView wl = w.findViewById(R.id.listView);
        MyAdapter ad = (MyAdapter) wl.getAdapter();
        assertEquals(3, ad.getCount());
        Map<String, Object> row = (Map<String, Object>) ad.getItem(0);
        assertEquals("appointment", row.get("title"));
        assertEquals("[əˈpɔintmənt] n.任命；约定，约会", row.get("info"));
        assertEquals("[ˈænsistə] n.祖宗，祖先", ((Map<String, Object>) ad.getItem(1)).get("info"));
        // Every word starts checked.
        assertEquals("[check, check, check]", ad.GetCheckData().toString());

        // Tapping a word toggles its check.
        wl.performItemClick(wl.getChildAt(1), 1, 1);
        assertEquals("[check, uncheck, check]", ad.GetCheckData().toString());
        // Back finishes the list screen and removes the unchecked word, leaving the other two in
        // their order.
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(true, w.isFinishing());
        assertEquals("", MainWordsActivity.strStatus);
        assertEquals("appointment,legal", TestApp.query(a, "userwords.db", "select group_concat(word) from wordslist where user='生词库1'"));
        // After the list screen closes, the current list is the one that was opened.
        assertEquals("生词库1", TestApp.query(a, "options.db", "select keyvalue from options where keyname='curuser'"));

        // The list screen's result code and intent are handed to the tabs screen by hand, and the
        // tabs screen makes 生词库2 current again.
        shadowOf(a).receiveResult(r.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
        assertEquals("生词库2", TestApp.query(a, "options.db", "select keyvalue from options where keyname='curuser'"));
    }
}
