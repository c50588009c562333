/*
 * Runs the app's five-tab main screen, in which a TabLayout drives a ViewPager of fragments and
 * each custom tab view swaps between gray and pressed icons on selection. On creation it makes
 * sure the user-words and options databases exist. It then reads the current user, book name and
 * book database from the options table into static fields that fragments and other screens share.
 * Server options arrive through the TaskCompleted callback, are written to the options database
 * and set the update level that each tab selection checks before switching. On resume it reopens a
 * learn, quiz, words or books screen whose status is still "created", and it reloads the start
 * fragment when the static refresh flag was raised.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.zeus.mimo.sdk.ad.IAdWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabsActivity extends AppCompatActivity implements TaskCompleted {

    private final static String TAG = "VerticalSplash";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewGroup mContainer;
    private List<String> titles;
    private List<Fragment> fragments;
    /**
     * Both icon arrays are indexed by tab position 0–4 and must keep the same order as the
     * fragments and titles built in initValue; tabIcons is the unselected look and tabIconsPressed
     * the selected one.
     */
    private int[] tabIcons = {R.drawable.ic_action_playback_play_gray,R.drawable.ic_action_copy_gray,R.drawable.ic_action_book_gray,R.drawable.ic_action_search_gray,R.drawable.ic_action_gear_gray };
    private int[] tabIconsPressed = {R.drawable.ic_action_playback_play,R.drawable.ic_action_copy,R.drawable.ic_action_book,R.drawable.ic_action_search,R.drawable.ic_action_gear };

    /**
     * These statics are shared with other screens. bookName, dbName and userName hold defaults
     * until getUserBook overwrites them from options.db.
     */
    public static String DATABASE_PATH = "/data/data/com.norririo.efs.wordsend4android/databases/";
    public static int COUNT_PER_PAGE = 30;
    public static String bookName = "大学英语四级精选";
    public static String dbName = "cet4_part.db";
    public static String userName = "Mike";
    public static String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Time of the last Back press that showed the exit hint. Because it starts at 0, the first
     * press always shows the hint.
     */
    private long mExitTime = 0;
    /**
     * Another screen sets this to 1 to ask onResume for a forced reload of the start fragment;
     * onResume clears it to 0 before reloading.
     */
    public static int nNeedRefresh = 0;
    /**
     * Stored by onCreateOptionsMenu so that tab selection can clear it and inflate a different
     * menu into it.
     */
    private Menu mMenu;
    private IAdWorker mWorker;

    /**
     * Update level read from the server: 1 means an optional update and 2 a required one, as
     * handled in checkUpdate. Any other value does nothing.
     */
    private int m_nNeedUpdate = 0;
    private String m_strDownloadURL= "http://www.download.example/app.html";

    /**
     * Only results of type "serveroptions" are handled; every other type is ignored.
     */
    @Override
    public void onTaskCompleted(String values, String type) {
    if (type.equals("serveroptions")) {
            SaveOptions(values);
        }
    }

    /**
     * Returns an empty string when the key is absent or its value cannot be read as a string, so
     * callers store "" instead of failing.
     */
    private String getJSonString(JSONObject jsonObject, String strKey) {
        String strResult="";
        try {
            if (jsonObject.has(strKey)) strResult= jsonObject.getString(strKey);
        } catch (JSONException e) {}
        return strResult;
    }

    /**
     * Expects a body of the form {"options": {...}}. Malformed JSON or a missing "options" object
     * throws JSONException, which is caught below, so then nothing is saved. Each value is stored
     * in the options database under the same key name it had in the JSON.
     */
    private void SaveOptions(String strValues)
    {
        try {
            JSONObject jsonResp = new JSONObject(strValues);
            JSONObject jsonObject=jsonResp.getJSONObject("options");
            String enttsURL = getJSonString(jsonObject, "enttsurl");
            String cnttsURL = getJSonString(jsonObject, "cnttsurl");
            String gad = getJSonString(jsonObject, "gad");
            String booksfree = getJSonString(jsonObject, "booksfree");
            String admobInterstitial = getJSonString(jsonObject, "admobInterstitial");
            String admobInterstitialRandomMax = getJSonString(jsonObject, "admobInterstitialRandomMax");

            String strDownloadURL = getJSonString(jsonObject, "downloadurl");
            // An empty "downloadurl" keeps the previous download address.
            if (strDownloadURL.length() > 0) m_strDownloadURL = strDownloadURL;
            // This integer is what checkUpdate reads on every tab selection.
            m_nNeedUpdate=Integer.parseInt(getJSonString(jsonObject, "needupdate"));

            WordsTool.SaveToOptionsDB(this, "enttsurl", enttsURL);
            WordsTool.SaveToOptionsDB(this, "cnttsurl", cnttsURL);
            WordsTool.SaveToOptionsDB(this, "gad", gad);
            WordsTool.SaveToOptionsDB(this, "booksfree", booksfree);
            WordsTool.SaveToOptionsDB(this, "admobInterstitial", admobInterstitial);
            WordsTool.SaveToOptionsDB(this, "admobInterstitialRandomMax", admobInterstitialRandomMax);

            String buy_title=getJSonString(jsonObject, "buy_title");
            String buy_url=getJSonString(jsonObject, "buy_url");
            String buy_info=getJSonString(jsonObject, "buy_info");
            String buy_button=getJSonString(jsonObject, "buy_button");
            WordsTool.SaveToOptionsDB(this, "buy_title", buy_title);
            WordsTool.SaveToOptionsDB(this, "buy_url", buy_url);
            WordsTool.SaveToOptionsDB(this, "buy_info", buy_info);
            WordsTool.SaveToOptionsDB(this, "buy_button", buy_button);

            String wordslimit=getJSonString(jsonObject, "wordslimit");
            String limitcount=getJSonString(jsonObject, "limitcount");
            WordsTool.SaveToOptionsDB(this, "wordslimit", wordslimit);
            WordsTool.SaveToOptionsDB(this, "limitcount", limitcount);

            String baidutokenurl=getJSonString(jsonObject, "baidutokenurl");
            WordsTool.SaveToOptionsDB(this, "baidutokenurl", baidutokenurl);


        }catch (JSONException e) {}
    }

    /**
     * Returns true only for level 2, and changeTabSelect then skips the whole tab switch. Level 1
     * shows the same dialog and opens the download page in a viewer but returns false, so the
     * switch goes ahead. For example, with needupdate 2 every tab tap repeats the dialog and the
     * launch, and the tab's highlight, page and title stay unchanged.
     */
    private boolean checkUpdate()
    {
        boolean bRet=false;
        if (m_nNeedUpdate==1) {
            String strMsg = "单词随身听已有新版本，请在跳转页面下载后重新安装！";
            WordsTool.messageDialog(this, strMsg);
            Uri uri = Uri.parse(m_strDownloadURL);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
        else if (m_nNeedUpdate==2) { // 强迫升级
            bRet = true;
            String strMsg = "此版本已过期，请在跳转页面下载新版本后重新安装！";
            WordsTool.messageDialog(this, strMsg);
            Uri uri = Uri.parse(m_strDownloadURL);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
        return bRet;
    }

    /**
     * Runs three separate queries on options.db for the keys curuser, curbookname and curbook,
     * reading column index 2 of the matched row. When OpenDB returns false, the static default is
     * kept, and CloseDB runs after each query either way.
     */
    private void getUserBook(){
        WordsTool tool=new WordsTool();
        String strSQL=String.format("select * from [options] where [keyname]='curuser'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            userName=tool.GetField(2);
        }
        tool.CloseDB();

        strSQL=String.format("select * from [options] where [keyname]='curbookname'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            bookName=tool.GetField(2);
        }
        tool.CloseDB();

        strSQL=String.format("select * from [options] where [keyname]='curbook'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            dbName=tool.GetField(2);
        }
        tool.CloseDB();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Menu are consumed by returning true. Menu does nothing, so the hardware key
        // never opens the options menu.
        boolean bRet = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Exit takes a double press. A press more than 2000 ms after the last recorded one
            // shows the hint and records the time; a second press within 2000 ms finishes. For
            // example, presses at 10000 and 11500 ms differ by 1500, so the activity finishes.
            if (System.currentTimeMillis() - mExitTime > 2000) {
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                finish();
            }
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);
        Log.d("测试代码", "MainTabsActivity onCreate");

        // Replaces the default handler for every thread. It finishes this activity first and then
        // hands the exception to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                finish();
                CrashHandler.getInstance().uncaughtException(thread, ex);
            }
        });

        // The databases must exist before getUserBook, because it queries options.db.
        WordsTool.CreateDataBase(this, DATABASE_PATH, "userwords.db");
        WordsTool.CreateDataBase(this, DATABASE_PATH, "options.db");
        getUserBook();

        // The order matters. initView finds the pager and tabs that initValue binds, and initEvent
        // registers the listener only after setupTabIcons has given every tab the custom view that
        // the listener reads.
        initView();
        initValue();
        initEvent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing here. Menu items come from changeTabSelect, which inflates into this
        // stored menu.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;

        int id = item.getItemId();
        if (id == R.id.action_add) {
            // Index 1 of fragments is the WordsFragment added in initValue, which is why this cast
            // holds.
            WordsFragment frag=(WordsFragment)fragments.get(1);
            frag.addUser();
        }else if (id == R.id.action_tip) {
            WordsTool.messageDialog(this,"长按词库名可删除或改名！");
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(this, MainAboutActivity.class);
            startActivity(i);
        } else if (id == R.id.action_backup){
            Intent i = new Intent(this, HttpserverActivity.class);
            startActivity(i);
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first screen in this order whose status is "created" is relaunched. Passing 0,0
        // suppresses the transition so the screen seems to come straight back.
        if (MainLearnActivity.strStatus.equals("created")) {
            Log.d("测试代码", "MainTabsActivity onResume");
            Intent i = new Intent(this, MainLearnActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
        } else if (MainQuizActivity.strStatus.equals("created")) {
            Intent i = new Intent(this, MainQuizActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
        } else if (MainWordsActivity.strStatus.equals("created")) {
            Intent i = new Intent(this, MainWordsActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
       } else if (MainBooksActivity.strStatus.equals("created")) {
            Intent i = new Intent(this, MainBooksActivity.class);
            startActivity(i);
            overridePendingTransition(0, 0);
        }
        // Tabs 1, 3 and 4 keep their own titles; any other title is replaced by bookName. This
        // replaces the app-name title set in initValue on the first resume, and it also picks up a
        // book changed on another screen.
        if (!getTitle().equals(titles.get(1)) && !getTitle().equals(titles.get(3))
                && !getTitle().equals(titles.get(4)) && !getTitle().equals(bookName)) {
            setTitle(bookName);
        }
        if (nNeedRefresh ==1) {
            nNeedRefresh =0;
            reloadData(true);
        }
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

    }

    private void initValue() {
        // Each label is passed both as the fragment argument and as the tab title, and the list
        // position ties fragments, titles and icon arrays together.
        String[] strArray = {"单词","生词", "词库", "词典", "设置"};
        fragments = new ArrayList<Fragment>();
        fragments.add(StartFragment.newInstance(strArray[0]));
        fragments.add(WordsFragment.newInstance(strArray[1]));
        fragments.add(BookFragment.newInstance(strArray[2]));
        fragments.add(DictFragment.newInstance(strArray[3]));
        fragments.add(SettingFragment.newInstance(strArray[4]));
        titles = new ArrayList<String>();
        titles.add(strArray[0]);
        titles.add(strArray[1]);
        titles.add(strArray[2]);
        titles.add(strArray[3]);
        titles.add(strArray[4]);

        setTitle(getString(R.string.icon_name));

        // FragmentViewPagerAdapter receives fragments and titles in the same order, one entry per
        // page.
        FragmentViewPagerAdapter adapter = new FragmentViewPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page, so setupTabIcons, which addresses
        // tabs 0–4 directly, has to run after it.
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

    }

    private void initEvent() {
        // Reselecting the current tab does nothing.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeTabSelect(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                changeTabNormal(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void changeTabSelect(TabLayout.Tab tab) {

     // While a required update is pending, everything below is skipped.
     if (!checkUpdate()) {

        // Clears the menu so each tab starts empty, and only tabs 1 and 4 inflate items. If no
        // menu has been created yet, invalidateOptionsMenu triggers onCreateOptionsMenu so mMenu
        // gets stored.
        if (mMenu != null) mMenu.clear();
        else invalidateOptionsMenu();
        View view = tab.getCustomView();
        ImageView img_title = (ImageView) view.findViewById(R.id.img_title);

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setTextColor(ContextCompat.getColor(this, R.color.tab_sel));

        // Tabs are matched by identity against getTabAt, so the position comes from the TabLayout
        // and not from the tab's content.
        if (tabLayout.getTabAt(0) == tab) {
            // Each time the start tab is selected, it reloads its data without forcing.
            reloadData(false);
            img_title.setImageResource(tabIconsPressed[0]);
            viewPager.setCurrentItem(0);
            setTitle(bookName);
        } else if (tabLayout.getTabAt(1) == tab) {
            img_title.setImageResource(tabIconsPressed[1]);
            viewPager.setCurrentItem(1);
            setTitle(titles.get(1));
            if (mMenu != null) {
                getMenuInflater().inflate(R.menu.menu_main_add, mMenu);
            }

        } else if (tabLayout.getTabAt(2) == tab) {
            img_title.setImageResource(tabIconsPressed[2]);
            viewPager.setCurrentItem(2);
            setTitle(bookName);

        } else if (tabLayout.getTabAt(3) == tab) {
            img_title.setImageResource(tabIconsPressed[3]);
            viewPager.setCurrentItem(3);
            setTitle(titles.get(3));

        } else if (tabLayout.getTabAt(4) == tab) {
            img_title.setImageResource(tabIconsPressed[4]);
            viewPager.setCurrentItem(4);
            setTitle(titles.get(4));
            if (mMenu != null) {
                getMenuInflater().inflate(R.menu.menu_main, mMenu);
            }

        }
       }
    }

    private void changeTabNormal (TabLayout.Tab tab) {
        View view = tab.getCustomView();
        ImageView img_title = (ImageView) view.findViewById(R.id.img_title);
        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        // 0xff000000 is opaque black, the unselected text colour, which is also used in
        // getTabView.
        txt_title.setTextColor(0xff000000);
        if (tabLayout.getTabAt(0) == tab) {
            img_title.setImageResource(tabIcons[0]);

        } else if (tabLayout.getTabAt(1) == tab) {
            img_title.setImageResource(tabIcons[1]);
        } else if (tabLayout.getTabAt(2) == tab) {
            img_title.setImageResource(tabIcons[2]);
        } else if (tabLayout.getTabAt(3) == tab) {
            img_title.setImageResource(tabIcons[3]);
        } else if (tabLayout.getTabAt(4) == tab) {
            img_title.setImageResource(tabIcons[4]);
        }
    }

    private void setupTabIcons() {

        tabLayout.getTabAt(0).setCustomView(getTabView(0));
        tabLayout.getTabAt(1).setCustomView(getTabView(1));
        tabLayout.getTabAt(2).setCustomView(getTabView(2));
        tabLayout.getTabAt(3).setCustomView(getTabView(3));
        tabLayout.getTabAt(4).setCustomView(getTabView(4));
    }

    /**
     * Only the start fragment at index 0 is reloaded; bForce is passed through unchanged.
     */
    private void reloadData(boolean bForce){
        StartFragment frag=(StartFragment)fragments.get(0);
        frag.reloadData(bForce);
    }

    /**
     * Inflates with no parent because the view is handed to a tab. Position 0 starts in the
     * pressed style to match the first page the pager shows.
     */
    public View getTabView(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.item_tab, null);

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);

        txt_title.setText(titles.get(position));
        ImageView img_title = (ImageView) view.findViewById(R.id.img_title);
        img_title.setImageResource(tabIcons[position]);
        if (position==0) {
            txt_title.setTextColor(ContextCompat.getColor(this, R.color.tab_sel));
            img_title.setImageResource(tabIconsPressed[position]);
        }
        else {
            txt_title.setTextColor(0xff000000);
            img_title.setImageResource(tabIcons[position]);
        }
        return view;
    }

    /**
     * The id check means only LearnButton reaches the fragment. The current static bookName and
     * dbName are copied into the fragment just before delegating, so it uses the book selected at
     * click time.
     */
    public void OnLearnClick(View v) {
        if (R.id.LearnButton ==  v.getId()){
            StartFragment frag=(StartFragment)fragments.get(0);
            frag.bookName=bookName;
            frag.dbName=dbName;
            frag.OnLearnClick(v, this);
        }
    }

    /**
     * Works like OnLearnClick but for QuizButton: it refreshes the fragment's book fields first
     * and then delegates.
     */
    public void OnQuizClick(View v) {
        if (R.id.QuizButton == v.getId()) {
            StartFragment frag=(StartFragment)fragments.get(0);
            frag.bookName=bookName;
            frag.dbName=dbName;
            frag.OnQuizClick(v, this);
        }
    }



}
