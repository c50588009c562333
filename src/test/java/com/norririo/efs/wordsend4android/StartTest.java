/*
 * Starts the app the way a fresh process does and checks the tab labels, the title, the level grid
 * and the seeded database rows. The same test also covers the crash handler, a second start that
 * reuses the databases, and closing the tabs screen with two presses of back. Other tests open the
 * standalone start screen with a chosen book, and build every activity that the package manager
 * lists for the app. cells renders each grid cell into a "title text; " string that the assertions
 * compare against.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J1, J17, J18: the app's start, the standalone start screen, leaving. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void reset() {
        TestApp.reset();
    }

    /**
     * Builds each cell through the adapter with no recycled view, so every cell is read whether or
     * not it is laid out.
     */
    static String cells(GridView grid) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            sb.append(((TextView) cell.findViewById(R.id.gridItemTitle)).getText()).append(' ')
                    .append(((TextView) cell.findViewById(R.id.gridItemText)).getText()).append("; ");
        }
        return sb.toString();
    }

    /** Also the README's start command: prints what the screen shows and writes a screenshot. */
    @Test
    public void start() throws Exception {
        MainTabsActivity a = TestApp.start();
        TabLayout tabs = a.findViewById(R.id.tabs);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab titles come from each tab's custom view, not from the tab's own text.
            labels.append(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.txt_title)).getText()).append(' ');
        }
        GridView grid = a.findViewById(R.id.gridview);
        View root = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing the root renders the whole
        // window into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The relative path resolves against the test's working directory, and mkdirs creates the
        // folder when it is missing.
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("title: " + a.getTitle() + "\ntabs: " + labels + "\nlevels: " + cells(grid)
                + "\nscreenshot: " + png.getAbsolutePath());

        assertEquals("单词 生词 词库 词典 设置 ", labels.toString());
        assertEquals("大学英语四级精选", a.getTitle().toString());
        // The sample book has two levels, and neither is passed on a fresh start.
        assertEquals("第1关 未通过; 第2关 未通过; ", cells(grid));
        assertEquals("生词库1", TestApp.query(a, "options.db", "select keyvalue from options where keyname='curuser'"));
        // A fresh start seeds the list 生词库1 with three words.
        assertEquals("3", TestApp.query(a, "userwords.db", "select count(*) from wordslist where user='生词库1'"));

        // an uncaught error closes the screen and reaches the crash handler, which logs it
        RuntimeException error = new RuntimeException("test");
        // Calls the installed default handler directly; it finishes the screen and logs the
        // throwable under the CrashHandler tag.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        assertTrue(a.isFinishing());
        assertEquals(error, ShadowLog.getLogsForTag("CrashHandler").get(0).throwable);

        // a second start in the same process finds its databases and keeps the seed rows
        MainTabsActivity b = TestApp.start();
        assertEquals("3", TestApp.query(b, "userwords.db", "select count(*) from wordslist"));
        assertEquals("1", TestApp.query(b, "options.db", "select count(*) from users"));

        // back twice closes the tabs screen
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!b.isFinishing());
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void standaloneStartScreenShowsLevels() {
        // Set before the build, because the start screen reads the book name and database from
        // these statics.
        MainStartActivity.bookName = "新版小学英语第一册";
        MainStartActivity.dbName = "newxx1.db";
        MainStartActivity s = Robolectric.buildActivity(MainStartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新版小学英语第一册", s.getTitle().toString());
        assertEquals("第1关 未通过; ", cells((GridView) s.findViewById(R.id.gridview)));
        // A height above zero shows the grid was laid out and not just filled.
        assertTrue(s.findViewById(R.id.gridview).getHeight() > 0);
        assertEquals("created", MainStartActivity.strStatus);
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("", MainStartActivity.strStatus);
        assertTrue(s.isFinishing());
    }

    @Test
    public void everyDeclaredActivityOpens() throws Exception {
        MainTabsActivity a = TestApp.start();
        // Statics that several screens read are set first, so each screen has a book, a word and a
        // book name.
        MainLearnActivity.dbName = MainQuizActivity.dbName = MainStartActivity.dbName = "cet4_part.db";
        MainDictActivity.mWord = "legal";
        MainBooksActivity.bookName = "大学英语";
        // Builds and idles each activity listed under GET_ACTIVITIES; the test passes as long as
        // none of them throws.
        for (ActivityInfo info : a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
