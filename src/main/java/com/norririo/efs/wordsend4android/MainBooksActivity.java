/*
 * Shows a two-level picker of word-list books: first eight fixed categories under the title "词库",
 * then the books of the chosen category, with the activity title serving both as the current level
 * and as the key into the book maps. onCreate reads options.db to set m_bPurchased before
 * initBooks builds, per category, parallel lists of book names and database entries. getData turns
 * the current level into row maps, opening each real database to count its wordslist rows, and
 * resetData binds them to a fresh MyAdapter. An entry beginning with "词数：" routes a click to
 * MainBuyActivity. Any other entry is written to MainTabsActivity's static fields and saved
 * through WordsTool.SaveSelBook, after which the activity finishes.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainBooksActivity extends AppCompatActivity {

    /**
     * Read from MainTabsActivity's static field when this instance is constructed; getData passes
     * it to WordsTool.ProcessDataBase before counting a book's words.
     */
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;

    /**
     * Set to "created" in onCreate and reset to empty by clickBack just before finish.
     */
    public static String strStatus = "";

    public static int nBookPage = 1;

    /**
     * Rows currently bound to the list; at the category level the click handler reads the clicked
     * row's "title" from here.
     */
    private List<Map<String, Object>> mData;

    private MyAdapter adapter;

    /**
     * Category name mapped to a List<String> of book names. mapDBs holds, under the same key, a
     * list of equal length whose i-th element is either a database file name for book i or a
     * "词数："-prefixed string. initBooks rebuilds both on each call.
     */
    private Map<String, Object> mapBooks;
    private Map<String, Object> mapDBs;
    /**
     * Decides in initBooks whether every book gets its fixed database name or only a leading
     * subset does. It is computed once in onCreate and not re-read in onResume.
     */
    private boolean m_bPurchased = false;

    /**
     * Becomes the initial title, so it must be "词库" or a category key of mapBooks. Otherwise
     * mapBooks.get returns null in getData and the size() call there throws.
     */
    public static String bookName = "";
    public static String dbName = "cet4_part.db";

    /**
     * The options.db queries must run before initBooks, because initBooks branches on
     * m_bPurchased.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_books);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        strStatus = "created";
        setTitle(bookName);

        // The ad request is built only when the "gad_books" option equals "1"; otherwise the
        // AdView is left without a request.
        if (WordsTool.GetFromOptionsDB(this, "gad_books").equals("1")) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        // Field 2 of the server_booksfree row decides the flag: "0" clears it, "1" sets it, and
        // any other value or a missing row leaves it false.
        WordsTool tool = new WordsTool();
        String strSQL  = String.format("select * from [options] where [keyname]='server_booksfree'");
        if ( tool.OpenDB(this, "options.db", strSQL) ) {
            String buydate = tool.GetField(2);
            if ( buydate.equals("0") ) {
                m_bPurchased = false;
            }
            if ( buydate.equals("1") ) {
                m_bPurchased = true;
            }
        }
        // CloseDB is called whether or not OpenDB succeeded, and the same tool is then reused for
        // the next query.
        tool.CloseDB();
        // buy_date is compared with today as eight-digit yyyyMMdd integers. A stored date strictly
        // earlier than today sets the flag, even after a "0" above. An empty value or one that is
        // not earlier keeps the earlier result, so this step can only turn the flag on.
        strSQL  = String.format("select * from [options] where [keyname]='buy_date'");
        if ( tool.OpenDB(this, "options.db", strSQL) ) {
            String buydate = tool.GetField(2);
            if ( buydate.length()>0 ) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                Date curDate = new Date(System.currentTimeMillis());
                String strDate = formatter.format(curDate);
                if ( Integer.parseInt(buydate)<Integer.parseInt(strDate) ) {
                    m_bPurchased = true;
                }
            }
        }
        tool.CloseDB();

        // Fills mapBooks and mapDBs before the list is bound, since getData reads them at the book
        // level.
        initBooks();

        // This first binding always uses "words_next", whatever the title is. onResume runs after
        // onCreate and calls resetData, which picks the adapter type from the title.
        ListView list = (ListView) findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mData = getData();
        adapter = new MyAdapter(this, mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Marks the clicked row as selected and invalidates the list so it redraws with
                // the highlight.
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();

                // At the category level, the clicked row's title becomes the activity title, and
                // getData then uses that title as the key to list the category's books.
                if (getTitle().equals("词库")) {
                    String strDir = mData.get(position).get("title").toString();
                    setTitle(strDir);
                    resetData();
                } else {
                    // Both lists are looked up by the current title and indexed by the same
                    // position. The bounds check ignores positions outside the book list.
                    List<String> listBooks = (List<String>) mapBooks.get(getTitle());
                    List<String> listDBs = (List<String>) mapDBs.get(getTitle());
                    if ( position>=0 && position<listBooks.size() ) {
                        // A "词数：" entry means GetBook found no options row for this book. The buy
                        // screen opens with the book name and an empty buyInfo, and this screen
                        // stays open.
                        if (listDBs.get(position).indexOf("词数：") >= 0) {
                            MainBuyActivity.bookName = listBooks.get(position);
                            MainBuyActivity.buyInfo = "";
                            Intent i = new Intent(MainBooksActivity.this, MainBuyActivity.class);
                            startActivity(i);
                        } else {
                            // Otherwise the entry is taken as the database file. Name and file go
                            // to MainTabsActivity's statics and are persisted before this screen
                            // closes.
                            MainTabsActivity.bookName = listBooks.get(position);
                            MainTabsActivity.dbName = listDBs.get(position);
                            WordsTool.SaveSelBook(MainBooksActivity.this, MainTabsActivity.bookName, MainTabsActivity.dbName);
                            clickBack();
                        }
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the maps and then rebinds the list, so book_ rows added to options.db while another
     * activity was in front are picked up on return. m_bPurchased keeps its onCreate value.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        initBooks();
        resetData();
    }

    /**
     * Returns true without inflating any menu resource, so this method adds no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_settings is consumed with no action. Exit and the Up arrow both close through
        // clickBack, and other ids fall through to the superclass.
        switch (id) {
            case R.id.action_settings:
                break;
            case R.id.action_exit:
            case android.R.id.home:
                clickBack();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed and routed through clickBack so strStatus is cleared before
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared exit path for the back key, the Up arrow, the exit item and a completed book
     * selection.
     */
    private void clickBack() {
        strStatus = "";
        finish();
    }

    /**
     * Builds the rows for the level named by the current title. Each row map has "title" and
     * "info", and book rows also carry "db".
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Category level: eight fixed rows with empty info and no "db" key. Their titles match the
        // keys initBooks puts into the maps.
        if ( getTitle().equals("词库") ) {
            Map<String, Object> map = new HashMap<String, Object>();
            String str = "小学英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "初中英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "高中英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "大学英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "留学英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "流行英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "专业英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);

            map = new HashMap<String, Object>();
            str = "分级英语";
            map.put("title", str);
            map.put("info", "");
            list.add(map);
        } else {
            // Book level: the title must be a category key. The loop runs over listBooks and
            // indexes listDBs with the same i, so both lists must be the same length.
            List<String> listBooks = (List<String>) mapBooks.get(getTitle());
            List<String> listDBs = (List<String>) mapDBs.get(getTitle());
            WordsTool tool = new WordsTool();
            for ( int i=0; i<listBooks.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                String strCount = listDBs.get(i);
                // Only database-name entries are opened. ProcessDataBase runs with DATABASE_PATH,
                // then count(*) on wordslist gives the info text. For example, 600 rows give
                // "词数：600 " with a trailing space. If OpenDB fails, info stays the database name.
                // Entries already starting with "词数：" are shown as they are, so every refresh
                // opens each real database once.
                if ( strCount.indexOf("词数：")<0 ) {
                    WordsTool.ProcessDataBase(this, DATABASE_PATH, listDBs.get(i));
                    String strSQL  = String.format("select count(*) from [wordslist] ");
                    if ( tool.OpenDB(this, listDBs.get(i), strSQL) ) {
                        strCount = String.format("词数：%s ", tool.GetField(0));
                    }
                    tool.CloseDB();
                }
                map.put("title", listBooks.get(i));
                map.put("info", strCount);
                // "db" keeps the raw entry for the row; the click handler reads mapDBs again
                // rather than this key.
                map.put("db", listDBs.get(i));
                list.add(map);
            }
        }

        return list;
    }

    /**
     * Creates a new adapter instead of notifying the old one, so SetType can switch between
     * "words_next" for categories and "books" for books. The previous selection is dropped with
     * the old adapter.
     */
    private void resetData() {
        ListView list = (ListView) findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mData = getData();
        adapter = new MyAdapter(this, mData);
        if (getTitle().equals("词库")) {
            adapter.SetType("words_next");
        } else {
            adapter.SetType("books");
        }
        list.setAdapter(adapter);
    }

    /**
     * Rebuilds both maps from scratch on every call. For each category it appends book names and
     * database entries in the same order. Where m_bPurchased is false, some entries come from
     * GetBook, and the index passed to get() always equals the position being appended, so entry i
     * still belongs to book i. For example, "分级英语" keeps fj1.db to fj5.db and asks GetBook for
     * positions 5 to 19, giving 20 entries for 20 names.
     */
    private void initBooks() {
        mapBooks = new HashMap<String, Object>();
        mapDBs = new HashMap<String, Object>();

        String str = "小学英语";
        List<String> list = new ArrayList<String>();
        list.add("新版小学英语第一册");
        list.add("新版小学英语第二册");
        list.add("新版小学英语第三册");
        list.add("新版小学英语第四册");
        list.add("新版小学英语第五册");
        list.add("新版小学英语第六册");
        mapBooks.put(str, list);
        List<String> list_dbs = new ArrayList<String>();
        list_dbs.add("newxx1.db");
        list_dbs.add("newxx2.db");
        list_dbs.add("newxx3.db");
        list_dbs.add("newxx4.db");
        list_dbs.add("newxx5.db");
        list_dbs.add("newxx6.db");
        mapDBs.put(str, list_dbs);

        str = "初中英语";
        list = new ArrayList<String>();
        list.add("新版初中英语第一册");
        list.add("新版初中英语第二册");
        list.add("新版初中英语第三册");
        list.add("初中英语第一册");
        list.add("初中英语第二册");
        list.add("初中英语第三册");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        list_dbs.add("newcz1.db");
        list_dbs.add("newcz2.db");
        list_dbs.add("newcz3.db");
        list_dbs.add("cz1.db");
        list_dbs.add("cz2.db");
        list_dbs.add("cz3.db");
        mapDBs.put(str, list_dbs);

        str = "高中英语";
        list = new ArrayList<String>();
        list.add("高中英语第一册");
        list.add("高中英语第二册");
        list.add("高中英语第三册");
        list.add("高中英语第三册（选修）");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        // The first two high-school books always get their database names. Without the flag, the
        // third and fourth depend on options.db through GetBook.
        if (m_bPurchased) {
            list_dbs.add("gz1.db");
            list_dbs.add("gz2.db");
            list_dbs.add("gz3.db");
            list_dbs.add("gz3xx.db");
        } else {
            list_dbs.add("gz1.db");
            list_dbs.add("gz2.db");
            list_dbs.add(GetBook("词数：579", ((List<String>) mapBooks.get(str)).get(2)));
            list_dbs.add(GetBook("词数：525", ((List<String>) mapBooks.get(str)).get(3)));
        }
        mapDBs.put(str, list_dbs);

        str = "大学英语";
        list = new ArrayList<String>();
        list.add("大学英语四级精选");
        list.add("大学英语四级");
        list.add("大学英语六级");
        list.add("大学英语四级（新大纲）");
        list.add("大学英语六级（新大纲）");
        list.add("大学英语词组");
        list.add("研究生入学考试词汇大纲");
        list.add("研究生入学考试词组精选");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        // In both branches the first entry is cet4_part.db, the same name dbName holds at startup.
        // The remaining seven depend on the flag.
        if (m_bPurchased) {
            list_dbs.add("cet4_part.db");
            list_dbs.add("cet4.db");
            list_dbs.add("cet6.db");
            list_dbs.add("newcet4.db");
            list_dbs.add("newcet6.db");
            list_dbs.add("cecz.db");
            list_dbs.add("yjs.db");
            list_dbs.add("yjscz.db");
        } else {
            list_dbs.add("cet4_part.db");
            list_dbs.add(GetBook("词数：4615", ((List<String>) mapBooks.get(str)).get(1)));
            list_dbs.add(GetBook("词数：2089", ((List<String>) mapBooks.get(str)).get(2)));
            list_dbs.add(GetBook("词数：4352", ((List<String>) mapBooks.get(str)).get(3)));
            list_dbs.add(GetBook("词数：1317", ((List<String>) mapBooks.get(str)).get(4)));
            list_dbs.add(GetBook("词数：2145", ((List<String>) mapBooks.get(str)).get(5)));
            list_dbs.add(GetBook("词数：5421", ((List<String>) mapBooks.get(str)).get(6)));
            list_dbs.add(GetBook("词数：757", ((List<String>) mapBooks.get(str)).get(7)));
        }
        mapDBs.put(str, list_dbs);

        str = "留学英语";
        list = new ArrayList<String>();
        list.add("GRE词汇精选1000词");
        list.add("GRE词汇");
        list.add("GRE多义词精选");
        list.add("GRE词汇逆序精选");
        list.add("最新机考GRE词汇");
        list.add("GMAT词汇");
        list.add("TOEFL词汇精选");
        list.add("最新TOEFL词汇精选");
        list.add("TOEFL词组精选");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        // gre_part.db is the one fixed entry without the flag. Positions 1 to 8 go through GetBook
        // with their own default counts.
        if (m_bPurchased) {
            list_dbs.add("gre_part.db");
            list_dbs.add("gre.db");
            list_dbs.add("gredyc.db");
            list_dbs.add("grenx.db");
            list_dbs.add("grecom.db");
            list_dbs.add("gmat.db");
            list_dbs.add("toefl.db");
            list_dbs.add("toeflcom.db");
            list_dbs.add("toeflcz.db");
        } else {
            list_dbs.add("gre_part.db");
            list_dbs.add(GetBook("词数：6715", ((List<String>) mapBooks.get(str)).get(1)));
            list_dbs.add(GetBook("词数：429", ((List<String>) mapBooks.get(str)).get(2)));
            list_dbs.add(GetBook("词数：7517", ((List<String>) mapBooks.get(str)).get(3)));
            list_dbs.add(GetBook("词数：5904", ((List<String>) mapBooks.get(str)).get(4)));
            list_dbs.add(GetBook("词数：2449", ((List<String>) mapBooks.get(str)).get(5)));
            list_dbs.add(GetBook("词数：3009", ((List<String>) mapBooks.get(str)).get(6)));
            list_dbs.add(GetBook("词数：5666", ((List<String>) mapBooks.get(str)).get(7)));
            list_dbs.add(GetBook("词数：949", ((List<String>) mapBooks.get(str)).get(8)));
        }
        mapDBs.put(str, list_dbs);

        str = "流行英语";
        list = new ArrayList<String>();
        list.add("新概念英语第一册");
        list.add("新概念英语第二册");
        list.add("新概念英语第三册");
        list.add("新概念英语第四册");
        list.add("许国璋英语第一册");
        list.add("许国璋英语第二册");
        list.add("许国璋英语第三册");
        list.add("许国璋英语第四册");
        list.add("职称考试英语A级");
        list.add("职称考试英语B级");
        list.add("职称考试英语C级");
        list.add("高教自考英语");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        // Without the flag only xgn1.db and xgn2.db are fixed. The remaining ten positions follow
        // the same GetBook pattern.
        if (m_bPurchased) {
            list_dbs.add("xgn1.db");
            list_dbs.add("xgn2.db");
            list_dbs.add("xgn3.db");
            list_dbs.add("xgn4.db");
            list_dbs.add("xgz1.db");
            list_dbs.add("xgz2.db");
            list_dbs.add("xgz3.db");
            list_dbs.add("xgz4.db");
            list_dbs.add("zca.db");
            list_dbs.add("zcb.db");
            list_dbs.add("zcc.db");
            list_dbs.add("gj.db");
        } else {
            list_dbs.add("xgn1.db");
            list_dbs.add("xgn2.db");
            list_dbs.add(GetBook("词数：1909", ((List<String>) mapBooks.get(str)).get(2)));
            list_dbs.add(GetBook("词数：1822", ((List<String>) mapBooks.get(str)).get(3)));
            list_dbs.add(GetBook("词数：791", ((List<String>) mapBooks.get(str)).get(4)));
            list_dbs.add(GetBook("词数：730", ((List<String>) mapBooks.get(str)).get(5)));
            list_dbs.add(GetBook("词数：846", ((List<String>) mapBooks.get(str)).get(6)));
            list_dbs.add(GetBook("词数：726", ((List<String>) mapBooks.get(str)).get(7)));
            list_dbs.add(GetBook("词数：6050", ((List<String>) mapBooks.get(str)).get(8)));
            list_dbs.add(GetBook("词数：4628", ((List<String>) mapBooks.get(str)).get(9)));
            list_dbs.add(GetBook("词数：2938", ((List<String>) mapBooks.get(str)).get(10)));
            list_dbs.add(GetBook("词数：1515", ((List<String>) mapBooks.get(str)).get(11)));
        }
        mapDBs.put(str, list_dbs);

        str = "专业英语";
        list = new ArrayList<String>();
        list.add("外贸英语第一册");
        list.add("外贸英语第二册");
        list.add("外贸英语第三册");
        list.add("外贸英语第四册");
        list.add("计算机英语");
        list.add("医学英语");
        list.add("商务英语");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        // Without the flag only wm1.db is fixed; positions 1 to 6 are resolved through GetBook.
        if (m_bPurchased) {
            list_dbs.add("wm1.db");
            list_dbs.add("wm2.db");
            list_dbs.add("wm3.db");
            list_dbs.add("wm4.db");
            list_dbs.add("jsj.db");
            list_dbs.add("yx.db");
            list_dbs.add("sw.db");
        } else {
            list_dbs.add("wm1.db");
            list_dbs.add(GetBook("词数：1999", ((List<String>) mapBooks.get(str)).get(1)));
            list_dbs.add(GetBook("词数：2000", ((List<String>) mapBooks.get(str)).get(2)));
            list_dbs.add(GetBook("词数：1989", ((List<String>) mapBooks.get(str)).get(3)));
            list_dbs.add(GetBook("词数：3126", ((List<String>) mapBooks.get(str)).get(4)));
            list_dbs.add(GetBook("词数：2725", ((List<String>) mapBooks.get(str)).get(5)));
            list_dbs.add(GetBook("词数：2352", ((List<String>) mapBooks.get(str)).get(6)));
        }
        mapDBs.put(str, list_dbs);

        str = "分级英语";
        list = new ArrayList<String>();
        list.add("一级词汇");
        list.add("二级词汇");
        list.add("三级词汇");
        list.add("四级词汇");
        list.add("五级词汇");
        list.add("六级词汇");
        list.add("七级词汇");
        list.add("八级词汇");
        list.add("九级词汇");
        list.add("十级词汇");
        list.add("十一级词汇");
        list.add("十二级词汇");
        list.add("十三级词汇");
        list.add("十四级词汇");
        list.add("十五级词汇");
        list.add("十六级词汇");
        list.add("十七级词汇");
        list.add("十八级词汇");
        list.add("十九级词汇");
        list.add("二十级词汇");
        mapBooks.put(str, list);
        list_dbs = new ArrayList<String>();
        if (m_bPurchased) {
            list_dbs.add("fj1.db");
            list_dbs.add("fj2.db");
            list_dbs.add("fj3.db");
            list_dbs.add("fj4.db");
            list_dbs.add("fj5.db");
            list_dbs.add("fj6.db");
            list_dbs.add("fj7.db");
            list_dbs.add("fj8.db");
            list_dbs.add("fj9.db");
            list_dbs.add("fj10.db");
            list_dbs.add("fj11.db");
            list_dbs.add("fj12.db");
            list_dbs.add("fj13.db");
            list_dbs.add("fj14.db");
            list_dbs.add("fj15.db");
            list_dbs.add("fj16.db");
            list_dbs.add("fj17.db");
            list_dbs.add("fj18.db");
            list_dbs.add("fj19.db");
            list_dbs.add("fj20.db");
        } else {
            list_dbs.add("fj1.db");
            list_dbs.add("fj2.db");
            list_dbs.add("fj3.db");
            list_dbs.add("fj4.db");
            list_dbs.add("fj5.db");
            list_dbs.add(GetBook("词数：913", ((List<String>) mapBooks.get(str)).get(5)));
            list_dbs.add(GetBook("词数：934", ((List<String>) mapBooks.get(str)).get(6)));
            list_dbs.add(GetBook("词数：945", ((List<String>) mapBooks.get(str)).get(7)));
            list_dbs.add(GetBook("词数：920", ((List<String>) mapBooks.get(str)).get(8)));
            list_dbs.add(GetBook("词数：909", ((List<String>) mapBooks.get(str)).get(9)));
            list_dbs.add(GetBook("词数：956", ((List<String>) mapBooks.get(str)).get(10)));
            list_dbs.add(GetBook("词数：891", ((List<String>) mapBooks.get(str)).get(11)));
            list_dbs.add(GetBook("词数：861", ((List<String>) mapBooks.get(str)).get(12)));
            list_dbs.add(GetBook("词数：871", ((List<String>) mapBooks.get(str)).get(13)));
            list_dbs.add(GetBook("词数：900", ((List<String>) mapBooks.get(str)).get(14)));
            list_dbs.add(GetBook("词数：883", ((List<String>) mapBooks.get(str)).get(15)));
            list_dbs.add(GetBook("词数：824", ((List<String>) mapBooks.get(str)).get(16)));
            list_dbs.add(GetBook("词数：850", ((List<String>) mapBooks.get(str)).get(17)));
            list_dbs.add(GetBook("词数：848", ((List<String>) mapBooks.get(str)).get(18)));
            list_dbs.add(GetBook("词数：833", ((List<String>) mapBooks.get(str)).get(19)));
        }
        mapDBs.put(str, list_dbs);
    }

    /**
     * Looks up the options row whose keyname is "book_" plus the book name. If that row exists,
     * its field 2 replaces the default and the book becomes selectable. Otherwise the "词数："
     * default is returned, which marks the book for the buy screen. For example, GetBook("词数：579",
     * "高中英语第三册") queries keyname 'book_高中英语第三册' and, with no row, returns "词数：579".
     */
    private String GetBook(String strDefault, String strBookname) {
        WordsTool tool = new WordsTool();
        String strSQL  = String.format("select * from [options] where [keyname]='book_%s'", strBookname);
        if ( tool.OpenDB(this, "options.db", strSQL) ) {
            strDefault = tool.GetField(2);
        }
        // CloseDB runs whether or not the query opened, as in the other lookups.
        tool.CloseDB();

        return strDefault;
    }
}
