/*
 * Shows a share/support screen whose texts, links and mode come from rows of the options database,
 * and acts on the one button according to that mode. onCreate reads the rows into fields, and
 * OnShareClick branches on m_strBuyURL: it can send a WeChat web-page share, show a support
 * dialog, open an app market or donate page, or open a plain URL. WeChat results come back through
 * the static handler, which reaches the live screen only through the static m_activity; clickBack
 * clears that reference. A successful share or the support dialog records the chosen word book,
 * and the market or URL branch records the current day.
 */
package com.norririo.efs.wordsend4android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainBuyActivity extends AppCompatActivity {
	/**
	 * When this static text is non-empty, onCreate shows it, labels the button for rating, and
	 * switches the button to market mode.
	 */
	public static String buyInfo = "";
	/**
	 * Title of the word book to unlock; saveBookToDB looks it up in its title-to-file map, and a
	 * title not in the map saves nothing.
	 */
	public static String bookName;
	private static final String APP_ID = MainTabsActivity.WX_APP_ID;
	/**
	 * Set in onCreate and cleared in clickBack, so share results that arrive after the screen is
	 * closed are dropped rather than sent to a finished activity.
	 */
	private static MainBuyActivity m_activity  = null;
	// Receives WeChat share results: 1 means success, anything else failure
	public static final Handler m_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only what values 1 to 3 reach onShare; any other value is ignored.
			switch (msg.what) {
				case 1:
					if(m_activity!=null) m_activity.onShare(1);
					break;
				case 2:
					if(m_activity!=null) m_activity.onShare(2);
					break;
				case 3:
					if(m_activity!=null) m_activity.onShare(3);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	private IWXAPI wxApi;
	/**
	 * Selects the button's action: empty means WeChat share, "remark" means the support dialog,
	 * "Market" means the market or donate page, and any other text is opened as a URL.
	 */
	private String m_strBuyURL="";
	private String m_strRemarkInfo="";
	private String m_strWebMarketURL="http://shouji.baidu.com/software/11137072.html";
	/**
	 * Only the exact text "0" hides the dialog's two buttons; empty or any other value shows them.
	 */
	private String m_strRemarkEnable="";
	private String m_strDonateURL="http://vendor.example/donate.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_buy);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);


		// The ad is loaded only when the option's value is exactly "1".
		if(WordsTool.GetFromOptionsDB(this,"gad_buy").equals("1")){
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		this.setTitle("分享");

		m_activity = this;

		wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
		wxApi.registerApp(APP_ID);

		String strBuyTitle="";
		WordsTool tool = new WordsTool();
		// Each lookup below is its own OpenDB/CloseDB round trip on one tool, and a field keeps
		// its default whenever OpenDB fails.
		String strSQL = String.format("select * from [options] where [keyname]='server_buy_title'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			strBuyTitle=tool.GetField(2);
		}
		tool.CloseDB();

		strSQL=String.format("select * from [options] where [keyname]='server_buy_url'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			m_strBuyURL=tool.GetField(2);
		}
		tool.CloseDB();

		strSQL=String.format("select * from [options] where [keyname]='server_buy_remark'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			m_strRemarkInfo=tool.GetField(2);
		}
		tool.CloseDB();

		strSQL=String.format("select * from [options] where [keyname]='server_remark_enable'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			m_strRemarkEnable=tool.GetField(2);
		}
		tool.CloseDB();

		strSQL=String.format("select * from [options] where [keyname]='server_webmarket_url'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			m_strWebMarketURL=tool.GetField(2);
		}
		tool.CloseDB();


		String strBuyInfo= "";
		strSQL=String.format("select * from [options] where [keyname]='server_buy_info'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			strBuyInfo=tool.GetField(2);
		}
		tool.CloseDB();

		String strBuyButton= "";
		strSQL=String.format("select * from [options] where [keyname]='server_buy_button'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			strBuyButton=tool.GetField(2);
		}
		tool.CloseDB();

		strSQL=String.format("select * from [options] where [keyname]='server_donate_url'");
		if (tool.OpenDB(this,"options.db",strSQL)) {
			m_strDonateURL=tool.GetField(2);
		}
		tool.CloseDB();

		// The server title, info and button text replace the layout's texts only when all three
		// are non-empty, so a partial set changes nothing.
		if(strBuyTitle.length()>0 && strBuyInfo.length()>0 && strBuyButton.length()>0){
			this.setTitle(strBuyTitle);
			Button bt = (Button)findViewById(R.id.shareButton);
			bt.setText(strBuyButton);

			TextView tv = (TextView)findViewById(R.id.textTitle);
			tv.setText(strBuyInfo);
		}

		// Runs after the server texts, so a non-empty buyInfo overrides them and forces market
		// mode whatever server_buy_url held.
		if(buyInfo.length()>0){
			TextView tv = (TextView)findViewById(R.id.textTitle);
			tv.setText(buyInfo);

			Button bt = (Button)findViewById(R.id.shareButton);
			bt.setText("前往评价");

			m_strBuyURL="Market";
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void wechatShare(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.vendor.example/wordsend.html";

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "边走边听背单词";
		msg.description = "全新的背单词软件，随时随地轻松听声音，记单词。每个单词都有中英文发音，无需流量，支持后台播放，让你可以象听音乐一样，利用闲暇时光轻松而高效地背单词！";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request a distinct transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Flag 0 shares to a single chat, and any other flag posts to the timeline; OnShareClick
		// always passes 1.
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	public void OnShareClick(View v) {
		if(m_strBuyURL.length()==0){
			// No buy URL means share mode; success or failure is reported later through m_handler
			// and onShare.
			wechatShare(1);
		}
		else{
			if(m_strBuyURL.equals("remark")){
				// The book is saved before the dialog opens, so it is unlocked whether or not the
				// user follows the support button.
				saveBookToDB();

				String strMsg = "此app是完全免费的软件，您可以任意使用它而不受限制。如果您觉得这个app对您有帮助，就去下列网站支持一下作者吧，谢谢！";
				if(m_strRemarkInfo.length()>0){
					strMsg=m_strRemarkInfo;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(strMsg);
				builder.setTitle("词库获取成功");

				// With remark display disabled the dialog has only its message and no buttons.
				if(!m_strRemarkEnable.equals("0")) {
					builder.setPositiveButton("前往支持", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							gotoAppMarket();
						}
					});
					builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				AlertDialog ad = builder.create();
				ad.show();

			}
			else{
				if(m_strBuyURL.equals("Market")){
					gotoAppMarket();
				}
				else{
					Uri uri = Uri.parse(m_strBuyURL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}

				// Both the market branch and the URL branch record the day.
				saveBuyDate();
			}
		}
	}

	private void onShare(int nType){
		String strMsg;
		// Only type 1 unlocks the book; types 2 and 3 only show a retry message.
		if(nType==1) {
			saveBookToDB();
			strMsg="分享成功，请返回查看词库！";
		} else strMsg="分享失败，请重新分享！";
		WordsTool.messageDialog(this,strMsg);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superRet = true;
		switch (item.getItemId()) {
			// The exit menu item and the home arrow both close the screen through clickBack and
			// report the item as handled.
			case R.id.action_exit:
			case android.R.id.home:
				clickBack();
				break;
			default:
				superRet=super.onOptionsItemSelected(item);
				break;
		}
		return superRet;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superRet = true;
		switch (keyCode) {
			// Back is consumed here and returns true, so the screen always closes through
			// clickBack rather than the default handling.
			case KeyEvent.KEYCODE_BACK:
				clickBack();
				break;
			default:
				superRet=super.onKeyDown(keyCode, event);
				break;
		}
		return superRet;
	}

	private void clickBack() {
		m_activity=null;
		finish();
	}

	private void saveBookToDB(){
		Map<String,String> mapBooks = new HashMap<String,String>();
		mapBooks.put("高中英语第三册", "gz3.db");
		mapBooks.put("高中英语第三册（选修）", "gz3xx.db");
		mapBooks.put("大学英语四级", "cet4.db");
		mapBooks.put("大学英语六级", "cet6.db");
		mapBooks.put("大学英语四级（新大纲）", "newcet4.db");
		mapBooks.put("大学英语六级（新大纲）", "newcet6.db");
		mapBooks.put("大学英语词组","cecz.db");
		mapBooks.put("研究生入学考试词汇大纲","yjs.db");
		mapBooks.put("研究生入学考试词组精选","yjscz.db");
		mapBooks.put("GRE词汇", "gre.db");
		mapBooks.put("GRE多义词精选", "gredyc.db");
		mapBooks.put("GRE词汇逆序精选", "grenx.db");
		mapBooks.put("最新机考GRE词汇", "grecom.db");
		mapBooks.put("GMAT词汇", "gmat.db");
		mapBooks.put("TOEFL词汇精选","toefl.db");
		mapBooks.put("最新TOEFL词汇精选","toeflcom.db");
		mapBooks.put("TOEFL词组精选","toeflcz.db");
		mapBooks.put("IELTS词汇精选","ys.db");
		mapBooks.put("新概念英语第三册", "xgn3.db");
		mapBooks.put("新概念英语第四册", "xgn4.db");
		mapBooks.put("许国璋英语第一册", "xgz1.db");
		mapBooks.put("许国璋英语第二册", "xgz2.db");
		mapBooks.put("许国璋英语第三册", "xgz3.db");
		mapBooks.put("许国璋英语第四册", "xgz4.db");
		mapBooks.put("职称考试英语A级", "zca.db");
		mapBooks.put("职称考试英语B级", "zcb.db");
		mapBooks.put("职称考试英语C级", "zcc.db");
		mapBooks.put("高教自考英语", "gj.db");
		mapBooks.put("外贸英语第二册", "wm2.db");
		mapBooks.put("外贸英语第三册", "wm3.db");
		mapBooks.put("外贸英语第四册", "wm4.db");
		mapBooks.put("计算机英语", "jsj.db");
		mapBooks.put("医学英语", "yx.db");
		mapBooks.put("商务英语", "sw.db");
		mapBooks.put("六级词汇", "fj6.db");
		mapBooks.put("七级词汇", "fj7.db");
		mapBooks.put("八级词汇", "fj8.db");
		mapBooks.put("九级词汇", "fj9.db");
		mapBooks.put("十级词汇", "fj10.db");
		mapBooks.put("十一级词汇", "fj11.db");
		mapBooks.put("十二级词汇", "fj12.db");
		mapBooks.put("十三级词汇", "fj13.db");
		mapBooks.put("十四级词汇", "fj14.db");
		mapBooks.put("十五级词汇", "fj15.db");
		mapBooks.put("十六级词汇", "fj16.db");
		mapBooks.put("十七级词汇", "fj17.db");
		mapBooks.put("十八级词汇", "fj18.db");
		mapBooks.put("十九级词汇", "fj19.db");
		mapBooks.put("二十级词汇", "fj20.db");

		// HashMap allows a null key, so a null or unknown bookName yields null and returns before
		// the database is touched. For example, "GRE词汇" gives key "book_GRE词汇" with value
		// "gre.db".
		String strKeyValue = mapBooks.get(bookName);
		if(strKeyValue==null || strKeyValue.length()==0) return;

		String sql=String.format("select * from [options] where [keyname]='book_%s'",bookName);
		WordsTool tool=new WordsTool();
		// A successful select for the book's key picks UPDATE and a failed one picks INSERT, so
		// repeated unlocks keep a single row per book.
		if(tool.OpenDB(this,"options.db",sql)){
			sql = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='book_%s'",strKeyValue,bookName);
		}
		else{
			sql = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('book_%s','%s')",bookName,strKeyValue);
		}
		// Exec is issued on the same tool before CloseDB releases it.
		tool.Exec(sql);
		tool.CloseDB();
	}

	private void saveBuyDate(){
		// The day is stored as eight digits, year then month then day, under the key "buy_date",
		// using the same update-or-insert choice as saveBookToDB.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());

		String strKeyValue=formatter.format(curDate);

		String sql=String.format("select * from [options] where [keyname]='buy_%s'","date");
		WordsTool tool=new WordsTool();
		if(tool.OpenDB(this,"options.db",sql)){
			sql = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='buy_%s'",strKeyValue,"date");
		}
		else{
			sql = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('buy_%s','%s')","date",strKeyValue);
		}
		tool.Exec(sql);
		tool.CloseDB();
	}

	private void gotoAppMarket(){
		// A non-empty donate URL takes priority over both market links.
		if(m_strDonateURL.length()>0){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(m_strDonateURL));
			// Each intent is started only if some app can handle it, which avoids starting an
			// intent no activity resolves.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		}
		else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The market scheme with this app's package name is tried first. If no app handles it,
			// the web market URL is tried, and if that also fails nothing happens.
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
			else {
				intent.setData(Uri.parse(m_strWebMarketURL));
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		}
	}

}
