/*
 * Builds a vocabulary screen with one row per category; each category also has a list of books,
 * and each book is paired with either a word-database file name or a preset word-count label. When
 * the view is created, it reads options.db to set a purchase flag. initBooks then fills parallel
 * title and database tables from that flag, and the category rows are shown through MyAdapter.
 * getData and resetData turn the tables into adapter rows, opening listed databases to count their
 * words, and GetBook supplies per-book values from options.db. Tapping a row hands its title to
 * MainBooksActivity through a static field and starts that activity.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View parentView;
    public static final String TYPE = "type";
    /**
     * Maps each category label to its List<String> of book titles. initBooks fills it and getData
     * reads it under the same key.
     */
    private Map<String,Object> mapBooks;
    /**
     * Maps each category label to a list parallel to the titles in mapBooks. Index i holds either
     * a database file name or a word-count label, so both lists must keep the same order, and this
     * one needs at least as many entries.
     */
    private Map<String,Object> mapDBs;
    /**
     * The rows the current adapter was built from. Item clicks index into it by position, so it
     * must be replaced together with the adapter.
     */
    private List<Map<String, Object>> mData;
    private MyAdapter adapter;
    public static String bookName = "";
    public static String dbName = "cet4_part.db";
    /**
     * Public static fields are shared by every instance and readable from other classes; initVIew
     * sets this one to created each time the view is built.
     */
    public static String strStatus = "";
    public static int nBookPage = 1;
    /**
     * While this equals the all-categories label, getData returns the eight category rows; any
     * other value is looked up as a key in mapBooks and mapDBs. Being static, it keeps its value
     * across fragment instances.
     */
    private static String strSelected = "词库";
    /**
     * Copied once when the instance is constructed, so a later reassignment of
     * MainTabsActivity.DATABASE_PATH is not seen here.
     */
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;
    private OnFragmentInteractionListener mListener;
    /**
     * Set by onAttach(Activity) and cleared in onDetach; getMyActivity falls back to getActivity
     * while it is null.
     */
    private Activity  mActivity;
    /**
     * Starts false. initVIew may change it from options.db, and it must be settled before
     * initBooks reads it to choose file names or labels.
     */
    private boolean m_bPurchased = false;

    public BookFragment() {
        // Required empty public constructor
    }

    /**
     * Creates an instance with both strings stored in its arguments bundle, which the framework
     * keeps when it re-creates the fragment.
     */
    public static BookFragment newInstance(String param1, String param2) {
        BookFragment fragment = new BookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_book, container, false);
        // Looks views up in parentView, so it must run after the inflation above.
        initVIew();
        return parentView;
    }

    private void initVIew(){
        strStatus = "created";

        WordsTool tool = new WordsTool();
        // Field 2 of the matching options row holds the value. Only "0" and "1" change the flag;
        // any other value, or a failed open, leaves it as it was.
        String strSQL = String.format("select * from [options] where [keyname]='server_booksfree'");
        if(tool.OpenDB(getMyActivity(), "options.db", strSQL)){
            String booksfree = tool.GetField(2);
            if(booksfree.equals("0")){
                m_bPurchased = false;
            }
            if(booksfree.equals("1")){
                m_bPurchased = true;
            }
        }
        // CloseDB is called whether or not OpenDB succeeded.
        tool.CloseDB();
        strSQL = String.format("select * from [options] where [keyname]='buy_date'");
        if(tool.OpenDB(getMyActivity(), "options.db", strSQL)){
            String buydate = tool.GetField(2);
            // An empty buy_date skips the date check entirely.
            if(buydate.length()>0){
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String strDate = formatter.format(curDate);
                // Both values are yyyyMMdd digit strings of the same width, so comparing them as
                // integers orders them by calendar day. A stored day strictly before today sets
                // the flag; today or a later day leaves it unchanged. A non-numeric stored value
                // makes parseInt throw NumberFormatException.
                if(Integer.parseInt(buydate)<Integer.parseInt(strDate)){
                    m_bPurchased = true;
                }
            }
        }
        tool.CloseDB();


        // Must come after both flag checks, because initBooks picks each book's database entry
        // from m_bPurchased.
        initBooks();

        ListView list = (ListView)parentView.findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The adapter type "words_next" is the one used for category rows; resetData switches to
        // "books" when a single category is selected.
        mData = getData();
        adapter = new MyAdapter(getMyActivity(), mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Marks the tapped row and redraws the list. It then writes the row's title into
                // MainBooksActivity's static field before starting that activity, so the value is
                // already in place when the activity launches.
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                MainBooksActivity.bookName = mData.get(position).get("title").toString();
                Intent i = new Intent(getMyActivity(),MainBooksActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Forwards the uri only when a listener is set; onDetach resets it to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mActivity = null;
    }

    /**
     * The Activity overload keeps a direct reference for getMyActivity, while the Context overload
     * above only calls super.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        mActivity = activity;
    }
    /**
     * Prefers the reference saved in onAttach(Activity) and otherwise asks the framework; after
     * onDetach the result can be null.
     */
    private Activity getMyActivity(){
        if(mActivity == null) return getActivity();
        else return mActivity;
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Stores text under the public TYPE key in the arguments bundle.
     */
    public static BookFragment newInstance(String text) {
        BookFragment fragment = new BookFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE, text);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Builds adapter rows as maps with title and info keys; book rows also carry a db key. The
     * branch is chosen by strSelected.
     */
    private List<Map<String, Object>> getData(){
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        // Category rows have an empty info, and their titles are the same keys that initBooks
        // registers in mapBooks and mapDBs.
        if(strSelected.equals("词库")){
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
        }
        else{
            // The maps hold Object values, so the lists are cast back to List<String> unchecked. A
            // category missing from either map yields an empty list.
            List<String>listBooks = (List<String>) mapBooks.get(strSelected);
            List<String> listDBs = (List<String>) mapDBs.get(strSelected);
            if(listBooks==null || listDBs==null) return list;
            // Titles and database entries share index i, so a database list shorter than its title
            // list throws IndexOutOfBoundsException.
            for (int i = 0; i < listBooks.size(); i++) {
                String strCount = listDBs.get(i);
                // entries not yet holding a word count are database names; count their words
                if(strCount.indexOf("词数：")<0) {
                    // ProcessDataBase is called with DATABASE_PATH before the file is opened, and
                    // then the wordslist rows are counted. A count of, say, 600 becomes the label
                    // followed by 600 and a space. If OpenDB fails, the file name itself stays as
                    // the info text.
                    WordsTool.ProcessDataBase(getMyActivity(), DATABASE_PATH, listDBs.get(i));
                    WordsTool tool = new WordsTool();
                    String strSQL = String.format("select count(*) from [wordslist] ");
                    if(tool.OpenDB(getMyActivity(), listDBs.get(i), strSQL)){
                        strCount = String.format("词数：%s ", tool.GetField(0));
                    }
                    tool.CloseDB();
                }
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", listBooks.get(i));
                map.put("info", strCount);
                // db stores the raw entry, which for a locked book is the count label rather than
                // a file name.
                map.put("db", listDBs.get(i));
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Rebuilds rows from the current strSelected and installs a fresh adapter. The adapter type
     * follows the selection, so the category view and a book list are drawn differently.
     */
    private void resetData(){
        ListView list = (ListView)parentView.findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mData = getData();
        adapter = new MyAdapter(getMyActivity(), mData);
        if(strSelected.equals("词库"))
            adapter.SetType("words_next");
        else
            adapter.SetType("books");
        list.setAdapter(adapter);
    }

    /**
     * Fills both maps category by category: the title list first, then the parallel database list.
     * With m_bPurchased set, every entry is a file name. Otherwise, each category's leading books
     * keep their file names and the rest come from GetBook, which falls back to a fixed count
     * label.
     */
    private void initBooks(){
        mapBooks = new HashMap<String, Object>();
        mapDBs = new HashMap<String, Object>();

        String str = "小学英语";
        List<String>list = new ArrayList<String>() ;
        list.add("新版小学英语第一册") ;
        list.add("新版小学英语第二册") ;
        list.add("新版小学英语第三册") ;
        list.add("新版小学英语第四册") ;
        list.add("新版小学英语第五册") ;
        list.add("新版小学英语第六册") ;
        mapBooks.put(str,list) ;
        List<String>list1 = new ArrayList<String>() ;
        list1.add("newxx1.db") ;
        list1.add("newxx2.db") ;
        list1.add("newxx3.db") ;
        list1.add("newxx4.db") ;
        list1.add("newxx5.db") ;
        list1.add("newxx6.db") ;
        mapDBs.put(str,list1) ;

        str = "初中英语";
        list = new ArrayList<String>() ;
        list.add("新版初中英语第一册") ;
        list.add("新版初中英语第二册") ;
        list.add("新版初中英语第三册") ;
        list.add("初中英语第一册") ;
        list.add("初中英语第二册") ;
        list.add("初中英语第三册") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        list1.add("newcz1.db") ;
        list1.add("newcz2.db") ;
        list1.add("newcz3.db") ;
        list1.add("cz1.db") ;
        list1.add("cz2.db") ;
        list1.add("cz3.db") ;
        mapDBs.put(str,list1) ;

        str = "高中英语";
        list = new ArrayList<String>() ;
        list.add("高中英语第一册") ;
        list.add("高中英语第二册") ;
        list.add("高中英语第三册") ;
        list.add("高中英语第三册（选修）") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        // Each GetBook call passes the title at the same index as the slot it fills, so the
        // options key and the row match. Reordering titles therefore requires reordering these
        // calls.
        if(m_bPurchased) {
            list1.add("gz1.db");
            list1.add("gz2.db");
            list1.add("gz3.db");
            list1.add("gz3xx.db");
        }
        else{
            list1.add("gz1.db") ;
            list1.add("gz2.db") ;
            list1.add(GetBook("词数：579",((List<String>) mapBooks.get(str)).get(2))) ;//gz3.db
            list1.add(GetBook("词数：525",((List<String>) mapBooks.get(str)).get(3))) ;//gz3xx.db
        }
        mapDBs.put(str,list1) ;

        str = "大学英语";
        list = new ArrayList<String>() ;
        list.add("大学英语四级精选") ;
        list.add("大学英语四级") ;
        list.add("大学英语六级") ;
        list.add("大学英语四级（新大纲）") ;
        list.add("大学英语六级（新大纲）") ;
        list.add("大学英语词组") ;
        list.add("研究生入学考试词汇大纲") ;
        list.add("研究生入学考试词组精选") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        if(m_bPurchased) {
            list1.add("cet4_part.db");
            list1.add("cet4.db");
            list1.add("cet6.db");
            list1.add("newcet4.db");
            list1.add("newcet6.db");
            list1.add("cecz.db");
            list1.add("yjs.db");
            list1.add("yjscz.db");
        }
        else {
            // In this branch, the first book still gets its file name and is counted by getData;
            // the other seven get GetBook values.
            list1.add("cet4_part.db");
            list1.add(GetBook("词数：4615",((List<String>) mapBooks.get(str)).get(1))) ;//cet4.db
            list1.add(GetBook("词数：2089",((List<String>) mapBooks.get(str)).get(2))) ;//cet6.db
            list1.add(GetBook("词数：4352",((List<String>) mapBooks.get(str)).get(3))) ;//newcet4.db
            list1.add(GetBook("词数：1317",((List<String>) mapBooks.get(str)).get(4))) ;//newcet6.db
            list1.add(GetBook("词数：2145",((List<String>) mapBooks.get(str)).get(5))) ;//cecz.db
            list1.add(GetBook("词数：5421",((List<String>) mapBooks.get(str)).get(6))) ;//yjs.db
            list1.add(GetBook("词数：757",((List<String>) mapBooks.get(str)).get(7))) ;//yjscz.db
        }
        mapDBs.put(str,list1) ;

        str = "留学英语";
        list = new ArrayList<String>() ;
        list.add("GRE词汇精选1000词") ;
        list.add("GRE词汇") ;
        list.add("GRE多义词精选") ;
        list.add("GRE词汇逆序精选") ;
        list.add("最新机考GRE词汇") ;
        list.add("GMAT词汇") ;
        list.add("TOEFL词汇精选") ;
        list.add("最新TOEFL词汇精选") ;
        list.add("TOEFL词组精选") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        if(m_bPurchased) {
            list1.add("gre_part.db");
            list1.add("gre.db");
            list1.add("gredyc.db");
            list1.add("grenx.db");
            list1.add("grecom.db");
            list1.add("gmat.db");
            list1.add("toefl.db");
            list1.add("toeflcom.db");
            list1.add("toeflcz.db");
        }
        else {
            list1.add("gre_part.db");
            list1.add(GetBook("词数：6715",((List<String>) mapBooks.get(str)).get(1))) ;//gre.db
            list1.add(GetBook("词数：429",((List<String>) mapBooks.get(str)).get(2))) ;//gredyc.db
            list1.add(GetBook("词数：7517",((List<String>) mapBooks.get(str)).get(3))) ;//grenx.db
            list1.add(GetBook("词数：5904",((List<String>) mapBooks.get(str)).get(4))) ;//grecom.db
            list1.add(GetBook("词数：2449",((List<String>) mapBooks.get(str)).get(5))) ;//gmat.db
            list1.add(GetBook("词数：3009",((List<String>) mapBooks.get(str)).get(6))) ;//toefl.db
            list1.add(GetBook("词数：5666",((List<String>) mapBooks.get(str)).get(7))) ;//toeflcom.db
            list1.add(GetBook("词数：949",((List<String>) mapBooks.get(str)).get(8))) ;//toeflcz.db
        }
        mapDBs.put(str,list1) ;

        str = "流行英语";
        list = new ArrayList<String>() ;
        list.add("新概念英语第一册") ;
        list.add("新概念英语第二册") ;
        list.add("新概念英语第三册") ;
        list.add("新概念英语第四册") ;
        list.add("许国璋英语第一册") ;
        list.add("许国璋英语第二册") ;
        list.add("许国璋英语第三册") ;
        list.add("许国璋英语第四册") ;
        list.add("职称考试英语A级") ;
        list.add("职称考试英语B级") ;
        list.add("职称考试英语C级") ;
        list.add("高教自考英语") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        if(m_bPurchased) {
            list1.add("xgn1.db");
            list1.add("xgn2.db");
            list1.add("xgn3.db");
            list1.add("xgn4.db");
            list1.add("xgz1.db");
            list1.add("xgz2.db");
            list1.add("xgz3.db");
            list1.add("xgz4.db");
            list1.add("zca.db");
            list1.add("zcb.db");
            list1.add("zcc.db");
            list1.add("gj.db");
        }
        else {
            list1.add("xgn1.db");
            list1.add("xgn2.db");
            list1.add(GetBook("词数：1909",((List<String>) mapBooks.get(str)).get(2))) ;//xgn3.db
            list1.add(GetBook("词数：1822",((List<String>) mapBooks.get(str)).get(3))) ;//xgn4.db
            list1.add(GetBook("词数：791",((List<String>) mapBooks.get(str)).get(4))) ;//xgz1.db
            list1.add(GetBook("词数：730",((List<String>) mapBooks.get(str)).get(5))) ;//xgz2.db
            list1.add(GetBook("词数：846",((List<String>) mapBooks.get(str)).get(6))) ;//xgz3.db
            list1.add(GetBook("词数：726",((List<String>) mapBooks.get(str)).get(7))) ;//xgz4.db
            list1.add(GetBook("词数：6050",((List<String>) mapBooks.get(str)).get(8))) ;//zca.db
            list1.add(GetBook("词数：4628",((List<String>) mapBooks.get(str)).get(9))) ;//zcb.db
            list1.add(GetBook("词数：2938",((List<String>) mapBooks.get(str)).get(10))) ;//zcc.db
            list1.add(GetBook("词数：1515",((List<String>) mapBooks.get(str)).get(11))) ;//gj.db
        }
        mapDBs.put(str,list1) ;

        str = "专业英语";
        list = new ArrayList<String>() ;
        list.add("外贸英语第一册") ;
        list.add("外贸英语第二册") ;
        list.add("外贸英语第三册") ;
        list.add("外贸英语第四册") ;
        list.add("计算机英语") ;
        list.add("医学英语") ;
        list.add("商务英语") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        if(m_bPurchased) {
            list1.add("wm1.db");
            list1.add("wm2.db");
            list1.add("wm3.db");
            list1.add("wm4.db");
            list1.add("jsj.db");
            list1.add("yx.db");
            list1.add("sw.db");
        }
        else {
            list1.add("wm1.db");
            list1.add(GetBook("词数：1999",((List<String>) mapBooks.get(str)).get(1))) ;//wm2.db
            list1.add(GetBook("词数：2000",((List<String>) mapBooks.get(str)).get(2))) ;//wm3.db
            list1.add(GetBook("词数：1989",((List<String>) mapBooks.get(str)).get(3))) ;//wm4.db
            list1.add(GetBook("词数：3126",((List<String>) mapBooks.get(str)).get(4))) ;//jsj.db
            list1.add(GetBook("词数：2725",((List<String>) mapBooks.get(str)).get(5))) ;//yx.db
            list1.add(GetBook("词数：2352",((List<String>) mapBooks.get(str)).get(6))) ;//sw.db
        }
        mapDBs.put(str,list1) ;

        str = "分级英语";
        list = new ArrayList<String>() ;
        list.add("一级词汇") ;
        list.add("二级词汇") ;
        list.add("三级词汇") ;
        list.add("四级词汇") ;
        list.add("五级词汇") ;
        list.add("六级词汇") ;
        list.add("七级词汇") ;
        list.add("八级词汇") ;
        list.add("九级词汇") ;
        list.add("十级词汇") ;
        list.add("十一级词汇") ;
        list.add("十二级词汇") ;
        list.add("十三级词汇") ;
        list.add("十四级词汇") ;
        list.add("十五级词汇") ;
        list.add("十六级词汇") ;
        list.add("十七级词汇") ;
        list.add("十八级词汇") ;
        list.add("十九级词汇") ;
        list.add("二十级词汇") ;
        mapBooks.put(str,list) ;
        list1 = new ArrayList<String>() ;
        if(m_bPurchased) {
            list1.add("fj1.db");
            list1.add("fj2.db");
            list1.add("fj3.db");
            list1.add("fj4.db");
            list1.add("fj5.db");
            list1.add("fj6.db");
            list1.add("fj7.db");
            list1.add("fj8.db");
            list1.add("fj9.db");
            list1.add("fj10.db");
            list1.add("fj11.db");
            list1.add("fj12.db");
            list1.add("fj13.db");
            list1.add("fj14.db");
            list1.add("fj15.db");
            list1.add("fj16.db");
            list1.add("fj17.db");
            list1.add("fj18.db");
            list1.add("fj19.db");
            list1.add("fj20.db");
        }
        else {
            // Here the first five levels keep file names, and GetBook is called for index 5
            // onward.
            list1.add("fj1.db");
            list1.add("fj2.db");
            list1.add("fj3.db");
            list1.add("fj4.db");
            list1.add("fj5.db");
            list1.add(GetBook("词数：913",((List<String>) mapBooks.get(str)).get(5))) ;//fj6.db
            list1.add(GetBook("词数：934",((List<String>) mapBooks.get(str)).get(6))) ;//fj7.db
            list1.add(GetBook("词数：945",((List<String>) mapBooks.get(str)).get(7))) ;//fj8.db
            list1.add(GetBook("词数：920",((List<String>) mapBooks.get(str)).get(8))) ;//fj9.db
            list1.add(GetBook("词数：909",((List<String>) mapBooks.get(str)).get(9))) ;//fj10.db
            list1.add(GetBook("词数：956",((List<String>) mapBooks.get(str)).get(10))) ;//fj11.db
            list1.add(GetBook("词数：891",((List<String>) mapBooks.get(str)).get(11))) ;//fj12.db
            list1.add(GetBook("词数：861",((List<String>) mapBooks.get(str)).get(12))) ;//fj13.db
            list1.add(GetBook("词数：871",((List<String>) mapBooks.get(str)).get(13))) ;//fj14.db
            list1.add(GetBook("词数：900",((List<String>) mapBooks.get(str)).get(14))) ;//fj15.db
            list1.add(GetBook("词数：883",((List<String>) mapBooks.get(str)).get(15))) ;//fj16.db
            list1.add(GetBook("词数：824",((List<String>) mapBooks.get(str)).get(16))) ;//fj17.db
            list1.add(GetBook("词数：850",((List<String>) mapBooks.get(str)).get(17))) ;//fj18.db
            list1.add(GetBook("词数：848",((List<String>) mapBooks.get(str)).get(18))) ;//fj19.db
            list1.add(GetBook("词数：833",((List<String>) mapBooks.get(str)).get(19))) ;//fj20.db
        }
        mapDBs.put(str,list1) ;
    }

    /**
     * Queries options.db for the key book_ followed by the title and returns field 2 of that row,
     * or strDefault when the query cannot be opened. A stored value without the word-count label
     * is treated by getData as a database file name and counted; a stored label is shown as it is.
     */
    private String GetBook(String strDefault,String strBookname){
        WordsTool tool = new WordsTool();
        String strSQL = String.format("select * from [options] where [keyname]='book_%s'", strBookname);
        String strCount = strDefault;
        if(tool.OpenDB(getMyActivity(), "options.db", strSQL)){
            strCount = tool.GetField(2);
        }
        // CloseDB runs on both the success and the failure path before the value is returned.
        tool.CloseDB();
        return strCount;
    }


}
