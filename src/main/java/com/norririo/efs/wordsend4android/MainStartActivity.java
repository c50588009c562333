/*
 * Shows the selected word book as a grid of numbered levels, marks which are passed, and opens the
 * learning or quiz activity for the chosen level. onCreate starts a background download of server
 * options, counts the book's words to size the grid, and reads interstitial settings from
 * options.db to decide whether to load an ad. The Learn and Quiz buttons record the clicked view
 * and either show a loaded interstitial, whose close listener continues the action, or continue at
 * once. Both paths first call checkUpdate, which depends on m_nNeedUpdate set by SaveOptions once
 * the download finishes. The book comes from the static bookName and dbName fields and is handed
 * on through the next activity's static fields.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainStartActivity extends AppCompatActivity implements TaskCompleted {
    /**
     * Set to "created" in onCreate and cleared to empty when the user leaves through the back key
     * or the exit menu item.
     */
    public static String strStatus = "";
    public static String bookName = "";
    public static String dbName = "cet4_part.db";

    /**
     * Last Learn or Quiz button pressed, kept so the interstitial close listener knows which
     * action to continue.
     */
    private View mClickedView;
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;
    private int nCountPerPage = MainTabsActivity.COUNT_PER_PAGE;
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;
    /**
     * Number of levels, the word count divided by nCountPerPage rounded up; stays 0 if the count
     * query fails, leaving the grid empty.
     */
    private int m_nPages = 0;
    /**
     * Highest passed level from userbook; levels up to it show as passed and quizzes are allowed
     * up to one level beyond it.
     */
    private int m_nLastOKPage = 0;
    /**
     * 1-based selected level; the matching grid position is m_nCurPage - 1.
     */
    private int m_nCurPage = 1;
    /**
     * 0 means no update, 1 prompts for an update but lets the action go on, 2 blocks the action;
     * stays 0 until SaveOptions runs.
     */
    private int m_nNeedUpdate = 0;
    /**
     * Replaced by the server's downloadurl when that value is non-empty.
     */
    private String m_strDownloadURL = "http://www.app-download.example/download.html";
    private InterstitialAd mInterstitialAd;

    @Override
    public void onTaskCompleted(String strText, String type) {
        // Only the "serveroptions" result is handled; any other type is ignored.
        if(type.equals("serveroptions"))
        {
            SaveOptions(strText);
        }
    }

    /**
     * Only starts loading; the click handlers check isLoaded later, so a slow load simply means no
     * ad is shown.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_start);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        strStatus = "created";
        setTitle(bookName);
        // The download runs asynchronously, so a click made before onTaskCompleted arrives sees
        // m_nNeedUpdate still at 0.
        AsyncDownloadTask task = new AsyncDownloadTask();
        task.SetListener(this);
        task.execute("serveroptions", "https://www.vendor.example/wordsend_android10.txt");
        WordsTool.ProcessDataBase(this, DATABASE_PATH, dbName);

        WordsTool wordsTool = new WordsTool();
        String strSQL = String.format("select count(*) from [wordslist]");
        if(wordsTool.OpenDB(this, dbName, strSQL) == true)
        {
            int nCount = Integer.parseInt(wordsTool.GetField(0));
            // Example: 95 words at 20 per page gives 4 full levels, and the remainder of 15 adds a
            // fifth.
            m_nPages = nCount / nCountPerPage;
            if(nCount % nCountPerPage > 0)
                m_nPages++;
        }
        // CloseDB is called whether or not OpenDB succeeded.
        wordsTool.CloseDB();

        mInterstitialAd = new InterstitialAd(this);
        String value = getString(R.string.interstitial_ad_unit_id);
        mInterstitialAd.setAdUnitId(value);

        // Once the interstitial is closed, continue with the action of the clicked button
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Repeats the direct paths of OnLearnClick and OnQuizClick, so a change to either
                // needs the same change here.
                if (checkUpdate() == false) {
                    if (R.id.LearnButton == mClickedView.getId()) {
                        MainLearnActivity.bookName = bookName;
                        MainLearnActivity.dbName = dbName;
                        MainLearnActivity.nBookPage = m_nCurPage;
                        Intent intent = new Intent(MainStartActivity.this, MainLearnActivity.class);
                        startActivity(intent);
                    } else if (R.id.QuizButton == mClickedView.getId()) {
                        // Example: with level 3 last passed, levels 1 to 4 can be tested; choosing
                        // level 6 shows the message naming 5 earlier levels.
                        if (m_nCurPage > m_nLastOKPage + 1) {
                            String strOKPage = String.format("您目前无法进入此关进行测试，请先通过前面%d关。", m_nCurPage - 1);
                            WordsTool.messageDialog(MainStartActivity.this, strOKPage);
                        } else {
                            MainQuizActivity.bookName = bookName;
                            MainQuizActivity.dbName = dbName;
                            MainQuizActivity.nBookPage = m_nCurPage;
                            Intent intent = new Intent(MainStartActivity.this, MainQuizActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // Column 2 of the matching options row holds the value; it stays empty when the query
        // finds nothing.
        String needinter = "";
        strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitial'");
        if (wordsTool.OpenDB(this, "options.db", strSQL) == true) {
            needinter = wordsTool.GetField(2);
        }
        String needinterrand = "";
        strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitialRandomMax'");
        if (wordsTool.OpenDB(this, "options.db", strSQL) == true) {
            needinterrand = wordsTool.GetField(2);
        }
        wordsTool.CloseDB();

        // Load an interstitial only when enabled by the server, with a 1 in nMaxRand chance
        if(needinter.equals("1"))
        {
            // Stays 1 when no random maximum is stored; a non-numeric stored value makes parseInt
            // throw NumberFormatException.
            int nMaxRand = 1;
            if(needinterrand.length() > 0)
            {
                nMaxRand = Integer.parseInt(needinterrand);
            }

            int nRand = WordsTool.getRandomInt(nMaxRand);
            if(nRand == 0)
            {
                requestNewInterstitial();
            }
        }

        // onResume runs right after onCreate and builds the grid again through refreshGrid.
        GridView gridview = (GridView) findViewById(R.id.gridview);
        mData = getData();
        adapter = new MyAdapter(this, mData);
        adapter.SetType("grid");
        adapter.setSelectItem(m_nCurPage - 1);
        gridview.setAdapter(adapter);
        // Tapping a level only changes the selection; learning or testing needs a button press.
        gridview.setOnItemClickListener(new ItemClickListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }
        if (id == R.id.action_exit) {
            clickBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads progress from options.db each time the activity comes to the front, so the grid
        // reflects any change made while another activity was shown.
        refreshGrid();
    }

    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
        // The back key and the exit menu item both leave through clickBack.
        if (nKeyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();

            return true;
        } else {
            return super.onKeyDown(nKeyCode, event);
        }
    }

    private void clickBack()
    {
        strStatus = "";
        finish();
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSql(String strValue)
    {
        // Null passes through unchanged.
        if(strValue == null)
            return null;
        return strValue.replace("'", "''");
    }

    private List<Map<String, Object>> getData() {
        WordsTool wordsTool = new WordsTool();

        // Used when options.db has no curuser row.
        String strCurUser = "DefaultUser";
        String strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(wordsTool.OpenDB(this, "options.db", strSQL) == true)
        {
            strCurUser = wordsTool.GetField(2);
        }
        wordsTool.CloseDB();

        // Sorting by bookpage descending puts the highest recorded level first; its column 3
        // becomes m_nLastOKPage.
        strSQL = String.format("select * from [userbook] where [user]='%s' and [book]='%s' order by bookpage DESC ",
                escapeSql(strCurUser), escapeSql(dbName));
        if(wordsTool.OpenDB(this, "options.db", strSQL) == true)
        {
            m_nLastOKPage = Integer.parseInt(wordsTool.GetField(3));
            // Example: with 10 levels and level 10 passed, the next level would be 11 and is
            // clamped to 10; with no row both fields keep their earlier values, initially 0 and 1.
            m_nCurPage = m_nLastOKPage + 1;
            if(m_nCurPage > m_nPages)
                m_nCurPage = m_nPages;
        }
        wordsTool.CloseDB();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;

        // Builds one map per level with the "title" and "info" keys that the grid adapter
        // displays, marked passed when i is at most m_nLastOKPage.
        for (int i = 1; i <= m_nPages; i++) {
            map = new HashMap<String, Object>();
            String strOK = "未通过";
            if(i <= m_nLastOKPage)
                strOK = "已通过";
            map.put("title", "第" + i + "关");
            map.put("info", strOK);
            list.add(map);
        }
        return list;
    }

    private void refreshGrid()
    {
        // A new adapter resets the highlight to m_nCurPage, which getData may have just
        // recomputed, replacing a selection tapped earlier.
        GridView gridview = (GridView) findViewById(R.id.gridview);
        mData = getData();
        adapter = new MyAdapter(this, mData);
        adapter.SetType("grid");
        adapter.setSelectItem(m_nCurPage - 1);
        gridview.setAdapter(adapter);
    }

    public void OnLearnClick(View view)
    {
        // Stored before anything else because onAdClosed reads mClickedView to decide what to
        // open.
        mClickedView = view;

        // Show the interstitial if it is loaded; otherwise continue directly.
        if(mInterstitialAd.isLoaded()) {
            // The learning screen then opens from onAdClosed instead of here.
            mInterstitialAd.show();
        } else {
            if(checkUpdate() == false) {
                if (R.id.LearnButton == view.getId()) {
                    MainLearnActivity.bookName = bookName;
                    MainLearnActivity.dbName = dbName;
                    MainLearnActivity.nBookPage = m_nCurPage;
                    Intent intent = new Intent(this, MainLearnActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    public void OnQuizClick(View view)
    {
        // Stored for the same reason as in OnLearnClick.
        mClickedView = view;

        // Show the interstitial if it is loaded; otherwise continue directly.
        if(mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            if(checkUpdate() == false) {
                if (R.id.QuizButton == view.getId()) {
                    if (m_nCurPage > m_nLastOKPage + 1) {
                        String strOKPage = String.format("您目前无法进入此关进行测试，请先通过前面%d关。", m_nCurPage - 1);
                        WordsTool.messageDialog(this, strOKPage);
                    } else {
                        MainQuizActivity.bookName = bookName;
                        MainQuizActivity.dbName = dbName;
                        MainQuizActivity.nBookPage = m_nCurPage;
                        Intent intent = new Intent(this, MainQuizActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {

            // Grid positions are 0-based while levels start at 1.
            m_nCurPage = position + 1;
            adapter.setSelectItem(position);
            // Forces the grid to redraw so the new highlight shows.
            adapter.notifyDataSetInvalidated();
        }
    }

    private String getJSonString(JSONObject jsonObject, String strKey)
    {
        // Returns an empty string for a missing key or a JSONException, so callers never get null.
        String strRet = "";
        try {
            if(jsonObject.has(strKey))
            {
                strRet = jsonObject.getString(strKey);
            }
        } catch (JSONException e) {
        }

        return strRet;
    }

    private void SaveOptions(String strJson) {
        try {
            // A body that isn't JSON or lacks an "options" object throws JSONException, which is
            // swallowed: nothing is saved and m_nNeedUpdate keeps its value.
            JSONObject root = new JSONObject(strJson);
            JSONObject jsonObject = root.getJSONObject("options");

            String enttsURL = getJSonString(jsonObject, "enttsurl");
            String cnttsURL = getJSonString(jsonObject, "cnttsurl");
            String gad = getJSonString(jsonObject, "gad");
            String booksfree = getJSonString(jsonObject, "booksfree");
            String admobInterstitial = getJSonString(jsonObject, "admobInterstitial");
            String admobInterstitialRandomMax = getJSonString(jsonObject, "admobInterstitialRandomMax");
            String strDownloadURL = getJSonString(jsonObject, "downloadurl");
            if(strDownloadURL.length() > 0)
                m_strDownloadURL = strDownloadURL;

            // Read before any value is saved to options.db.
            m_nNeedUpdate = Integer.parseInt(getJSonString(jsonObject, "needupdate"));

            // Each key is saved even when empty, so a value the server leaves out is stored as an
            // empty string.
            WordsTool.SaveToOptionsDB(this, "enttsurl", enttsURL);
            WordsTool.SaveToOptionsDB(this, "cnttsurl", cnttsURL);
            WordsTool.SaveToOptionsDB(this, "gad", gad);
            WordsTool.SaveToOptionsDB(this, "booksfree", booksfree);
            WordsTool.SaveToOptionsDB(this, "admobInterstitial", admobInterstitial);
            WordsTool.SaveToOptionsDB(this, "admobInterstitialRandomMax", admobInterstitialRandomMax);
            WordsTool.SaveToOptionsDB(this, "buy_title", getJSonString(jsonObject, "buy_title"));
            WordsTool.SaveToOptionsDB(this, "buy_url", getJSonString(jsonObject, "buy_url"));
            WordsTool.SaveToOptionsDB(this, "buy_info", getJSonString(jsonObject, "buy_info"));
            WordsTool.SaveToOptionsDB(this, "buy_button", getJSonString(jsonObject, "buy_button"));
        } catch (JSONException e) {
        }
    }

    // Returns true when the current version has expired and may no longer be used
    private boolean checkUpdate()
    {
        boolean bRet = false;
        // Mode 1 shows the message and opens the download page but still returns false, so the
        // caller carries on.
        if(m_nNeedUpdate == 1)
        {
            WordsTool.messageDialog(MainStartActivity.this, "边走边听背单词已有新版本，请在跳转页面下载后重新安装！");

            Uri uri = Uri.parse(m_strDownloadURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        if(m_nNeedUpdate == 2)
        {
            WordsTool.messageDialog(MainStartActivity.this, "此版本已过期，请在跳转页面下载新版本后重新安装！");

            Uri uri = Uri.parse(m_strDownloadURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

            // Only mode 2 makes the callers skip opening the learning or quiz screen.
            bRet = true;
        }

        return bRet;
    }
}
