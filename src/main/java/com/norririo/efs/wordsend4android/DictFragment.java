/*
 * Dictionary search tab. Every change to the search text re-queries the local word database by
 * prefix and rebuilds the list. When the search is not empty, the first row opens the online
 * dictionary screen. Any other non-blank row opens the learning screen for that word. Both screens
 * get their input through static fields set just before they are started. Blank rows pad the list
 * so it never looks empty.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictFragment extends Fragment {

    public static final String TYPE = "type";
    private View parentView;
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;
    private ListView list;
    private SearchView search_view;
    private String searchText = "";
    private Activity mActivity;
    /**
     * Also handed to MainLearnActivity, so the learning screen reads from the same database.
     */
    private static String dbName = "easydict.db";
    private static String bookName = "词典";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs in onCreate, before onCreateView calls getData, so the database is processed before
        // the first query.
        WordsTool.ProcessDataBase(getMyActivity(), MainTabsActivity.DATABASE_PATH, dbName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_dict, container, false);
        initVIew();
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Prefers the activity saved in onAttach and falls back to getActivity(), which can return
     * null while the fragment is detached.
     */
    private Activity getMyActivity() {

        Activity retActivity = null;
        if (mActivity != null) {
            retActivity = mActivity;
        } else {
            retActivity = getActivity();
        }

        return retActivity;
    }

    private void initVIew() {
        search_view = (SearchView) parentView.findViewById(R.id.searchView);
        search_view.setSubmitButtonEnabled(true);
        search_view.setQueryHint("输入单词查询");
        search_view.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        search_view.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The previous text is kept so the list scrolls back to the top only when the text
                // really changed.
                String strBak = searchText;
                searchText = newText;
                mData = getData(newText);
                adapter.SetAdapter(parentView.getContext(), mData);
                adapter.notifyDataSetChanged();

                // -1 clears the highlighted row, because the old position no longer matches the
                // new results.
                adapter.setSelectItem(-1);
                adapter.notifyDataSetInvalidated();
                if (!strBak.equals(newText)) {
                    list.smoothScrollToPosition(0);
                }
                return false;
            }
        });


        list = (ListView) parentView.findViewById(R.id.listView);

        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // An empty query yields 20 blank rows, so the list is filled before anything is typed.
        mData = getData("");
        adapter = new MyAdapter(parentView.getContext(), mData);
        adapter.SetType("words");

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Row 0 is the "网络词典" entry only while searchText is non-empty. With an empty
                // search, row 0 is a blank padding row and falls to the else branch.
                if (position == 0 && mData.size() > 0 && searchText.length() > 0) {

                    Intent i = new Intent(getMyActivity(), MainDictActivity.class);

                    MainDictActivity.mWord = searchText;
                    MainDictActivity.mType = 1;
                    DictFragment.this.startActivity(i);
                } else {
                    // Padding rows have an empty title, so clicks on them do nothing.
                    String strWord = (String) mData.get(position).get("title");
                    if (strWord.length() == 0) {
                        return;
                    }
                    adapter.setSelectItem(position);
                    adapter.notifyDataSetInvalidated();
                    // The word and its source are passed through static fields of
                    // MainLearnActivity, not through Intent extras.
                    MainLearnActivity.bookName = bookName;

                    MainLearnActivity.dbName = dbName;
                    MainLearnActivity.dictWord = strWord;
                    final Intent i = new Intent(getMyActivity(), MainLearnActivity.class);
                    DictFragment.this.startActivity(i);
                }

            }
        });

    }

    public static DictFragment newInstance(String type) {

        DictFragment fragment = new DictFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Non-empty input gives one online-dictionary row, then every prefix match, then blank rows.
     * Each map uses the keys "title" and "info" that the adapter reads.
     */
    private List<Map<String, Object>> getData(String strInput) {

        List<Map<String, Object>> list_ret = new ArrayList<Map<String, Object>>();



        if (strInput.length() > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", "网络词典");
            map.put("info", "查询 >>>");
            list_ret.add(map);

            // 单引号需转义，否则输入如 don't 时语句出错
            String strSQL = String.format("select * from [wordslist] where [word] like '%s%%' COLLATE NOCASE order by [word] ",
                strInput.replace("'", "''"));

            int row_count = 0;
            WordsTool wt = new WordsTool();
            boolean bret = wt.OpenDB(getMyActivity(), dbName, strSQL);
            while (bret) {
                map = new HashMap<String, Object>();
                String word = wt.GetField("word");
                String pron = wt.GetField("pron");
                // The info text is the converted pronunciation, a space, then the decoded Chinese
                // meaning.
                pron = NdkJniUtils.ConvertYinbiao(pron);

                String chinese = WordsTool.GetDecodeText(wt.GetField("chinese"));

                map.put("title", word);
                map.put("info", pron + " " + chinese);
                list_ret.add(map);

                bret = wt.MoveNext();
                row_count++;
            }
            wt.CloseDB();
            // The padding brings the number of result rows up to 20. Example: 3 matches add 17
            // blank rows, 21 rows in all with the header. 25 matches add none.
            for (int i = row_count; i < 20; i++) {

                map = new HashMap<String, Object>();

                map.put("title", "");
                map.put("info", "");
                list_ret.add(map);
            }
        } else {

            Map<String, Object> map = null;
            for (int i = 0; i < 20; i++) {

                map = new HashMap<String, Object>();

                map.put("title", "");
                map.put("info", "");
                list_ret.add(map);
            }
        }


        return list_ret;
    }
}
