/*
 * Settings screen fragment that shows two lists: the first is built from saved options in
 * options.db (default word book, auto-add target, auto-voice, backup), and the second offers
 * feedback mail, copying the app link and opening the product page. Tapping a first-list row opens
 * a picker dialog. The dialog writes the choice back to options.db, then refreshList re-reads the
 * options so the row shows the new value. The WeChat API is created and registered in onCreate so
 * that wechatShare can send through it.
 */
package com.norririo.efs.wordsend4android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingFragment extends Fragment {
    /**
     * Key under which newInstance stores its text argument in the fragment's arguments bundle.
     */
    public static final String TYPE = "type";
	private ListView list, list2;
	private MyAdapter adapter,adapter2;
	private List<Map<String, Object>> mData,mData2;
	private View parentView;
	private static String bookName = "词典";
	private static String dbName = "easydict.db"; // 数据库文件名称
	private Activity mActivity;
	private IWXAPI wxApi;
	/**
	 * The same id is passed both to createWXAPI and to registerApp in onCreate.
	 */
	private static final String APP_ID = MainTabsActivity.WX_APP_ID;
	private Menu menu;
	private PopupMenu popupMenu;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The API is created and registered once per fragment instance; wechatShare depends on
		// wxApi having been set here.
		super.onCreate(savedInstanceState);

		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		wxApi = WXAPIFactory.createWXAPI(this.getMyActivity(), APP_ID);
		// 将应用的appId注册到微信
		wxApi.registerApp(APP_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view itself;
		// parentView must be set before initVIew, which looks up both lists in it.
		parentView = inflater.inflate(R.layout.fragment_setting, container,
				false);
		initVIew();
		return parentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so getMyActivity still has an activity to use from dialog callbacks and other code
		// that runs outside the view setup.
		mActivity = activity;
	}

	/**
	 * Prefers the activity captured in onAttach and falls back to getActivity(); this returns null
	 * only if neither is available.
	 */
	private Activity getMyActivity() {
		return mActivity != null ? mActivity : getActivity();
	}

	private void initVIew() {
		// Both lists use MyAdapter with type "words_next"; the first list's rows come from
		// options.db through getData, the second list's from the fixed getData2.
		list = (ListView) parentView.findViewById(R.id.listView);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mData = getData("");
		adapter = new MyAdapter(parentView.getContext(), mData);
		adapter.SetType("words_next");
		list.setAdapter(adapter);

		list2 = (ListView) parentView.findViewById(R.id.listView2);
		list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mData2 = getData2();
		adapter2 = new MyAdapter(parentView.getContext(), mData2);
		adapter2.SetType("words_next");
		list2.setAdapter(adapter2);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position picks which setting dialog PopupMenu opens.
				PopupMenu( position);
			}
		});

		list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order in which getData2 adds rows: 0 feedback mail, 1 copy
				// link, 2 other apps page.
				if(position==0)
				{
				Intent mailIntent=new Intent(Intent.ACTION_SEND);
				String[] tos={"feedback@mail.example"};
				mailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
				mailIntent.putExtra(Intent.EXTRA_TEXT, "我对边走边听单词有一些建议：");
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, "边走边听单词建议");
				// The message/rfc822 type steers the chooser toward email apps, and createChooser
				// shows the picker even if the user has set a default.
				mailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(mailIntent, "发送"));
				}
				if(position==1)
				{
					ClipboardManager cmb = (ClipboardManager) getMyActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					// This replaces whatever the clipboard held; the dialog below then confirms
					// the copy to the user.
					cmb.setText("http://www.vendor.example/wordsend_d2.html");

					WordsTool.messageDialog(getMyActivity(),"应用链接已经复制到剪贴板！");
				}
				if(position==2)
				{
					Uri uri = Uri.parse("http://www.vendor.example/wordsend_product.html");
					// ACTION_VIEW on an http Uri hands the page to whatever app handles web links,
					// usually a browser.
					Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Positions match the row order built by getData: 0 default word book, 1 auto-add target, 2
	 * auto-voice, 3 backup.
	 */
	private void PopupMenu(int position)
	{
		if(position==0) {
			final List<String> list=new ArrayList<String>();
			WordsTool tool=new WordsTool();
			String strSQL;
			strSQL = String.format("select * from [users]");
			// Each row of [users] contributes its field 1 to list. If the table is empty, the
			// method returns without showing a dialog.
			boolean bret = tool.OpenDB(getMyActivity(), "options.db", strSQL);
			while (bret) {
				String str = tool.GetField(1);
				list.add(str);
				bret = tool.MoveNext();
			}
			tool.CloseDB();
			if(list.size()==0)
				return;
			final String[] areas = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				// Labels are built at the same indexes as list, so the dialog's which index maps
				// straight back to a user name.
				areas[i] = "默认生词库 [" + list.get(i) + "]";
			}
			AlertDialog alertDialog = new AlertDialog.Builder(getMyActivity()).setTitle("选择项")
					.setItems(areas, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After the selection is saved, refreshList re-reads options so row 0
							// shows the new name in brackets.
							WordsTool.SaveSelUser(getMyActivity(),list.get(which));
							refreshList();
							dialog.dismiss();
						}
					}).show();
		}
		if(position==1)
		{
			final List<String> list=new ArrayList<String>();
			WordsTool tool=new WordsTool();
			String strSQL;
			strSQL = String.format("select * from [users]");
			boolean bret = tool.OpenDB(getMyActivity(), "options.db", strSQL);
			while (bret) {
				String str = tool.GetField(1);
				list.add(str);
				bret = tool.MoveNext();
			}
			tool.CloseDB();
			if(list.size()==0)
				return;
			// One slot more than the user count, for the final "do not auto-add" entry.
			final String[] areas = new String[list.size() + 1];
			for (int i = 0; i < list.size(); i++) {
				areas[i] = "查词时自动加入 [" + list.get(i) + "]";
			}
			areas[list.size()]="查词时不自动加入生词库";
			AlertDialog alertDialog = new AlertDialog.Builder(getMyActivity()).setTitle("选择项")
					.setItems(areas, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String strUser="";
							// Choosing the last entry leaves strUser empty. For example, with
							// users A and B, which 2 stores "", and getData then shows the
							// not-auto-add label.
							if(which<list.size())
								strUser=list.get(which);
							// 转义单引号，避免拼接的 SQL 出错
							String strUserSql = strUser == null ? null : strUser.replace("'", "''");
							// After escaping, a name such as O'Neil is written as O''Neil, so the
							// quoted SQL literal stays intact.
							WordsTool tool=new WordsTool();
							String strSQL;
							strSQL = String.format("select * from [options] where [keyname]='autouser'");
							// OpenDB returning true means an autouser row already exists, so it is
							// updated; otherwise a new row is inserted, and the key is not added
							// twice.
							if (tool.OpenDB(getMyActivity(),"options.db", strSQL)){
								strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='autouser'", strUserSql);
							} else {
								strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('autouser','%s')",strUserSql);
							}
							// Exec runs on the database that OpenDB opened above, which is why
							// CloseDB comes only after it.
							tool.Exec(strSQL);
							tool.CloseDB();
							refreshList();
							dialog.dismiss();
						}
					}).show();
		}

		if(position==2)
		{
			final List<String> list=new ArrayList<String>();

			// Only two choices; the index chooses the stored value, 0 for off and 1 for on.
			final String[] areas = new String[2];
			areas[0]="查词时不自动播放发音";
			areas[1]="查词时自动播放发音";
			AlertDialog alertDialog = new AlertDialog.Builder(getMyActivity()).setTitle("选择项")
					.setItems(areas, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Stored as the text "0" or "1"; getData treats any value other than
							// "0" as on.
							String strVoice="0";
							if (which==1)
								strVoice = "1";
							WordsTool tool=new WordsTool();
							String strSQL;
							strSQL = String.format("select * from [options] where [keyname]='autovoice'");
							// Same update-or-insert step as for autouser, here keyed on autovoice.
							if (tool.OpenDB(getMyActivity(),"options.db", strSQL)){
								strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='autovoice'", strVoice);
							} else {
								strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('autovoice','%s')",strVoice);
							}
							tool.Exec(strSQL);
							tool.CloseDB();
							refreshList();
							dialog.dismiss();
						}
					}).show();
		}
		if(position==3)
		{
			// The backup row opens HttpserverActivity, using the activity stored in onAttach
			// directly.
			Intent i = new Intent(mActivity, HttpserverActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Shares the app page as a web link with a title, a description and the app icon as its
	 * thumbnail; flag 0 targets a chat session, and any other value targets the timeline.
	 */
	private void wechatShare(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.vendor.example/wordsend_d2.html";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title="边走边听单词";
		msg.description ="英文单词最怕查过以后就遗忘，查了好几次还是记不住。有了边走边听单词，查过的生词将自动加入生词库，你可以利用闲暇时光反复地听单词英文发音，中文解释发音，字母拼写发音，就像听音乐一样，不知不觉得记住生词。辅以多样的生词测试练习，更是事半功倍！ ";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.app);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Uses the current time in milliseconds as the request's transaction id, so each share
		// normally gets a distinct id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene =flag == 0? SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;

		wxApi.sendReq(req);
	}

	// 使用fragment管理框架的要求，定义一个静态方法获得一个新Fragment对象
	public static SettingFragment newInstance(String text) {
		// The text is kept in the arguments bundle under TYPE, which survives fragment recreation.
		SettingFragment fragment = new SettingFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TYPE, text);
		fragment.setArguments(bundle);
        return fragment;
    }

    private List<Map<String, Object>> getData(String strInput) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Reads the curuser, autouser and autovoice options, each with its own OpenDB/CloseDB
		// pair; a missing row keeps the default, "" or "0". It returns four rows in the fixed
		// order that PopupMenu positions depend on.
		WordsTool tool=new WordsTool();
		String strCuruser = "";
		String strSQL = String.format("select * from [options] where [keyname]='curuser'");
		if (tool.OpenDB(getMyActivity(),"options.db", strSQL)){
			// Field 2 of the matching options row holds the stored value.
			strCuruser = tool.GetField(2);
		}
		tool.CloseDB();

		String strAutouser = "";
		strSQL = String.format("select * from [options] where [keyname]='autouser'");
		if (tool.OpenDB(getMyActivity(),"options.db", strSQL))
		{
			strAutouser = tool.GetField(2);
		}
		tool.CloseDB();

		String strAutovoice = "0";
		strSQL = String.format("select * from [options] where [keyname]='autovoice'");
		if (tool.OpenDB(getMyActivity(),"options.db", strSQL))
		{
			strAutovoice = tool.GetField(2);
		}
		tool.CloseDB();

        Map<String, Object> map = new HashMap<String, Object>();
		String str="";
		str="默认生词库 ["+strCuruser+"]";

        map.put("title", str);
        map.put("info", "");
        list.add(map);

		 map = new HashMap<String, Object>();
		str=strAutouser;
		// An empty autouser, whether never set or chosen as the last dialog entry, is shown as not
		// auto-adding.
		if(str.length()==0)
			str="查词时不自动加入生词库";
		else
			str="查词时自动加入 ["+strAutouser+"]";

		map.put("title", str);
		map.put("info", "");
		list.add(map);

		map = new HashMap<String, Object>();
		str=strAutovoice;
		if(str.equals("0"))
			str="查词时不自动播放发音";
		else
			str="查词时自动播放发音";

		map.put("title", str);
		map.put("info", "");
		list.add(map);

        map = new HashMap<String, Object>();
		str="备份生词库";

		map.put("title", str);
		map.put("info", "");
		list.add(map);

        return list;
    }

    /**
     * Only maps passed to list.add appear as rows, and their order must match the position checks
     * in the list2 click handler.
     */
    private List<Map<String, Object>> getData2() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
		String str="";
		str="微信分享";
        map.put("title", str);
        map.put("info", "");

        map = new HashMap<String, Object>();
		str="意见反馈";
		map.put("title", str);
		map.put("info", "");
		list.add(map);

		map = new HashMap<String, Object>();
		str="复制链接";
		map.put("title", str);
		map.put("info", "");
		list.add(map);

		map = new HashMap<String, Object>();
		str="其它应用";
		map.put("title", str);
		map.put("info", "");
		list.add(map);

        return list;
    }

    /**
     * Static, so it needs no fragment instance; it returns three fixed rows: the app name, the
     * version text and the rights line.
     */
    static List<Map<String, Object>> getData3() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map = new HashMap<String, Object>();
		String str="";
		str="边走边听背单词";

        map.put("title", str);
        map.put("info", "");
        list.add(map);

        map = new HashMap<String, Object>();
		str="安卓版本 version 5.0";

		map.put("title", str);
		map.put("info", "");
		list.add(map);

        map = new HashMap<String, Object>();
		str="（C）Zhang San 2018 保留所有权利";

		map.put("title", str);
		map.put("info", "");
		list.add(map);

        return list;
    }

	/**
	 * Builds a new adapter from fresh options reads instead of editing mData in place, so every
	 * setting row reflects what was just saved to options.db.
	 */
	private void refreshList() {

		mData = getData("");
		adapter = new MyAdapter(getMyActivity(), mData);
		adapter.SetType("words_next");
		list.setAdapter(adapter);
		adapter.notifyDataSetInvalidated();
	}

}
