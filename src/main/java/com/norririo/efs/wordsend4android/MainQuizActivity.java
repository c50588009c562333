/*
 * Loads one level's words, pronunciations and meanings into three parallel lists, shuffles their
 * indices into m_listOrder and asks them one by one as multiple-choice questions. A tap in
 * ItemClickListener marks the right row and counts correct answers. It adds a missed word to the
 * user list when that is allowed. One second later it shows the next word or, after the last,
 * showScore. showScore writes the score to options.db and, on a pass, also the level, then flags
 * MainTabsActivity for refresh.
 */
package com.norririo.efs.wordsend4android;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quiz on one level (nBookPage, from 1) of dbName: each word of the level once, in random order,
 * with its meaning among up to three other meanings of the level. 60 points or more pass the
 * level.
 */
public class MainQuizActivity extends AppCompatActivity {
    public static String strStatus = "";
    public static String bookName = "";
    public static String dbName = "";
    public static int nBookPage = 1;

    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;
    private int nCountPerPage = MainTabsActivity.COUNT_PER_PAGE;
    private List<String> m_listWords = new ArrayList<String>();
    private List<String> m_listProns = new ArrayList<String>();
    private List<String> m_listChinese = new ArrayList<String>();
    /**
     * Column 9 of the level's first row, stored with the score.
     */
    private int m_nFirstOid = 0;
    /**
     * Shuffled word indices; m_listOrder.get(m_nIndex) is the word being asked.
     */
    private ArrayList m_listOrder;
    private int m_nIndex = 0;
    private int m_nRight = 0;
    /**
     * Row of mData that holds the right meaning.
     */
    private int m_nAnswer = 0;
    /**
     * Set by the first tap on a word and cleared when the next word is shown.
     */
    private boolean m_bAnswered = false;
    private List<Map<String, Object>> mData;
    private MyAdapter adapter;
    private ListView m_listView;
    private TextView m_tvWord;
    private TextView m_tvPron;
    private TextView m_tvInfo;
    private Handler m_handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_quiz);

        strStatus = "created";
        setTitle(bookName);
        // Runs WordsTool.ProcessDataBase on dbName before the book is opened.
        WordsTool.ProcessDataBase(this, DATABASE_PATH, dbName);

        // The level's words are rows (nBookPage-1)*nCountPerPage .. nBookPage*nCountPerPage-1 in
        // oid order, the same split StartFragment uses to count the levels.
        WordsTool wordsTool = new WordsTool();
        String strSQL = "select * from [wordslist] order by oid limit ? offset ?";
        boolean bRet = wordsTool.OpenDB(this, dbName, strSQL,
                new String[]{String.valueOf(nCountPerPage), String.valueOf((nBookPage - 1) * nCountPerPage)});
        if (bRet) m_nFirstOid = Integer.parseInt(wordsTool.GetField(9));
        while (bRet) {
            m_listWords.add(wordsTool.GetField(1));
            m_listProns.add(wordsTool.GetField(2));
            m_listChinese.add(wordsTool.GetBlobStr(3));
            bRet = wordsTool.MoveNext();
        }
        wordsTool.CloseDB();

        m_tvWord = (TextView) findViewById(R.id.QuizWord);
        m_tvPron = (TextView) findViewById(R.id.QuizPron);
        m_tvInfo = (TextView) findViewById(R.id.QuizInfo);
        m_listView = (ListView) findViewById(R.id.listView);
        m_listView.setOnItemClickListener(new ItemClickListener());

        m_listOrder = WordsTool.getRandomList(m_listWords.size());
        showWord();
    }

    private void showWord() {
        int n = m_listWords.size();
        int nWord = (Integer) m_listOrder.get(m_nIndex);
        m_tvWord.setText(m_listWords.get(nWord));
        m_tvPron.setText(NdkJniUtils.ConvertYinbiao(m_listProns.get(nWord)));
        m_tvInfo.setText(String.format("第%d/%d题", m_nIndex + 1, n));

        // The right meaning goes to a random row among k other meanings of the level.
        int k = Math.min(3, n - 1);
        // others supplies the k wrong meanings as indices into m_listChinese.
        int[] others = WordsTool.getRandomInts(k, n, nWord);
        m_nAnswer = WordsTool.getRandomInt(k + 1);
        mData = new ArrayList<Map<String, Object>>();
        // j advances only on wrong rows, so others is read in order: with k=3 and m_nAnswer=1, the
        // rows get others[0], the answer, others[1], others[2]. A one-word level has k=0 and a
        // single row, which is the answer.
        for (int i = 0, j = 0; i <= k; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", m_listChinese.get(i == m_nAnswer ? nWord : others[j++]));
            mData.add(map);
        }
        // A fresh adapter for each word drops the previous word's highlight.
        adapter = new MyAdapter(this, mData);
        adapter.SetType("single");
        m_listView.setAdapter(adapter);
        m_bAnswered = false;
    }

    private void showScore() {
        int n = m_listWords.size();
        // Integer division truncates: 7 right out of 9 gives 700/9 = 77.
        int nScore = m_nRight * 100 / n;
        m_tvInfo.setText(String.format("得分：%d分", nScore));

        // Passed levels are kept under user "", the user StartFragment.getData reads.
        WordsTool wordsTool = new WordsTool();
        wordsTool.OpenDB(this, "options.db");
        wordsTool.Exec("INSERT INTO [scores] ([user],[book],[bookpage],[oid],[score],[scores]) VALUES (?,?,?,?,?,?)",
                new Object[]{"", dbName, nBookPage, m_nFirstOid, nScore, m_nRight + "/" + n});
        String strMsg;
        if (nScore >= 60) {
            wordsTool.Exec("INSERT INTO [userbook] ([user],[book],[bookpage]) VALUES (?,?,?)",
                    new Object[]{"", dbName, nBookPage});
            // Set to 1 for MainTabsActivity to act on.
            MainTabsActivity.nNeedRefresh = 1;
            strMsg = String.format("本关测试得分%d分，恭喜您通过第%d关！", nScore, nBookPage);
        } else {
            strMsg = String.format("本关测试得分%d分，60分及以上才能通过第%d关，请继续努力！", nScore, nBookPage);
        }
        wordsTool.CloseDB();
        WordsTool.messageDialog(this, strMsg);
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // One answer per word; taps while the result shows are ignored.
            if (m_bAnswered) return;
            m_bAnswered = true;

            // The right row is highlighted whichever row was tapped.
            adapter.setSelectItem(m_nAnswer);
            adapter.notifyDataSetInvalidated();
            if (position == m_nAnswer) {
                m_nRight++;
                m_tvInfo.setText("回答正确！");
            } else {
                m_tvInfo.setText("回答错误！");
                if (WordsTool.canAddtoDB(MainQuizActivity.this, "")) {
                    WordsTool.AddToUserwordsDB(MainQuizActivity.this, dbName, m_listWords.get((Integer) m_listOrder.get(m_nIndex)));
                }
            }

            // After one second, moves to the next word or the score; clickBack removes this
            // pending callback.
            m_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_nIndex++;
                    if (m_nIndex < m_listWords.size()) {
                        showWord();
                    } else {
                        showScore();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_exit) {
            clickBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
        if (nKeyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(nKeyCode, event);
    }

    private void clickBack() {
        // Drops a pending advance so that showWord or showScore cannot run after finish.
        m_handler.removeCallbacksAndMessages(null);
        strStatus = "";
        finish();
    }
}
