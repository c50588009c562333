/*
 * Shows a dictionary entry for the static mWord, either from a Bing web page (mType 1) or from the
 * local dict.db, and lets the user add the word and its meaning to a user's list picked from the
 * menu. In web mode the page is shown in the WebView and also fetched as text by
 * AsyncDownloadTask. After every page load, injected JavaScript hands the page HTML to showSource.
 * Both paths cut the headword and meaning out of the HTML by fixed marker strings into mWord and
 * mChinese. Menu items built from the users table pass those two values to
 * WordsTool.UpdateUserwordsDB.
 */
package com.norririo.efs.wordsend4android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainDictActivity extends AppCompatActivity implements TaskCompleted {
    /**
     * Static and read once in onCreate, so it must hold its value before the activity is created;
     * left at 0 the local dictionary is used.
     */
    public static int mType = 0 ; // = 1表示网络词典 ,其他表示本地词典
    /**
     * On entry this is the word to look up; parsing later overwrites it with the headword found in
     * the page or database, and that value is what AddToUserwordsDB stores.
     */
    public static String mWord;
    /**
     * Loaded from the options key bingtype in onCreate; "1" makes both parsers take the meaning
     * from the page's meta description instead of the first definition span.
     */
    public static String mBingType;
    private WebView webView;
    /**
     * Meaning stored with the word; it stays null until a parse finds one.
     */
    private String mChinese;

    /**
     * Each value is found by locating a start marker and cutting up to the first end marker after
     * it, so these strings must match the fetched page exactly.
     */
    private String strBingWordStart = "<h1><strong>" ;
    private String strBingWordEnd = "</strong></h1>" ;
    private String strBingDefStart = "<span class=\"def b_regtxt\"><span>" ;
    private String strBingDefEnd = "</span></span>" ;
    private String strBingMetaStart = "<meta name=\"description\" content=\"" ;
    private String strBingMetaEnd = "\" />" ;

    /**
     * Acts only on results tagged "html". The headword is cut from between strBingWordStart and
     * strBingWordEnd; the Chinese comes from the meta description when mBingType is "1", otherwise
     * from the first definition span.
     */
    public void onTaskCompleted(String result, String type) {
        if(type.equals("html")) {
            int pos = result.indexOf(strBingWordStart) ;
            // The checks are > 0, not >= 0, so a marker at index 0 counts as missing; a missing
            // marker leaves mWord as it was. For example "x<h1><strong>hello</strong></h1>" gives
            // mWord "hello".
            if(pos > 0) {
                String strFanyi = result.substring(pos+strBingWordStart.length()) ;
                int pos2 = strFanyi.indexOf(strBingWordEnd) ;
                if(pos2 > 0) {
                    mWord = strFanyi.substring(0, pos2);
                }
            }

            // The meta description is kept whole, while a definition span is cut down to at most
            // 100 non-ASCII runs by GetChineseText.
            if(mBingType.equals("1")) {
                pos = result.indexOf(strBingMetaStart) ;
                if(pos > 0) {
                    String strFanyi = result.substring(pos + strBingMetaStart.length());
                    int pos2 = strFanyi.indexOf(strBingMetaEnd) ;
                    if(pos2 > 0) {
                        mChinese = strFanyi.substring(0, pos2) ;
                    }
                }
            } else {
                int pos1 = result.indexOf(strBingDefStart) ;
                if(pos1 > 0) {
                    String strFanyi = result.substring(pos1+strBingDefStart.length()) ;
                    int pos2 = strFanyi.indexOf(strBingDefEnd) ;
                    if(pos2 > 0) {
                        mChinese = strFanyi.substring(0,pos2) ;
                        mChinese = GetChineseText(mChinese, 100) ;
                    }
                }
            }
        }


    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_dict);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Read before any page can load, since both onTaskCompleted and showSource branch on it.
        mBingType = WordsTool.GetFromOptionsDB(this,"bingtype");

        String strBanner = WordsTool.GetFromOptionsDB(this,"gad_dict") ;
        // The banner is loaded only when option gad_dict is "1".
        if(strBanner.equals("1")) {
            // Look up the AdView as a resource and load a request.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        webView = (WebView) findViewById(R.id.webView);
        if(mType == 1) {
            setTitle("网络词典");
            // The page is shown here and fetched as text; onTaskCompleted reads word and meaning
            // from it.
            String strURL = String.format("https://cn.bing.com/dict/search?q=%s", Uri.encode(mWord));
            webView.loadUrl(strURL);
            AsyncDownloadTask task = new AsyncDownloadTask();
            task.SetListener(this);
            // The first argument is the type tag that onTaskCompleted requires to be "html".
            task.execute("html", strURL);
        } else {
            setTitle("简明英汉词典");

            String strHead = "<HTML><HEAD> <meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"></head><body>" ;
            String strText = "" ;
            // Entry i-1 holds the HTML for the markup code ^i.
            String strTags[] = new String[13];
            strTags[0] = "<font color=\"#0000FF\"face=\"Basemic Times\">";
            strTags[1] = "<td width=30><p align=right></p></td>";
            strTags[2] = "<table border=0 ><tr>";
            strTags[3] = "</font>";
            strTags[4] = "<font color=\"#0000FF\"face=\"Basemic\">";
            strTags[5] = "<font color=\"#008080\"face=\"Arial\">";
            strTags[6] = "<td width=30><p align=right>";
            strTags[7] = "<td width=30></td>";
            strTags[8] = "<td>";
            strTags[9] = "</tr></table>";
            strTags[10] = "</b></td>" ;
            strTags[11] = "</p></td>" ;
            strTags[12] = "</td>" ;

            // quotes in the word are doubled so they stay inside the SQL literal
            String strSQL = String.format("select * from [dict] where [word] >= '%s' " , String.valueOf(mWord).replace("'", "''")) ;
            WordsTool tool = new WordsTool();

            // If the query yields nothing, strText stays empty and a blank page is shown; CloseDB
            // runs in both cases.
            if (tool.OpenDB(this, "dict.db", strSQL) == true) {
                // Column 9 holds the entry, with "|" separating lines.
                strText = tool.GetBlobStr(9);
                strText = strText.replace("|", "\r\n");

                // expand the ^1..^13 markup codes into HTML tags
                for(int i=13;i>0;i--){
                    String strTag = String.format("^%d",i) ;
                    strText = strText.replace(strTag,strTags[i-1]) ;
                }
                // Puts a line break after each font run that ends in two non-breaking spaces.
                strText = strText.replace("&nbsp;&nbsp;</font>","&nbsp;&nbsp;</font><br>") ;
                strText=String.format("%s%s</td></body></html>", strHead, strText);
            }
            tool.CloseDB();

            webView.loadDataWithBaseURL(null, strText, "text/html", "utf-8", null);
            // The headword is the first bold text of the built page (falling back to mWord) and
            // the meaning is at most 5 non-ASCII runs.
            mWord = GetWordText(strText) ;
            mChinese = GetChineseText(strText, 5) ;
        }

        // JavaScript is enabled so the script injected in onPageFinished can reach
        // InJavaScriptLocalObj under the name local_obj.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of leaving the activity.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WebView", "onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WebView", "onPageFinished ");
                // Runs for the local page too, where the parse changes mWord and mChinese only if
                // the Bing markers occur. The leading "<head>" means no marker can sit at index 0,
                // so the pos > 0 checks in showSource never miss one.
                view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                        "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                super.onPageFinished(view, url);
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one item per users row, titled with field 1; ids count down from -100, so three
        // users get -100, -101 and -102.
        String strUser = "" ;
        int i = 0 ;
        WordsTool tool = new WordsTool();
        String strSQL = String.format("select * from [users]");
        boolean bret = tool.OpenDB(this, "options.db",strSQL);
        while(bret) {
            strUser = String.format("加入 [%s]",tool.GetField(1)) ;
            i++ ;
            menu.add(0, -100-i+1, 0, strUser);
            bret = tool.MoveNext() ;
        }
        tool.CloseDB();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false ;
        int id = item.getItemId();

        // Ids at or below -100 are the user items; the users table is walked again in the same
        // order to recover the row from its id. For example -101 gives i = 2, the second row. If
        // no id matches, strUser is left holding the last row read.
        if (id <= -100) {
            bRet = true ;
            String strUser = "" ;
            int i = 0 ;
            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users]");
            boolean bret = tool.OpenDB(this, "options.db",strSQL);
            while(bret) {
                strUser = tool.GetField(1) ;
                i++ ;
                int nID = -100-i+1 ;
                if(id == nID){
                    break ;
                }
                bret = tool.MoveNext() ;
            }
            tool.CloseDB();
            // An empty user name adds nothing, but the item still counts as handled.
            if (strUser.length() > 0) {
                AddToUserwordsDB(strUser);
            }
            return bRet;
        }

        // Both -99 and the action-bar home button close the activity.
        if (id == -99 || id == android.R.id.home) {
            bRet = true ;
            this.finish();
        } else {
            bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    /**
     * Its method is called from JavaScript through the WebView bridge thread, not the UI thread.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            // With bingtype 1 the meaning comes from the meta description, as in onTaskCompleted.
            if (mBingType.equals("1")) {
                onTaskCompleted(html, "html");
                return;
            }
            int pos = html.indexOf(strBingWordStart) ;
            if(pos > 0) {
                String strFanyi = html.substring(pos+strBingWordStart.length()) ;
                int pos2 = strFanyi.indexOf(strBingWordEnd) ;
                if(pos2 > 0) {
                    mWord = strFanyi.substring(0, pos2);
                }
            }
            pos = html.indexOf(strBingDefStart) ;
            if(pos > 0) {
                String strFanyi = html.substring(pos+strBingDefStart.length()) ;
                int pos2 = strFanyi.indexOf(strBingDefEnd) ;
                if(pos2 > 0) {
                    mChinese = strFanyi.substring(0,pos2) ;
                    mChinese = GetChineseText(mChinese,100) ;
                }
            }
        }

    }

    /**
     * Passes the current mWord and mChinese; code 1 toasts that the word was removed from the
     * list, 2 that it was added, 3 that it is already there, and any other code shows nothing.
     */
    private void AddToUserwordsDB(String strUser) {
        int nRet = WordsTool.UpdateUserwordsDB(this, mWord, mChinese, strUser) ;
        Toast toast ;
        if(nRet == 1) {
            toast = Toast.makeText(getApplicationContext(),String.format("已从[%s]中删除", strUser),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if(nRet == 2) {
            toast = Toast.makeText(getApplicationContext(),String.format("单词已加入[%s]", strUser),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if(nRet == 3) {
            toast = Toast.makeText(getApplicationContext(),String.format("单词已存在[%s]", strUser),Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Returns the text between the first "<b>" after index 0 and the next "</b>", or mWord when
     * either tag is missing.
     */
    private String GetWordText(String strSrc){
        String strText = mWord ;
        int pos = strSrc.indexOf("<b>") ;
        if(pos > 0){
            String strword = strSrc.substring(pos+3) ;
            int pos2 = strword.indexOf("</b>") ;
            if(pos2 > 0){
                strText = strword.substring(0,pos2) ;
            }
        }
        return strText;
    }


    // Collects up to count runs of non-ASCII text, joined by commas.
    private String GetChineseText(String strSrc, int count){
        // Works on UTF-8 bytes in a 2048-byte buffer kept zero-terminated after the last written
        // byte. For "ab中c文d" with count 5 it copies 中, sees the printable 'c', adds a comma,
        // copies 文, adds another, then drops the trailing comma to give "中,文". With count 1 it
        // stops after 中. Any exception yields the empty string.
        String strResult = "" ;
        try {
            byte[] baUP = strSrc.getBytes("UTF8");
            byte[] baBack = new byte[2048];
            int len = 0;
            baBack[0] = 0;
            // A count of zero or less falls back to 3 runs.
            int nCount = 3;
            if (count > 0) {
                nCount = count;
            }
            for (int i = 0; i < baUP.length; i++) {
                // Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative
                // and passes the < ' ' test; control bytes other than CR and LF pass as well.
                if ((baUP[i] < ' ' || baUP[i] >= 127) && baUP[i] != 13 && baUP[i] != 10) {
                    // A copied byte followed by ']' or '>' marks text inside markup, so the output
                    // is cut back to just after the last comma, dropping the current run, or
                    // emptied when there is no comma.
                    if (i + 1 < baUP.length && (baUP[i + 1] == 93 || baUP[i + 1] == '>')) {
                        int k = len - 1;
                        while (k >= 0) {
                            if (baBack[k] == ',') {
                                baBack[k] = 0;
                                baBack[k] = ',';
                                baBack[k + 1] = 0;
                                len = k + 1;
                                break;
                            }
                            k--;
                        }
                        if (k == -1) {
                            baBack[0] = 0;
                            len = 0;
                        }
                        continue;
                    }
                    baBack[len] = baUP[i];
                    baBack[len + 1] = 0;
                    len++;
                    // A run ends where the next byte is printable ASCII; that run uses up one of
                    // the count before its comma is written.
                    if (i + 1 < baUP.length && baUP[i + 1] >= ' ' && baUP[i + 1] < 127) {
                        nCount--;
                        if (nCount <= 0) {
                            break;
                        }
                        baBack[len] = ',';
                        baBack[len + 1] = 0;
                        len++;
                    }
                }
            }
            if (len > 0 && baBack[len - 1] == ',') {
                baBack[len - 1] = 0;
            }
            String strChinese = new String(baBack, "UTF-8") ;
            // The String covers all 2048 bytes, so it is cut at the first zero char to keep only
            // the written text.
            strChinese = strChinese.substring(0, strChinese.indexOf(0));
            strResult = strChinese ;

        } catch (Exception e) {
        }

        return strResult;
    }

}
