/*
 * Lets a computer on the same Wi-Fi exchange word lists with the phone through an embedded HTTP
 * server. onCreate works out the Wi-Fi IPv4 address, shows the resulting URL, and starts
 * SimpleHttpServer with this activity and the port. User names are stored in options.db and words
 * in userwords.db. Word lists travel as text, one word per CRLF-terminated line, with eight fields
 * separated by '|'. onDestroy shuts the server down.
 */
package com.norririo.efs.wordsend4android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HttpserverActivity extends AppCompatActivity {

    /**
     * The same value is shown in the URL and given to the server, so the two stay consistent.
     */
    private int port = 9090;

    private SimpleHttpServer httpServer;//声明server对象使其可以在方法间对server进行操作

    /**
     * 获取ip地址，仅在使用WIFI时返回，否则返回null
     */
    public static String getIPAddress(Context context) {
        // Returns null when there is no connected network. It also returns null when the active
        // network is not Wi-Fi, because ip is only set in the Wi-Fi branch.
        NetworkInfo info = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        String ip = null;
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {//当前使用无线网络
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                ip = intIP2StringIP(wifiInfo.getIpAddress());//得到IPV4地址

            }
        } else {
            //当前无网络连接,请在设置中打开网络
            return null;
        }
        return ip;
    }

    /**
     * 将得到的int类型的IP转换为String类型
     */
    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                (ip >> 24 & 0xFF);
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String str) {
        // Doubling each quote keeps the value inside a SQL string literal. null is passed through
        // unchanged.
        return str == null ? null : str.replace("'", "''");
    }

    /**
     * Collects column 1 of every row in the users table, in the order the query returns them.
     */
    public List<String> getUserlist() {

        List<String> list = new ArrayList<String>();

        WordsTool wt = new WordsTool();

        String strSQL = String.format("select * from [users]");
        boolean bret = wt.OpenDB(this, "options.db", strSQL);
        while (bret) {

            String str = wt.GetField(1);

            list.add(str);
            bret = wt.MoveNext();
        }

        wt.CloseDB();

        return list;
    }

    public String getWordslist(String strUser) {


        WordsTool wt = new WordsTool();

        strUser = WordsTool.GetDecodeText(strUser);
        String str = "";

        String strSQL = String.format("select * from [wordslist] where [user]='%s'", escapeSql(strUser));
        boolean bret = wt.OpenDB(this, "userwords.db", strSQL);
        while (bret) {

            // Columns 1 to 8 hold the word fields. Only the Chinese meaning is decoded before
            // output.
            String strWord = wt.GetField(1);
            String strPron = wt.GetField(2);
            String strChinese = wt.GetField(3);
            strChinese = WordsTool.GetDecodeText(strChinese);
            String strEng = wt.GetField(4);
            String strSample = wt.GetField(5);
            String strPhrase = wt.GetField(6);
            String strVary = wt.GetField(7);
            String strRelation = wt.GetField(8);

            // Each row becomes word|pron|chinese|english|sample|phrase|vary|relation followed by
            // CRLF. A user with no words gets "".
            str += strWord + "|" + strPron + "|" +
                    strChinese + "|" +
                    strEng + "|" +
                    strSample + "|" +
                    strPhrase + "|" +
                    strVary + "|" +
                    strRelation + "\r\n";

            bret = wt.MoveNext();
        }

        wt.CloseDB();

        return str;
    }

    /**
     * First creates the user row if it is missing. Then, for each line, any existing entry with
     * the same user and word is deleted and the line is inserted with book "uploaded". Any
     * exception returns false, and lines stored before the failure stay stored.
     */
    public boolean saveWordslist(String strUser, String strDatas) {

        WordsTool wt = new WordsTool();
        try {

            String strSQL = String.format("select * from [users] where [user]='%s'", escapeSql(strUser));
            boolean bret = wt.OpenDB(this, "options.db", strSQL);
            if (bret == false) {
                strSQL = String.format("INSERT INTO [users] ([user]) VALUES ('%s')", escapeSql(strUser));
                wt.Exec(strSQL);
            }
            wt.CloseDB();


            // split drops trailing empty fields, so a line like "a|b||||||" yields only 2 items.
            // strItem[1..7] then throws and the method returns false. An empty strDatas also fails
            // this way, after the user row has been created.
            String[] strWords = strDatas.split("\r\n");
            for (int i = 0; i < strWords.length; i++) {
                String[] strItem = strWords[i].split("\\|");

                strSQL = String.format("select * from [wordslist] where [user]='%s' and [word]='%s'", escapeSql(strUser), escapeSql(strItem[0]));
                bret = wt.OpenDB(this, "userwords.db", strSQL);
                if (bret) {
                    strSQL = String.format("delete from [wordslist] where [user]='%s' and [word]='%s'", escapeSql(strUser), escapeSql(strItem[0]));
                    wt.Exec(strSQL);
                }


                strSQL = String.format("INSERT INTO [wordslist] ([word],[pron],[chinese],[english],[sample],[phrase],[vary],[relation],[user],[book]) " +
                                "VALUES ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
                        escapeSql(strItem[0]), escapeSql(strItem[1]), escapeSql(WordsTool.GetDecodeText(strItem[2])), escapeSql(strItem[3]),
                        escapeSql(strItem[4]), escapeSql(strItem[5]), escapeSql(strItem[6]), escapeSql(strItem[7]), escapeSql(strUser), "uploaded");

                System.out.println("sql数据：" + strSQL);

                wt.Exec(strSQL);

                // OpenDB is called once per line, so it is closed again at the end of every
                // iteration.
                wt.CloseDB();
            }
        } catch (Exception ex) {
            wt.CloseDB();
            return false;
        }

        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_httpserver);

        String ip = HttpserverActivity.getIPAddress(this); //获取ip地址的方法已封装好，只需要引用即可
        // Without Wi-Fi, no server is created and only the hint is shown.
        if (ip == null) { //如果没有WIFI连接则返回null
            TextView tvHint = (TextView) findViewById(R.id.textTitle); //最好有个提示不然界面不会有变化很容易误以为程序没有运行
            tvHint.setText("当前没有WIFI网络，请打开WIFI并确保电脑和手机在同一WIFI网络下。");
        } else { //有网络连接时

            TextView tv = (TextView) findViewById(R.id.textURL); //显示url的textView
            String url = String.format("http://%s:%d", ip, port); //将获取得到的ip和跟url的格式以及端口拼接起来

            tv.setText(url); //只对textView显示url所以组合url
            Log.d("测试代码", "HttpserverActivity url " + url);
            httpServer = new SimpleHttpServer();//对已封装的server类进行实例化
            httpServer.port = port;//将声明的端口传递给server对象对端口赋值
            httpServer.mActivity = this;
            // A null return from startServer is treated as the port being unusable.
            if (httpServer.startServer() == null) {//启动服务器
                TextView tvHint = (TextView) findViewById(R.id.textTitle);
                tvHint.setText(String.format("启动server失败，端口%d无法使用。", port));
            }
        }
    }

    /**
     * Activity销毁时关闭服务器
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        httpServer.shutDown();//关闭服务器
        Log.d("测试代码", "HttpserverActivity onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean bHandle = true;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit || id == android.R.id.home) {
            finish();
        } else {
            bHandle = super.onOptionsItemSelected(item);
        }

        return bHandle;
    }
}
