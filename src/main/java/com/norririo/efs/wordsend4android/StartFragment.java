/*
 * Shows the levels of the selected word book as a grid, lets the user pick a level, and starts the
 * learn or quiz activity for it, possibly after an interstitial ad. onCreateView inflates the
 * layout and calls initView, which sets up the ad and fills the grid from getData; the first time,
 * it also starts a remote options download. That download comes back through onTaskCompleted,
 * which stores the options and sets the update flag and download URL that checkUpdate reads before
 * any launch. The click handlers record the clicked button so the ad's close listener can finish
 * the same action. Book and database names are static fields shared with MainTabsActivity and the
 * launched activities.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StartFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class StartFragment extends Fragment implements TaskCompleted {

    /**
     * Argument key under which newInstance stores its text.
     */
    public static final String TYPE = "type";
    private OnFragmentInteractionListener mListener;

    /**
     * Static, so it is shared by every instance; initView sets it to "created".
     */
    public static String strStatus="";

    /**
     * Static default book; newInstance and reloadData overwrite both names with MainTabsActivity's
     * values.
     */
    public static String bookName="大学英语四级精选";
    public static String dbName="cet4_part.db";
    private String DATABASE_PATH= MainTabsActivity.DATABASE_PATH;
    /**
     * Words per level; getData divides the word count by this to get the level count.
     */
    private int nCountPerPage= MainTabsActivity.COUNT_PER_PAGE;
    /**
     * Level count from getData; 0 if the word count query fails.
     */
    private int m_nPages=0;
    /**
     * Highest level passed, read from userbook in getData; 0 when no row is found.
     */
    private int m_nLastOKPage=0;
    /**
     * One-based selected level; the grid's zero-based selection is this minus one.
     */
    private int m_nCurPage=1;
    private GridView gridview ;
    private List<Map<String, Object>> mData;
    private MyAdapter adapter;

    private InterstitialAd mInterstitialAd;//插页式广告
    /**
     * Set from the remote "needupdate" option: 1 prompts but continues, 2 blocks launches (see
     * checkUpdate).
     */
    private int m_nNeedUpdate=0;
    private String m_strDownloadURL="http://www.vendor.example/wordsend.html";
    /**
     * Instance flag, so a recreated view of the same fragment does not download the options again,
     * but a new fragment instance does.
     */
    private boolean mReadOption=false;
    /**
     * Set by OnLearnClick and OnQuizClick before the ad is shown, then read in onAdClosed to
     * choose which activity to open.
     */
    private View mClickedView;//保存点击view

    /**
     * Only "serveroptions" results are handled: the options are saved first, then forwarded to the
     * host activity if it also implements TaskCompleted.
     */
    @Override
    public void onTaskCompleted(String values, String type)
    {
        if( type.equals("serveroptions"))
        {
            SaveOptions(values);
            if( getMyActivity() instanceof TaskCompleted ) ((TaskCompleted)getMyActivity()).onTaskCompleted(values, type);
        }
    }

    /**
     * Loading runs asynchronously; a failure is only logged by the listener set in initView, and
     * isLoaded stays false, so the click handlers launch directly.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new
                AdRequest.Builder()
                .addTestDevice("")
                .build();
        mInterstitialAd.loadAd(adRequest);
        Log.d("测试代码","StartFragment requestNewInterstitial");
    }

    /**
     * Needs parentView already inflated, so it must run after inflate in onCreateView.
     */
    private void initView()
    {
        strStatus="created";

        // Runs before getData queries dbName below.
        WordsTool.ProcessDataBase(getMyActivity(), DATABASE_PATH,dbName);

        mInterstitialAd = new InterstitialAd(getMyActivity());
        String value=getString(R.string.interstitial_ad_unit_id);
        mInterstitialAd.setAdUnitId(value);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // When an ad was shown, the click handler returned without launching, so the
                // action continues here once the ad is closed.
                if( !checkUpdate() ) {
                    if (R.id.LearnButton == mClickedView.getId() ) {
                        MainLearnActivity.bookName = bookName;
                        MainLearnActivity.dbName = dbName;
                        MainLearnActivity.nBookPage = m_nCurPage;
                        Intent i = new Intent(getMyActivity(), MainLearnActivity.class);
                        startActivity(i);
                    }
                    else if( R.id.QuizButton == mClickedView.getId() ) {
                        // Quiz gating: with m_nLastOKPage 2, levels 1 to 3 may be quizzed;
                        // selecting level 4 gives 4 > 3 and a message asking the user to pass the
                        // first 3 levels.
                        if( m_nCurPage>m_nLastOKPage+1)
                        {
                            String str=String.format("您目前无法进入此关进行测试，请先通过前面%d关。",m_nCurPage-1);
                            WordsTool.messageDialog(getMyActivity(), str);
                        }
                        else {
                            MainQuizActivity.bookName = bookName;
                            MainQuizActivity.dbName = dbName;
                            MainQuizActivity.nBookPage = m_nCurPage;
                            Intent i = new Intent(getMyActivity(), MainQuizActivity.class);
                            startActivity(i);
                        }
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                String str=String.format("Interstitial onAdFailedToLoad: %d",errorCode);
                Log.d("测试代码",str);
            }
        });

        // Reads two flags from options.db; the value is taken from field index 2 of the matching
        // row.
        WordsTool tool=new WordsTool();
        String needinter="";
        String sql=String.format("select * from [options] where [keyname]='server_admobInterstitial'");
        if(tool.OpenDB(getMyActivity(), "options.db", sql))
        {
            needinter=tool.GetField(2);
        }
        String needinterrand="";
        sql=String.format("select * from [options] where [keyname]='server_admobInterstitialRandomMax'");
        if(tool.OpenDB(getMyActivity(), "options.db", sql))
        {
            needinterrand=tool.GetField(2);
        }
        tool.CloseDB();
        if( needinter.equals("1") )
        {
            int nMax=1;
            // Integer.parseInt throws NumberFormatException if the stored value is not numeric.
            if( needinterrand.length()>0 ) nMax =  Integer.parseInt(needinterrand);
            WordsTool.getRandomInt(nMax);
        }

        // Icon font for the glyphs on the two buttons.
        Typeface tf=Typeface.createFromAsset(getResources().getAssets(),"FontAwesome.ttf");
        Button bt=(Button)parentView.findViewById(R.id.LearnButton);
        bt.setTypeface(tf);
        Button bt1=(Button)parentView.findViewById(R.id.QuizButton);
        bt1.setTypeface(tf);

        gridview=(GridView)parentView.findViewById(R.id.gridview);
        // getData also resets and recomputes m_nCurPage, so the selection below highlights the
        // level to resume.
        mData = getData();
        adapter=new MyAdapter(getMyActivity(),mData);
        adapter.SetType("grid");
        adapter.setSelectItem(m_nCurPage-1);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new ItemClickListener());

    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment StartFragment.
     */
    public static StartFragment newInstance(String text) {
        // Also copies the current book from MainTabsActivity into the static fields, which affects
        // every instance.
        StartFragment fragment = new StartFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, text);
        fragment.setArguments(args);

        dbName=MainTabsActivity.dbName;
        bookName=MainTabsActivity.bookName;
        return fragment;
    }
    public StartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private View parentView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("测试代码", "StartFragment onCreateView");
        // attachToRoot is false; the fragment manager attaches the returned view.
        parentView= inflater.inflate(R.layout.fragment_start, container, false);

        initView();

        //防止重复配置
        if( !mReadOption )
        {
            mReadOption=true;
            //读取远程配置开关（初始仅执行一次）
            String strURL ="https://www.vendor.example/wordsend_android10.txt";
            // The task tags its result "serveroptions", which onTaskCompleted matches.
            AsyncDownloadTask task=new AsyncDownloadTask();
            task.SetListener(this);
            task.execute("serveroptions",strURL);
        }

        return parentView;
    }

    /**
     * Forwards the URI only when a listener has been set.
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
        // With the cached activity cleared, getMyActivity falls back to getActivity.
        mActivity=null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Caches the host so getMyActivity can return it.
        mActivity=activity;
        Log.d("测试代码", "StartFragment onAttach");
    }
    private Activity mActivity = null;
    private Activity getMyActivity()
    {
        return mActivity!=null?mActivity:getActivity();
    }

    /**
     * Returns "" for a missing key or a JSONException, so callers treat an empty result as absent.
     */
    private String getJSonString(JSONObject jsonObject,String strKey)
    {
        try {
            if(jsonObject.has(strKey)) {
                return jsonObject.getString(strKey);
            }
        }
        catch (JSONException ex)
        {
        }
        return "";
    }

    /**
     * Expects a top-level "options" object and stores each key/value pair in the options database.
     * A JSONException stops the loop silently, keeping pairs already saved. Empty "downloadurl" or
     * "needupdate" values leave the current fields unchanged; a non-numeric "needupdate" throws
     * NumberFormatException, which this catch does not handle.
     */
    private void SaveOptions(String strValues)
    {
        try {
            Log.d("测试代码", "StartFragment SaveOptions");
            JSONObject json = new JSONObject(strValues);
            JSONObject jsonOptions = json.getJSONObject("options");

            Iterator it = jsonOptions.keys();
            // 遍历jsonObject数据，保存到options数据库
            while (it.hasNext())
            {
                String key = it.next().toString();
                String value=getJSonString(jsonOptions, key);
                WordsTool.SaveToOptionsDB(getMyActivity(), key, value);
                Log.d("测试代码", "keyvalue: " + key + ":" + value);
            }
            String strDownloadURL=getJSonString(jsonOptions,"downloadurl");
            if( strDownloadURL.length()>0) m_strDownloadURL=strDownloadURL;
            String strNeedUpdate=getJSonString(jsonOptions,"needupdate");
            if( strNeedUpdate.length()>0) m_nNeedUpdate=Integer.parseInt(strNeedUpdate);

        } catch (JSONException e) {
        }
    }
    //更新检测
    private boolean checkUpdate()
    {
        // Returns true only for flag 2, so callers skip the launch. Flag 1 shows the message and
        // opens the download page, but returns false so the launch still goes ahead. Any other
        // value does nothing.
        boolean bOK=false;
        if( m_nNeedUpdate==1 )
        {
            //弹出提示后继续
            WordsTool.messageDialog(getMyActivity(), "边走边听背单词已有新版本，请在跳转页面下载后重新安装！");
            Uri uri = Uri.parse(m_strDownloadURL);
            Intent intent= new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        else if( m_nNeedUpdate==2 )
        {
            WordsTool.messageDialog(getMyActivity(), "此版本已过期，请在跳转页面下载新版本后重新安装！");
            Uri uri = Uri.parse(m_strDownloadURL);
            Intent intent= new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            bOK=true;
        }
        return bOK;
    }

    private List<Map<String, Object>> getData()
    {
        // Resets paging state so a failed query leaves 0 levels, level 1 selected and none passed.
        m_nPages=0;
        m_nCurPage=1;
        m_nLastOKPage=0;
        WordsTool tool=new WordsTool();
        String sql=String.format("select count(*) from [wordslist]");
        if(tool.OpenDB(getMyActivity(), dbName, sql))
        {
            int nCount=Integer.parseInt(tool.GetField(0));
            // Ceiling division: 95 words at 20 per page gives 4 with remainder 15, so 5 levels.
            m_nPages=nCount/nCountPerPage;
            if( (nCount%nCountPerPage)>0 ) m_nPages++;
        }
        tool.CloseDB();

        String curuser="";
        sql=String.format("select * from [options] where [keyname]='curuser'");
        if(tool.OpenDB(getMyActivity(), "options.db", sql))
        {
            curuser=tool.GetField(2);
        }
        tool.CloseDB();
        curuser="";
        // Rows are sorted by bookpage descending, so the first row holds the highest level passed,
        // read from field index 3.
        sql=String.format("select * from [userbook] where [user]='%s' and [book]='%s' order by bookpage DESC ",curuser,dbName);
        if(tool.OpenDB(getMyActivity(), "options.db", sql))
        {
            m_nLastOKPage=Integer.parseInt(tool.GetField(3));
            m_nCurPage=m_nLastOKPage+1;
            // Clamps the resume level: with 5 of 5 levels passed, 6 becomes 5.
            if(m_nCurPage>m_nPages) m_nCurPage=m_nPages;//配置错误时，防止异常
        }
        tool.CloseDB();

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // One entry per level with the "title" and "info" keys that MyAdapter displays; levels up
        // to m_nLastOKPage are marked passed.
        for (int i = 1; i <= m_nPages; ++i) {
            Map<String, Object> map = new HashMap<String, Object>();
            String str="未通过";
            if( i<=m_nLastOKPage) str="已通过";
            map.put("title", "第"+i+"关");
            map.put("info", str);
            list.add(map);
        }
        return list;
    }

    /**
     * If an ad is loaded, it is shown and the listener finishes the launch; otherwise the update
     * check runs here and the level is handed over through MainLearnActivity's static fields
     * before the activity starts from ac.
     */
    public void OnLearnClick(View v,Activity ac)
    {
        mClickedView=v;
        if( mInterstitialAd!=null && mInterstitialAd.isLoaded() ){
            mInterstitialAd.show();//这里也弹广告的，具体执行在初始化函数中注册
            //..... 直接退出，广告触发独立进入下一个界面
        }
        else
        {
            //广告暂不显示时，需要处理问题
            if( !checkUpdate() ) {

                if (R.id.LearnButton == v.getId() ) {
                    MainLearnActivity.bookName = bookName;
                    MainLearnActivity.dbName = dbName;
                    MainLearnActivity.nBookPage = m_nCurPage;
                    Intent i = new Intent(ac, MainLearnActivity.class);
                    ac.startActivity(i);
                }
            }
        }
    }
    /**
     * Same flow as OnLearnClick, but for the quiz button, with the same gating on levels passed.
     */
    public void OnQuizClick(View v,Activity ac)
    {
        mClickedView=v;
        if( mInterstitialAd!=null && mInterstitialAd.isLoaded() ){
            mInterstitialAd.show();
        }
        else
        {
            //广告暂不显示时，需要处理问题
            if( !checkUpdate() ) {
                if (R.id.QuizButton == v.getId() ) {
                    if( m_nCurPage>m_nLastOKPage+1)
                    {
                        String str=String.format("您目前无法进入此关进行测试，请先通过前面%d关。",m_nCurPage-1);
                        WordsTool.messageDialog(getMyActivity(), str);
                    }
                    else {
                        MainQuizActivity.bookName = bookName;
                        MainQuizActivity.dbName = dbName;
                        MainQuizActivity.nBookPage = m_nCurPage;
                        Intent i = new Intent(ac, MainQuizActivity.class);
                        ac.startActivity(i);
                    }
                }
            }
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
    /**
     * Selecting a cell changes m_nCurPage, which the learn and quiz launches and the quiz gating
     * use.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent,//The AdapterView where the click happened
                                View view,//The view within the AdapterView that was clicked
                                int position,//The position of the view in the adapter
                                long id//The row id of the item that was clicked
        ) {
            m_nCurPage=position+1;
            adapter.setSelectItem(position);
            // Makes the grid redraw so the new highlight shows.
            adapter.notifyDataSetInvalidated();
        }

    }

    public void reloadData(boolean bForce)
    {
        // Reloads only when forced or when MainTabsActivity's book has changed.
        if( bForce || !dbName.equals(MainTabsActivity.dbName)) {
            dbName = MainTabsActivity.dbName;
            bookName = MainTabsActivity.bookName;
            if( gridview==null )
            {
                if(parentView==null)
                {
                    // Before the view exists there is no grid to refill; the static names were
                    // already updated, so initView will use the new book.
                    return;
                }
                gridview = (GridView)parentView.findViewById(R.id.gridview);
            }

            mData = getData();
            adapter = new MyAdapter(getMyActivity(), mData);
            adapter.SetType("grid");
            adapter.setSelectItem(m_nCurPage - 1);
            gridview.setAdapter(adapter);
        }
    }
}
