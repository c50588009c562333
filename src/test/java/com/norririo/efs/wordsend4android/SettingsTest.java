/*
 * Opens the tabs screen on its fifth tab, finds the two lists of the settings fragment and checks
 * what tapping their rows does. For the first list, choose taps a row, picks an entry in the
 * chooser dialog and rereads the row title; option confirms the stored value in options.db. The
 * second list is checked through the intents it starts, the clipboard and a dialog. The About
 * screen is reached through the toolbar menu. setUp clears only the static statuses and the
 * refresh flag itself, not the full TestApp.reset.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainTabsActivity a;
    /**
     * list holds the setting rows, and list2 holds the rows that share, copy or open the app's
     * link.
     */
    private ListView list, list2;

    @Before
    public void setUp() {
        MainLearnActivity.strStatus = "";
        MainQuizActivity.strStatus = "";
        MainWordsActivity.strStatus = "";
        MainBooksActivity.strStatus = "";
        MainTabsActivity.nNeedRefresh = 0;
        a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(4).select();
        idle();
        // The lists live inside the fragment's view, which exists only after the tab change has
        // been idled, so the fragments are searched afterwards.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingFragment) {
                list = f.getView().findViewById(R.id.listView);
                list2 = f.getView().findViewById(R.id.listView2);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(ListView l, int row) {
        return (String) ((Map) l.getAdapter().getItem(row)).get("title");
    }

    private static void click(ListView l, int row) {
        // Passes a freshly built row view as the clicked view, so rows that are not laid out can
        // still be clicked.
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    // Taps a settings row and picks an entry of its chooser; returns the row's new title.
    private String choose(int row, int item) {
        click(list, row);
        idle();
        // clickOnItem picks the chooser entry by its index in the dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
        // The title is read again from the adapter, so it shows the row as refreshed after the
        // choice.
        return title(list, row);
    }

    private String option(String key) {
        // Gives null when no row has that key.
        return TestApp.query(a, "options.db", "select [keyvalue] from [options] where [keyname]=?", key);
    }

    @Test
    public void aboutFromSettingsMenu() {
        // The settings tab puts its own menu on the toolbar, and performIdentifierAction returns
        // true when the item was handled.
        Menu menu = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu(); // the 设置 tab's menu
        assertTrue(menu.performIdentifierAction(R.id.action_settings, 0));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MainAboutActivity.class.getName(), i.getComponent().getClassName());
        MainAboutActivity about = Robolectric.buildActivity(MainAboutActivity.class, i).setup().get();
        ListView rows = about.findViewById(R.id.listView);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("边走边听背单词", title(rows, 0));
        assertEquals("安卓版本 version 5.0", title(rows, 1));
        assertTrue(title(rows, 2).startsWith("（C）"));
        // Back goes through dispatchKeyEvent here, and the About screen finishes.
        about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsRows() {
        // A second user makes entry 1 of the default-list chooser 英语, with the seed list 生词库1 at
        // entry 0.
        TestApp.exec(a, "options.db", "INSERT INTO [users] ([user]) VALUES (?)", "英语");
        assertEquals("默认生词库 [生词库1]", title(list, 0));
        assertEquals("默认生词库 [英语]", choose(0, 1));
        assertEquals("英语", option("curuser"));
        assertEquals("查词时自动加入 [生词库1]", choose(1, 0));
        assertEquals("生词库1", option("autouser"));
        // Entry 2 turns auto-adding off, and the stored autouser value becomes empty.
        assertEquals("查词时不自动加入生词库", choose(1, 2));
        assertEquals("", option("autouser"));
        // Autovoice is stored as "1" for on and "0" for off.
        assertEquals("查词时自动播放发音", choose(2, 1));
        assertEquals("1", option("autovoice"));
        assertEquals("查词时不自动播放发音", choose(2, 0));
        assertEquals("0", option("autovoice"));
        click(list, 3);
        assertEquals(HttpserverActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The first sharing row wraps an ACTION_SEND intent inside a chooser intent, under
        // EXTRA_INTENT.
        click(list2, 0);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The second row copies the app link to the clipboard and confirms it with a dialog; the
        // idle lets both finish before they are read.
        click(list2, 1);
        idle();
        assertEquals("http://www.vendor.example/wordsend_d2.html",
                ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("应用链接已经复制到剪贴板！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The third row opens the product page with ACTION_VIEW.
        click(list2, 2);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/wordsend_product.html", view.getDataString());
    }
}
