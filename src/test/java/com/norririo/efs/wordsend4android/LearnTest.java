/*
 * Robolectric tests of the learn screen and what it opens: timed playback, sound fetched from a
 * speech URL, the settings screen, the lock screen, word-list menu actions and the dictionary
 * link. setUp starts a local HttpServer on a free port that answers every path with three fixed
 * bytes and records each request URI, and hooks ShadowMediaPlayer so each data source given to a
 * player is recorded in plays and the latest player's shadow is kept. Screens are opened by
 * open(), which checks the class of the last recorded start intent and builds the activity from
 * it. wait() moves the main looper's clock, while waitPlays polls in real time because the
 * download runs off the main thread.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LearnTest {
    private MainTabsActivity tabs;
    private HttpServer server;
    /**
     * Appended from the server's handler thread, hence the synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Every data source handed to a MediaPlayer, in order; its size counts plays.
     */
    private final List<DataSource> plays = new ArrayList<DataSource>();
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            // Content length 3 matches the three bytes written next.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[]{'I', 'D', '3'});
            ex.close();
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            plays.add(ds);
            // Each source is reported 100 ms long with no preparation delay, so playback can start
            // as soon as the looper runs.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ShadowMediaPlayer.setCreateListener((mp, s) -> player = s);
        tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Stops at once so the port is freed between tests.
        server.stop(0);
    }

    // J4: Start tab Learn -> level 1 word by word, buttons, timing, sound fetched once, back
    @Test
    public void learnShowsLevelWordsAndPlays() throws Exception {
        MainLearnActivity learn = learn();
        // strStatus is static; it holds "created" while the screen is live and back() later leaves
        // it empty.
        assertEquals("created", MainLearnActivity.strStatus);
        assertWord(learn, "appointment");
        assertEquals("[əˈpɔintmənt]", text(learn, R.id.textPron));
        assertEquals("n.任命；约定，约会", text(learn, R.id.textChinese));
        click(learn, 2);
        assertWord(learn, "ancestor");
        // From the level's first word a previous press wraps to its last, so two presses from
        // ancestor end on arrange.
        click(learn, 0);
        click(learn, 0);
        assertWord(learn, "arrange"); // level 1 ends with word 30
        click(learn, 2);
        // Next from the last word wraps to the first; the middle button then pauses, its label
        // turns to play, and ten seconds pass on the same word.
        click(learn, 1);
        assertEquals("播放", text(learn, R.id.PlayButton));
        wait(10);
        assertWord(learn, "appointment");

        // Until now no sound was fetched; with server_enttsurl pointing at the local server,
        // pressing play fetches the current word's sound.
        TestApp.exec(tabs, "options.db", "INSERT INTO options (keyname, keyvalue) VALUES ('server_enttsurl', ?)", url());
        click(learn, 1);
        waitPlays(1);
        // The sound is cached as a single file in the disk data dir, and the player is given that
        // file's path.
        File[] files = new File(WordsTool.getDiskDataDir(learn)).listFiles();
        assertEquals(1, files.length);
        assertEquals(DataSource.toDataSource(files[0].getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(requests.get(0).endsWith("?w=appointment"));
        // Pause and play again replay the cached file: two plays from one request.
        click(learn, 1);
        click(learn, 1);
        assertEquals(2, plays.size());
        assertEquals(1, requests.size());

        // With the default timing a word lasts 4 s of looper time: still shown at 3 s, replaced at
        // 4 s.
        wait(3);
        assertWord(learn, "appointment");
        wait(1);
        assertWord(learn, "ancestor");
        back(learn);
        // Back clears the static status.
        assertEquals("", MainLearnActivity.strStatus);
    }

    // J5: the learn menu opens the settings; a new word_interval shows in its summary and in the timing
    @Test
    public void settingsChangeTiming() {
        MainLearnActivity learn = learn();
        shadowOf(learn).clickMenuItem(R.id.action_settings);
        LearnSettingsActivity settings = open(LearnSettingsActivity.class, learn);
        ListPreference lp = (ListPreference) settings.findPreference("word_interval");
        // The interval's summary starts at the default 2秒.
        assertEquals("2秒", lp.getSummary().toString());
        lp.setValue("5");
        ((ListPreference) settings.findPreference("word_repeat")).setValue("2");
        // The summary follows the stored value once the looper has run.
        idle();
        assertEquals("5秒", lp.getSummary().toString());
        settings.finish();
        // Worked timing: 5 s between the two sayings, 2 s to the meaning and 2 s more gives 9 s,
        // so ancestor is still shown at 8 s and legal at 9 s.
        click(learn, 2); // ancestor said twice 5 s apart, its meaning 2 s later, legal 2 s after that
        wait(8);
        assertWord(learn, "ancestor");
        wait(1);
        assertWord(learn, "legal");
    }

    // J6: screen off while playing -> lock screen with word, date, time; its next button moves the learn screen
    @Test
    public void lockScreenFollowsLearn() {
        MainLearnActivity learn = learn();
        // A screen-off broadcast while the learn screen plays makes it start MainLockerActivity,
        // built here from that intent.
        learn.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        ActivityController<MainLockerActivity> c = Robolectric.buildActivity(MainLockerActivity.class,
                shadowOf(learn).getNextStartedActivity()).setup();
        MainLockerActivity lock = c.get();
        idle();
        assertWord(lock, "appointment");
        assertTrue(text(lock, R.id.textDate).contains("星期"));
        // The time is shown as two digits, a colon and two digits.
        assertTrue(text(lock, R.id.textTime).matches("\\d\\d:\\d\\d"));
        ((ViewGroup) lock.findViewById(R.id.play_pause).getParent()).getChildAt(2).performClick();
        idle();
        // The third child beside the lock screen's play_pause control, pressed above, moves the
        // learn screen on, and the lock screen shows the same word.
        assertWord(learn, "ancestor");
        assertWord(lock, "ancestor");

        // swiping to the second page closes it; once gone it follows the learn screen no more
        ((ViewPager) lock.findViewById(R.id.vp_view)).setCurrentItem(1);
        // Moving the pager to its second page finishes the lock screen.
        assertTrue(lock.isFinishing());
        // Only after destroy is the lock screen cut off from updates: it keeps ancestor while the
        // learn screen moves to legal.
        c.pause().stop().destroy();
        click(learn, 2);
        assertWord(learn, "legal");
        assertWord(lock, "ancestor");
    }

    // Issue 6: add / remove the shown word in the current list; past the limit the buy screen opens
    @Test
    public void addRemoveWordWithLimit() {
        MainLearnActivity learn = learn();
        click(learn, 2);
        click(learn, 2);
        click(learn, 2);
        // Three next presses from the start land on abandon.
        assertWord(learn, "abandon");
        // The menu action toggles: the first press adds the word to 生词库1, the second removes it.
        shadowOf(learn).clickMenuItem(R.id.action_userwords);
        assertEquals(1, count("生词库1", "abandon"));
        shadowOf(learn).clickMenuItem(R.id.action_userwords);
        assertEquals(0, count("生词库1", "abandon"));
        // Fourteen extra rows push 生词库1 past its word limit, so a third press opens the buy screen
        // and adds nothing.
        for (int i = 0; i < 14; i++) {
            TestApp.exec(tabs, "userwords.db", "INSERT INTO wordslist (word, user) VALUES (?, '生词库1')", "w" + i);
        }
        shadowOf(learn).clickMenuItem(R.id.action_userwords);
        assertEquals(MainBuyActivity.class.getName(), shadowOf(learn).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, count("生词库1", "abandon"));
    }

    // Issue 6: a word marked known is passed over in playback
    @Test
    public void knownWordSkipped() {
        MainLearnActivity learn = learn();
        click(learn, 2);
        shadowOf(learn).clickMenuItem(R.id.action_known);
        // Marks ancestor as known; isWordInCancellistDB then returns 1 for it.
        assertEquals(1, WordsTool.isWordInCancellistDB(learn, "ancestor"));
        // Back on appointment, the 4 s default step lands on legal, passing over the known
        // ancestor.
        click(learn, 0);
        wait(4);
        assertWord(learn, "legal");
    }

    // Issue 6: the dictionary action opens the word's local entry
    @Test
    public void dictActionOpensLocalEntry() {
        MainLearnActivity learn = learn();
        shadowOf(learn).clickMenuItem(R.id.action_dict);
        MainDictActivity dict = open(MainDictActivity.class, learn);
        // The dict action stores type 0 and the shown word in MainDictActivity's static fields,
        // and the opened screen renders the local entry.
        assertEquals(0, MainDictActivity.mType);
        assertEquals("appointment", MainDictActivity.mWord);
        String page = shadowOf((WebView) dict.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<b>appointment</b>"));
    }

    // Issue 6 / J12: Dict tab -> found word opens the learn screen with autouser / autovoice; after back Learn opens a level
    @Test
    public void dictWordOpensLearnScreen() throws Exception {
        // With autouser and autovoice set, a word opened from the dictionary goes into 生词库2 and
        // its sound is fetched at once from the local server.
        TestApp.exec(tabs, "options.db", "INSERT INTO options (keyname, keyvalue) VALUES ('autouser', '生词库2'), ('autovoice', '1'), ('server_enttsurl', ?)", url());
        TabLayout t = tabs.findViewById(R.id.tabs);
        t.getTabAt(3).select();
        idle();
        View dict = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof DictFragment) dict = f.getView();
        }
        ((SearchView) dict.findViewById(R.id.searchView)).setQuery("ab", false);
        ((ListView) dict.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        MainLearnActivity learn = open(MainLearnActivity.class, tabs);
        assertWord(learn, "abandon");
        assertEquals(1, count("生词库2", "abandon"));
        waitPlays(1);
        assertTrue(requests.get(0).endsWith("?w=abandon"));
        back(learn);
        // Back clears the static dictWord, so the next Learn press opens level 1 instead of the
        // dictionary word.
        assertEquals("", MainLearnActivity.dictWord);
        t.getTabAt(0).select();
        idle();
        assertWord(learn(), "appointment");
    }

    private MainLearnActivity learn() {
        tabs.findViewById(R.id.LearnButton).performClick();
        return open(MainLearnActivity.class, tabs);
    }

    private static <T extends Activity> T open(Class<T> cls, Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock, running whatever falls due in that span, instead of
        // sleeping.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertWord(Activity a, String word) {
        assertEquals(word, text(a, R.id.textWord));
    }

    /** 0 上一个, 1 暂停 / 播放, 2 下一个 */
    private static void click(MainLearnActivity learn, int button) {
        ((ViewGroup) learn.findViewById(R.id.PlayButton).getParent()).getChildAt(button).performClick();
        idle();
    }

    private static void back(Activity a) {
        // A real back key event is passed so the screen handles it as a key press; the screen must
        // then be finishing.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    private String url() {
        // The word is appended after "w=", which is why the request checks look for the ending ?w=
        // and the word.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tts?w=";
    }

    private void waitPlays(int n) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 s, idling each time so a finished download
        // posted to the main thread can start the player.
        for (int i = 0; i < 400 && plays.size() < n; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(n, plays.size());
    }

    private long count(String user, String word) {
        // count(*) comes back as a string, parsed here.
        return Long.parseLong(TestApp.query(tabs, "userwords.db", "select count(*) from wordslist where user=? and word=?", user, word));
    }
}
