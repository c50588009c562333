/*
 * Lists the current user's words from userwords.db with check marks. A tap flips a mark and
 * records the word in m_removeList through WordsTool.UpdateRemovedUserwordsList. Leaving by back
 * or the exit item passes that list to WordsTool.SaveRemovedUserwordsList and returns result code
 * 100 with restoreCuruser set. The learn item opens MainLearnActivity on userwords.db.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One word list (the current user in userwords.db). A tap marks or unmarks a word; unmarked words
 * are deleted when the screen is left.
 */
public class MainWordsActivity extends AppCompatActivity {
    public static String strStatus = "";
    public static String bookName = "";

    private List<Map<String, Object>> mData; //数据源
    private MyAdapter adapter;
    /**
     * Words toggled on this screen; it starts empty, and the marks are drawn from it.
     */
    private List<String> m_removeList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_words);
        strStatus = "created";
        setTitle(bookName);

        ListView list = (ListView) findViewById(R.id.listView);
        mData = getData();
        adapter = new MyAdapter(this, mData);
        adapter.SetType("words_check");
        // Check data is built once at creation; after that, taps change the adapter's selection
        // directly.
        adapter.SetCheckData(getCheckData());
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 切换勾选标记，并记录要删除的单词
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                WordsTool.UpdateRemovedUserwordsList(mData.get(position).get("title").toString(), m_removeList);
            }
        });
    }

    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        WordsTool tool = new WordsTool();
        // 读取当前的用户名字
        String strCuruser = "";
        // Column 2 of the curuser row names the list's owner; if there is no row, "" is used.
        String strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        tool.CloseDB();

        // 逐条读取当前生词库的单词
        strSQL = "select * from [wordslist] where [user]=?";
        boolean bret = tool.OpenDB(this, "userwords.db", strSQL, new String[]{strCuruser});
        while (bret) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", tool.GetField(1));
            // This database stores the meaning as encoded text, so it goes through GetDecodeText.
            map.put("info", NdkJniUtils.ConvertYinbiao(tool.GetField(2)) + " " + WordsTool.GetDecodeText(tool.GetField(3)));
            list.add(map);

            bret = tool.MoveNext();
        }
        tool.CloseDB();

        return list;
    }

    // "check" 表示保留，其它表示删除
    private List<String> getCheckData() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < mData.size(); i++) {
            // A row is shown checked (kept) when its word is not in m_removeList.
            if (WordsTool.isNotInRemovedUserwordsList(mData.get(i).get("title").toString(), m_removeList) == 1) {
                list.add("check");
            } else {
                list.add("uncheck");
            }
        }
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_words, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_learn) {
            // 学习当前生词库
            MainLearnActivity.bookName = bookName;
            MainLearnActivity.dbName = "userwords.db";
            // Level 1 is set for form's sake; MainLearnActivity's initData queries userwords.db by
            // user and never uses nBookPage for it.
            MainLearnActivity.nBookPage = 1;
            Intent i = new Intent(this, MainLearnActivity.class);
            startActivity(i);
        } else if (id == R.id.action_exit) {
            clickBack();
        } else {
            return super.onOptionsItemSelected(item);
        }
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

    private void clickBack() {
        // 删除去掉勾选的单词
        WordsTool.SaveRemovedUserwordsList(this, m_removeList);

        // 通知WordsFragment恢复原来的当前词库
        Intent intent = new Intent();
        // setResult has to come before finish for the caller to receive it.
        intent.putExtra("restoreCuruser", "true");
        setResult(100, intent);
        strStatus = "";
        finish();
    }
}
