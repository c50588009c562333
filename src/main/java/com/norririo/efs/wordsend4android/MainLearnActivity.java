/*
 * Loads words from a SQLite word book into mData and shows them one at a time. While playing, it
 * cycles through saying the word, saying its meaning and moving on, driven by m_runStep posted on
 * the shared static handler. Sound comes from speech-server URLs kept in options.db; when a phrase
 * is not already cached, it is downloaded into the data folder, then played by one MediaPlayer in
 * onTaskCompleted. Each shown word and play state is sent to MainLockerActivity through its
 * handler, and that screen's buttons come back through m_handlerActivity. Menu items toggle the
 * shown word in the user list and in the known list.
 */
package com.norririo.efs.wordsend4android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Learn (listen) screen: the words of level nBookPage of dbName, or only dictWord when the Dict
 * tab sets it, shown and spoken one by one with the LearnSettingsActivity timing.
 */
public class MainLearnActivity extends AppCompatActivity implements TaskCompleted {
    public static String strStatus = "";
    public static String bookName = "";
    public static String dbName = "";
    /**
     * Non-empty means only this word's rows are loaded; onCreate then starts paused, and clickBack
     * clears it.
     */
    public static String dictWord = "";
    /**
     * Level number starting at 1; level 1 reads from offset 0.
     */
    public static int nBookPage = 1;
    /**
     * Codes from MainLockerActivity: 1 previous word, 2 next word, 3 play / pause, 4 the lock
     * screen came up. The playback steps are posted here too.
     */
    public static final Handler m_handlerActivity = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (m_activity != null) {
                m_activity.OnLockerMessage(msg.what);
            }
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy, so locker messages that arrive after the screen
     * has closed are dropped.
     */
    static private MainLearnActivity m_activity = null;

    private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
    /**
     * Index in mData of the shown word; showWord keeps it in 0..size-1.
     */
    private int m_nIndex = 0;
    /**
     * Which part of the cycle playStep does next; showWord resets it to 0.
     */
    private int m_nStep = 0;
    private boolean m_bPlaying = false;
    /**
     * Uptime at the last play/pause toggle; the auto-stop check in playStep measures from here.
     */
    private long m_lStartTime = 0;
    /**
     * One player reused for every clip; onDestroy sets it to null, so later download callbacks
     * play nothing.
     */
    private MediaPlayer m_player = new MediaPlayer();

    /**
     * A single instance, so removeCallbacks can cancel the pending step before a new word is shown
     * and on destroy.
     */
    private final Runnable m_runStep = new Runnable() {
        @Override
        public void run() {
            playStep();
        }
    };

    /**
     * If the screen turns off during playback, brings up MainLockerActivity so the learner can
     * keep controlling it there.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (m_bPlaying) {
                startActivity(new Intent(MainLearnActivity.this, MainLockerActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_learn);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(bookName);
        strStatus = "created";
        m_activity = this;
        // Screen-off broadcasts reach only receivers registered at runtime; onDestroy unregisters
        // this one.
        registerReceiver(m_receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Must run before setPlay, because setPlay shows m_nIndex from mData.
        initData();
        // A looked-up word waits for the play button; a level starts playing at once.
        setPlay(dictWord.length() == 0);
        if (dictWord.length() > 0 && mData.size() > 0) {
            String strAutouser = getOption("autouser");
            // With an autouser option set, a looked-up word is filed into that user's list, but
            // only when WordsTool.canAddtoDB allows it.
            if (strAutouser.length() > 0 && WordsTool.canAddtoDB(this, strAutouser)) {
                WordsTool.UpdateUserwordsDB(this, dbName, Integer.parseInt(getWord("oid")), strAutouser);
            }
            if (getOption("autovoice").equals("1")) {
                playSound("enttsurl", getWord("word"));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending step first, so no step runs after the player has been released.
        m_handlerActivity.removeCallbacks(m_runStep);
        unregisterReceiver(m_receiver);
        m_player.release();
        m_player = null;
        m_activity = null;
        super.onDestroy();
    }

    /**
     * A level is COUNT_PER_PAGE words in oid order; userwords.db gives the current list's words.
     * Book files keep the meaning as a GBK blob, easydict.db and userwords.db as encoded text.
     */
    private void initData() {
        String strSQL = "select * from [wordslist] order by oid limit ? offset ?";
        // Offset is (level-1)*COUNT_PER_PAGE: if COUNT_PER_PAGE were 50, level 3 would read rows
        // 100..149 in oid order.
        String[] args = new String[]{String.valueOf(MainTabsActivity.COUNT_PER_PAGE), String.valueOf((nBookPage - 1) * MainTabsActivity.COUNT_PER_PAGE)};
        if (dictWord.length() > 0) {
            strSQL = "select * from [wordslist] where [word]=?";
            args = new String[]{dictWord};
        } else if (dbName.equals("userwords.db")) {
            strSQL = "select * from [wordslist] where [user]=? order by oid";
            args = new String[]{getOption("curuser")};
        }
        boolean bText = dbName.equals("easydict.db") || dbName.equals("userwords.db");
        WordsTool tool = new WordsTool();
        boolean bret = tool.OpenDB(this, dbName, strSQL, args);
        while (bret) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("oid", tool.GetField("oid"));
            map.put("word", tool.GetField("word"));
            // Phonetics are converted once at load, so showWord and the locker both receive the
            // display form.
            map.put("pron", NdkJniUtils.ConvertYinbiao(tool.GetField("pron")));
            map.put("chinese", bText ? WordsTool.GetDecodeText(tool.GetField("chinese")) : tool.GetBlobStr("chinese"));
            mData.add(map);
            bret = tool.MoveNext();
        }
        tool.CloseDB();
    }

    private String getOption(String strKey) {
        String strValue = "";
        WordsTool tool = new WordsTool();
        if (tool.OpenDB(this, "options.db", "select * from [options] where [keyname]=?", new String[]{strKey})) {
            // Column 2 of the matching row holds the value; a missing key leaves "".
            strValue = tool.GetField(2);
        }
        tool.CloseDB();
        return strValue;
    }

    private String getWord(String strKey) {
        // An empty list yields "" for every key, which the menu code uses as its no-word signal.
        return mData.size() > 0 ? mData.get(m_nIndex).get(strKey) : "";
    }

    /**
     * Shows the word at nIndex (wrapping round the list) and, while playing, starts saying it.
     */
    private void showWord(int nIndex) {
        // Cancels any pending step so that two cycles never run at once.
        m_handlerActivity.removeCallbacks(m_runStep);
        if (mData.size() == 0) {
            return;
        }
        // Adding size before the modulo makes -1 valid: with 10 words, index -1 becomes 9 and
        // index 10 becomes 0.
        m_nIndex = (nIndex + mData.size()) % mData.size();
        m_nStep = 0;
        ((TextView) findViewById(R.id.textWord)).setText(getWord("word"));
        ((TextView) findViewById(R.id.textPron)).setText(getWord("pron"));
        ((TextView) findViewById(R.id.textChinese)).setText(getWord("chinese"));
        sendToLocker();
        // The menu checkmarks depend on the shown word, so they are recomputed.
        invalidateOptionsMenu();
        if (m_bPlaying) {
            playStep();
        }
    }

    private void setPlay(boolean bPlay) {
        m_bPlaying = bPlay;
        // Toggling in either direction restarts the auto-stop clock.
        m_lStartTime = SystemClock.uptimeMillis();
        ((Button) findViewById(R.id.PlayButton)).setText(bPlay ? "暂停" : "播放");
        // Re-showing the current word restarts its cycle at step 0, so resuming begins with the
        // word, not halfway through.
        showWord(m_nIndex);
    }

    /**
     * Step 0 .. word_repeat-1 says the word, step word_repeat the meaning, the step after that
     * moves on to the next word not marked known.
     */
    private void playStep() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are stored as strings, hence parseInt; they are read again on every step, so
        // changed settings take effect at once.
        int nRepeat = Integer.parseInt(sp.getString("word_repeat", "1"));
        int nStop = Integer.parseInt(sp.getString("autostop_interval", "0"));
        String strDelay = sp.getString("chinesedelay_interval", "2");
        // nStop is in minutes: with 30, playback stops at the first step 1,800,000 ms or more
        // after the last toggle.
        if (nStop > 0 && SystemClock.uptimeMillis() - m_lStartTime >= nStop * 60000L) {
            setPlay(false);
            return;
        }
        if (m_nStep > nRepeat) {
            int i = m_nIndex + 1;
            // Skips words marked known, checking at most size-1 following words; if all of them
            // are known, i ends at m_nIndex + size, which wraps back to the current word.
            while (i < m_nIndex + mData.size() && WordsTool.isWordInCancellistDB(this, mData.get(i % mData.size()).get("word")) == 1) {
                i++;
            }
            showWord(i);
            return;
        }
        if (m_nStep < nRepeat) {
            playSound("enttsurl", getWord("word"));
            // Delay after saying the word: word_interval between repeats, wordchinese_interval
            // before the meaning; after the meaning, chinesedelay_interval read above applies.
            strDelay = sp.getString(m_nStep + 1 < nRepeat ? "word_interval" : "wordchinese_interval", "2");
        } else {
            playSound("cnttsurl", WordsTool.getChinese(getWord("chinese")));
        }
        m_nStep++;
        // Delays are in seconds; the next step runs on the main thread through the shared handler.
        m_handlerActivity.postDelayed(m_runStep, Integer.parseInt(strDelay) * 1000);
    }

    /**
     * The speech server's answer for strText is kept in the data folder and played from there;
     * without a server URL nothing is said.
     */
    private void playSound(String strKey, String strText) {
        String strURL = WordsTool.GetFromOptionsDB(this, strKey);
        String strDir = WordsTool.getDiskDataDir(this);
        // The file name comes from the text's hash in hex, so repeating the same phrase finds the
        // same cached file.
        String strFile = Integer.toHexString(strText.hashCode()) + ".mp3";
        if (strURL.length() == 0) {
            return;
        }
        if (new File(strDir, strFile).exists()) {
            onTaskCompleted(strDir + "/" + strFile, "file");
        } else {
            AsyncDownloadTask task = new AsyncDownloadTask();
            task.SetListener(this);
            // The text is appended to the server URL after passing through
            // WordsTool.GetEncodeText; the last argument is the local path of the cached file.
            task.execute("file", strURL + WordsTool.GetEncodeText(strText), strDir, strFile, strDir + "/" + strFile);
        }
    }

    @Override
    public void onTaskCompleted(String values, String type) {
        // Only "file" results that exist on disk are played, and only while the player still
        // exists; reset lets the single player switch clips and stops any clip still sounding.
        if (type.equals("file") && m_player != null && new File(values).exists()) {
            try {
                m_player.reset();
                m_player.setDataSource(values);
                m_player.prepare();
                m_player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendToLocker() {
        // Message codes 1..4 carry word, pronunciation, meaning and play state to the locker
        // screen, in that order.
        String[] strInfo = new String[]{getWord("word"), getWord("pron"), getWord("chinese"), m_bPlaying ? "Play" : "Pause"};
        for (int i = 0; i < strInfo.length; i++) {
            MainLockerActivity.m_handler.obtainMessage(i + 1, strInfo[i]).sendToTarget();
        }
    }

    private void OnLockerMessage(int what) {
        if (what == 1) {
            OnPrevClick(null);
        } else if (what == 2) {
            OnNextClick(null);
        } else if (what == 3) {
            OnPlayClick(null);
        } else if (what == 4) {
            // Code 4 sends the current state again, so a lock screen that has just appeared gets
            // filled in.
            sendToLocker();
        }
    }

    public void OnPrevClick(View v) {
        showWord(m_nIndex - 1);
    }

    public void OnNextClick(View v) {
        showWord(m_nIndex + 1);
    }

    public void OnPlayClick(View v) {
        setPlay(!m_bPlaying);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_learn, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_userwords).setChecked(WordsTool.isWordInUserwordsDB(this, getWord("word")) == 1);
        menu.findItem(R.id.action_known).setChecked(WordsTool.isWordInCancellistDB(this, getWord("word")) == 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        String strWord = getWord("word");
        if (id == R.id.action_exit || id == android.R.id.home) {
            clickBack();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, LearnSettingsActivity.class));
        } else if (id == R.id.action_dict) {
            // Runs WordsTool.ProcessDataBase for dict.db before the dictionary screen opens on the
            // shown word.
            WordsTool.ProcessDataBase(this, MainTabsActivity.DATABASE_PATH, "dict.db");
            MainDictActivity.mType = 0;
            MainDictActivity.mWord = strWord;
            startActivity(new Intent(this, MainDictActivity.class));
        } else if (strWord.length() == 0) {
            return true;
        } else if (id == R.id.action_userwords) {
            // Removing is always allowed, adding only within the word limit. With user "" this
            // toggles in the current list and reads easydict.db / userwords.db meanings as text.
            if (WordsTool.isWordInUserwordsDB(this, strWord) == 1 || WordsTool.canAddtoDB(this, "")) {
                WordsTool.UpdateUserwordsDB(this, dbName, Integer.parseInt(getWord("oid")), "");
            }
        } else if (id == R.id.action_known) {
            // The known-list toggle is keyed by this database and the word's oid.
            WordsTool.UpdateCancellistDB(this, dbName, Integer.parseInt(getWord("oid")));
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Both toggles change the checkmarks, so the menu is rebuilt.
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * strStatus is "created" while this screen is open; leaving clears it and dictWord, so the
     * next Learn click opens a level again.
     */
    private void clickBack() {
        strStatus = "";
        dictWord = "";
        finish();
    }
}
