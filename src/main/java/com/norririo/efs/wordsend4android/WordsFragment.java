/*
 * Lists the word-book names stored in the users table of options.db and lets the user open, add,
 * rename or delete one. getData reads the curuser row of the options table and every users row
 * into mData, padding it to at least twenty blank rows, and refreshList rebuilds the adapter from
 * that data after adds, renames and deletes and on every resume. A tap remembers the old curuser
 * in strSavedCuruser, saves the tapped name as selected and starts MainWordsActivity with request
 * code 100. onActivityResult can then put the remembered name back. Rename and delete also update
 * the related tables in options.db (and wordslist in userwords.db on rename) so other screens find
 * records under the new or remaining name.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WordsFragment extends Fragment {
    /**
     * Argument key under which newInstance stores its text; nothing in this class reads it back.
     */
    public static final String TYPE = "type";

    /**
     * Static, so it is shared by every instance and visible to other classes; initVIew sets it to
     * "created".
     */
    public static String strStatus = "";

    public static int nBookPage = 1;
    public static String bookName = "";
    private View parentView;
    private Activity mActivity;

    private MyAdapter adapter;
    /**
     * Index into mData of the selected row; set by getData when a row matches curuser, by a tap,
     * and by deleteUser, and read by delUser.
     */
    private int m_nCurSel = 0;

    public static String dbName = "cet4_part.db";
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;

    /**
     * Holds the curuser value as it was before a tap changed it; getData and refreshList also
     * overwrite it, and onActivityResult writes it back to the options table.
     */
    public static String strSavedCuruser = "";

    /**
     * Each map has "title" (the book name, empty for padding rows) and "info" (always empty here).
     */
    private List<Map<String, Object>> mData; //数据源



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_words, container, false);
        // initVIew looks up the list inside parentView, so it must run after the inflate above.
        this.initVIew();
        return parentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept here so getMyActivity can still return it when getActivity() does
        // not.
        mActivity = activity;
    }

    //getActivity()有时候是空，所以自己写了个
    private Activity getMyActivity() {
        if (null != mActivity) {
            return mActivity;
        } else {
            return getActivity();
        }
    }

    // 转义SQL字符串中的单引号
    private static String sqlEscape(String str) {
        // Doubles each single quote so a name such as it's becomes it''s inside the quoted SQL
        // literals built with String.format below; null passes through unchanged.
        return str == null ? null : str.replace("'", "''");
    }

    private void initVIew() {
        strStatus = "created";

        ListView list = (ListView) parentView.findViewById(R.id.listView);
        // Single choice mode lets the list keep one highlighted row, matching
        // adapter.setSelectItem in the click handler.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Besides building the rows, getData sets m_nCurSel to the row of the current book and
        // refreshes strSavedCuruser.
        mData = getData();
        adapter = new MyAdapter(parentView.getContext(), mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);

        adapter.notifyDataSetInvalidated();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // 初始化用何名字登录
                WordsTool tool = new WordsTool();
                // Field 2 of the curuser row holds the currently selected name; it is captured
                // before this tap overwrites it so it can be restored when MainWordsActivity
                // returns.
                String strSQL = String.format("select * from [options] where [keyname]='curuser'");
                if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
                    // 保存当前的用户名字
                    strSavedCuruser = tool.GetField(2);
                }
                // CloseDB runs whether or not OpenDB succeeded, so the tool is released on both
                // paths.
                tool.CloseDB();

                // 得到新的用户名字
                m_nCurSel = position;
                // 保存并进入单词选择
                String strUser = mData.get(m_nCurSel).get("title").toString();
                // Padding rows have an empty title, so tapping one stops here, after
                // strSavedCuruser has already been refreshed.
                if (strUser.length() == 0) {
                    return;
                }
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                // 保存用户到options数据库的users表和自动用户里面
                WordsTool.SaveSelUser(getMyActivity(), strUser);
                // 保存当前用户名，以便进入后使用
                MainWordsActivity.bookName = strUser;

                // MainWordsActivity.bookName is set just above, before the start, so the new
                // screen can read it; request code 100 is the value onActivityResult checks.
                Intent intent = new Intent(getMyActivity(), MainWordsActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        // The item ids 0 (delete) and 1 (rename) are the values onContextItemSelected compares
        // with getItemId().
        list.setOnCreateContextMenuListener(new AdapterView.OnCreateContextMenuListener(){

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("选择项");
                menu.add(0, 0, 0, "删除此词库");
                menu.add(0, 1, 0, "改名此词库");
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's id is cast to int and used directly as an index into mData.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int id = (int) info.id; //得到listview中的位置
        if (item.getItemId() == 0) {
            // 检查是否只有一个，则不能删除，提示一下（列表已补齐空行，只统计有名字的）
            int nCount = 0;
            // Padding rows are always present, so only non-empty titles are counted; for example
            // one book plus 19 blank rows gives nCount 1 and the delete is refused.
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).get("title").toString().length() > 0) {
                    nCount++;
                }
            }
            if (nCount == 1) {
                WordsTool.messageDialog(getMyActivity(), "请至少保留一个词库。");
            } else {
                // 单击确定则删除当前选中词库，否则取消
                String strUser = mData.get(id).get("title").toString();
                // Long-pressing a blank padding row leaves nothing to delete, so no dialog is
                // shown.
                if (strUser.length() > 0) {
                    deleteQuestionDialog(strUser);
                }
            }
        }
        if (item.getItemId() == 1) {
            // 得到选中用户名字，弹出改名框
            String strUser = mData.get(id).get("title").toString();
            renameUser(strUser);
        }
        return super.onContextItemSelected(item);
    }

    // 删除用户的时候，提示确认框
    private void deleteQuestionDialog(String strUser) {
        // Deletion happens only from the positive button; the negative button just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getMyActivity());
        builder.setMessage("你确实要删除选中的词库吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // 确认，则删除当前选中用户
                        deleteUser(strUser);
                    }
                });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Creates the fragment with the text stored under TYPE in its arguments bundle.
     */
    public static WordsFragment newInstance(String text) {
        WordsFragment fragment = new WordsFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the list rows from options.db: one per users row, then blank rows until there are 20.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        WordsTool tool = new WordsTool();
        // 读取当前的用户名字
        String strCuruser = "Mike";
        String strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        tool.CloseDB();

        // 保存当前的用户名字
        strSavedCuruser = strCuruser;

        // Counts the rows read, which drives both the selected index and how many blank rows are
        // added.
        int nRow = 0;

        // 逐条读取用户名字到列表中
        strSQL = String.format("select * from [users]");

        // Each pass reads the current row's field 1 as the book name and advances with MoveNext
        // until it returns false.
        boolean bret = tool.OpenDB(getMyActivity(), "options.db", strSQL);
        while (bret) {
            String str = tool.GetField(1);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", str);

            String strInfo = "";
            map.put("info", strInfo);

            list.add(map);

            if (str.equals(strCuruser)) {
                // 找到了当前选中词库，设置选中
                m_nCurSel = nRow;
            }

            nRow++;
            bret = tool.MoveNext();
        }
        tool.CloseDB();

        // 补齐记录到20条
        for (int i = nRow; i < 20; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", "");

            String strInfo = "";
            map.put("info", strInfo);

            list.add(map);
        }

        return list;
    }


    /**
     * Public entry for adding a book; it returns without doing anything when no activity is
     * available to host the dialog.
     */
    public void addUser() {
        if (null == getMyActivity()) {
            return;
        }

        final EditText inputEdit = new EditText(getMyActivity());
        inputEdit.setFocusable(true);

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getMyActivity());

        // 获取编辑框
        builder.setView(inputEdit);

        builder.setTitle("请输入词库名：");
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton("取消", null);

        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取编辑框内容
                        String strText = inputEdit.getText().toString();

                        strText = strText.trim();
                        // The name is trimmed first, so a name of only spaces counts as empty and
                        // is rejected.
                        if (strText.length() == 0) {
                            WordsTool.messageDialog(getMyActivity(), "词库名不能为空！");
                            dialog.dismiss();
                            return;
                        }

                        // The limit check is delegated to WordsTool.canAddNewUser.
                        if (canAddNew()) {
                            // 该用户是否已经存在
                            WordsTool tool = new WordsTool();
                            // OpenDB returning true here means a users row with this name already
                            // exists, so duplicates are not inserted.
                            String strSQL = String.format("select * from [users] where [user]='%s'", sqlEscape(strText));
                            if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
                                //提示已经注册过
                                WordsTool.messageDialog(getMyActivity(), "该词库已经存在！");
                            } else {
                                // 保存用户到options数据库
                                strSQL = String.format("INSERT INTO [users] ([user]) VALUES ('%s')", sqlEscape(strText));
                                tool.Exec(strSQL);
                            }
                            tool.CloseDB();
                            // Rebuilds the list from the database so the new name appears.
                            refreshList();
                            dialog.dismiss();
                        } else {
                            refreshList();
                            dialog.dismiss();
                            // 无法继续添加更多的用户了，需要跳转付费页面
                            Intent i = new Intent(getMyActivity(), MainBuyActivity.class);
                            // buyInfo is static and set before the activity starts so
                            // MainBuyActivity can show this message.
                            MainBuyActivity.buyInfo = "当前您无法添加更多生词库，请前往应用商店对我们的App鼓励一下吧，评价后的2个工作日内您将可以添加无限生词库，谢谢！";
                            getMyActivity().startActivity(i);
                        }
                    }
                }
        );

        //创建并显示对话框
        builder.create().show();
    }

    /**
     * Removes the book from users, userbook and scores in options.db, then, if it was the current
     * selection, picks another row as current before rebuilding the list.
     */
    private void deleteUser(String strUser) {
        WordsTool tool = new WordsTool();
        // 删除用户从options数据库的几个关联表

        // 用户列表中删除
        String strSQL = String.format("Delete from [users] where [user]='%s'", sqlEscape(strUser));
        // This OpenDB overload takes no query; the three deletes run only if it succeeds.
        if (tool.OpenDB(getMyActivity(), "options.db")) {
            tool.Exec(strSQL);

            // 用户书籍进度中删除
            strSQL = String.format("Delete from [userbook] where [user]='%s'", sqlEscape(strUser));
            tool.Exec(strSQL);

            // 用户测试成绩中删除
            strSQL = String.format("Delete from [scores] where [user]='%s'", sqlEscape(strUser));
            tool.Exec(strSQL);
        }
        tool.CloseDB();

        // 判断当前删除的是否是当前词库
        String strCuruser = "Mike";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
            strCuruser = tool.GetField(2);
        }
        tool.CloseDB();

        // mData still contains the deleted name at this point because refreshList runs later, so
        // the loop skips it by comparing titles and saves the first other row as selected.
        if (strCuruser.equals(strUser)) {
            int nRow = mData.size();
            for (int i = 0; i < nRow; i++) {
                String strCur = mData.get(i).get("title").toString();
                if (!strCur.equals(strCuruser)) {
                    // 找到了去掉strCuruser外的其它的用户，保存为当前用户
                    m_nCurSel = i;

                    // 保存用户到options数据库中，以便WordsActivity读取当前用户
                    WordsTool.SaveSelUser(getMyActivity(), strCur);

                    break;
                }
            }
        }


        // 列表中删除
        refreshList();
    }

    /**
     * Rereads every row, replaces the adapter, then refreshes strSavedCuruser from the options
     * table.
     */
    private void refreshList() {
        // 更新列表
        ListView list = (ListView) parentView.findViewById(R.id.listView);
        // A fresh adapter is created over the new list rather than updating the old one.
        mData = getData();
        adapter = new MyAdapter(getMyActivity(), mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();

        WordsTool tool = new WordsTool();
        // 读取当前的用户名字
        String strSQL = String.format("select * from [options] where [keyname]='curuser'");
        // If the curuser row cannot be read, strSavedCuruser keeps the value getData just
        // assigned.
        if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
            // 保存当前的用户名字
            strSavedCuruser = tool.GetField(2);
        }
        tool.CloseDB();
    }

    /**
     * Works on the row at m_nCurSel; a blank padding row there means no dialog is shown.
     */
    public void delUser() {
        // 得到选中用户名字，弹出删除确认框
        String strUser = mData.get(m_nCurSel).get("title").toString();
        if (strUser.length() > 0) {
            deleteQuestionDialog(strUser);
        }
    }

    /**
     * Shows an edit box prefilled with the old name; on confirm the name is changed in users and
     * the related tables so saved progress stays attached to the book.
     */
    public void renameUser(String strUser) {
        final EditText inputEdit = new EditText(getMyActivity());
        inputEdit.setFocusable(true);
        inputEdit.setText(strUser);

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(getMyActivity());

        // 获取编辑框
        builder.setView(inputEdit);

        builder.setTitle("请输入词库名：");
        builder.setNegativeButton("取消", null);

        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取编辑框内容
                        String strText = inputEdit.getText().toString();

                        strText = strText.trim();
                        if (strText.length() == 0) {
                            WordsTool.messageDialog(getMyActivity(), "词库名不能为空！");
                            dialog.dismiss();
                            return;
                        }

                        // Nothing is written when the trimmed name equals the old one.
                        if (strText.equals(strUser)) {
                            // 新的名字跟原来的一样，则不改名
                            dialog.dismiss();
                            return;
                        }

                        // 该用户是否已经存在
                        WordsTool tool = new WordsTool();
                        // Only the old name's existence is checked before the related updates
                        // below run.
                        String strSQL = String.format("select * from [users] where [user]='%s'", sqlEscape(strUser));
                        if (!tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
                            //提示没有注册过
                            WordsTool.messageDialog(getMyActivity(), "该词库不存在！");
                        } else {
                            // 更改用户从options数据库
                            strSQL = String.format("UPDATE [users] set [user]='%s' where [user]='%s'", sqlEscape(strText), sqlEscape(strUser));
                            tool.Exec(strSQL);
                            // 书籍进度、测试成绩和所选书籍也跟着改名
                            tool.Exec("UPDATE [userbook] set [user]=? where [user]=?", new Object[]{strText, strUser});
                            tool.Exec("UPDATE [scores] set [user]=? where [user]=?", new Object[]{strText, strUser});
                            // Rows in others whose other1 is 'userbookselection' store a book name
                            // in other2, so that name is renamed too.
                            tool.Exec("UPDATE [others] set [other2]=? where [other1]='userbookselection' and [other2]=?", new Object[]{strText, strUser});
                        }
                        tool.CloseDB();

                        // 判断是否是当前选中的用户，是的话，则需要更改名字 curuser AutoUser
                        strSQL = String.format("select * from [options] where [keyname]='curuser'");
                        // The curuser and autouser rows are checked separately, and each is
                        // changed only if it named the old book.
                        if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
                            String strCuruser = tool.GetField(2);
                            if (strCuruser.equals(strUser)) {
                                // 需要更名
                                strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='curuser'", sqlEscape(strText));
                                tool.Exec(strSQL);
                            }
                        }
                        tool.CloseDB();
                        strSQL = String.format("select * from [options] where [keyname]='autouser'");
                        if (tool.OpenDB(getMyActivity(), "options.db", strSQL)) {
                            String strCuruser = tool.GetField(2);
                            if (strCuruser.equals(strUser)) {
                                // 需要更名
                                strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='autouser'", sqlEscape(strText));
                                tool.Exec(strSQL);
                            }
                        }
                        tool.CloseDB();

                        // 判断当前用户在userwords数据库的wordslist表中是否有关联记录，是的话，也要跟着改名字
                        strSQL = String.format("select * from [wordslist] where [user]='%s'", sqlEscape(strUser));
                        // wordslist lives in userwords.db, so it is opened separately from
                        // options.db.
                        if (tool.OpenDB(getMyActivity(), "userwords.db", strSQL)) {
                            // 需要更名
                            strSQL = String.format("UPDATE [wordslist] set [user]='%s' where [user]='%s'", sqlEscape(strText), sqlEscape(strUser));
                            tool.Exec(strSQL);
                        }
                        tool.CloseDB();

                        // 更改列表
                        refreshList();
                        dialog.dismiss();
                    }
                }
        );
        //创建并显示对话框
        builder.create().show();
    }

    //判断是否能再添加生词库
    private boolean canAddNew() {
        // Returns whether another book may be added, as decided by WordsTool.canAddNewUser.
        return WordsTool.canAddNewUser(getMyActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("测试代码", "WordsFragment onActivityResult");

        // 100 is the request code used when a tap starts MainWordsActivity.
        if (requestCode == 100) {
            // 返回
            if (data != null) {
                // 得到是否恢复当前用户
                String str = data.getStringExtra("restoreCuruser");
                // The extra "restoreCuruser" equal to "true" asks for the selection from before
                // the tap to be put back.
                if (str.equals("true")) {
                    Log.d("测试代码", "WordsFragment onActivityResult:" + strSavedCuruser);

                    // An empty saved name is not written back.
                    if (strSavedCuruser.length() > 0) {
                        // 更新Options表里面的curuser为原来保存的用户
                        WordsTool.SaveSelUser(getMyActivity(), strSavedCuruser);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("测试代码", "WordsFragment onResume");

        // Rebuilding on each resume shows changes made while other screens were in front.
        refreshList();
    }
}
