package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private MainTabsActivity a;

    @Before
    public void setUp() throws Exception {
        // Static fields would otherwise carry one test's state into the next.
        MainLearnActivity.strStatus = "";
        MainQuizActivity.strStatus = "";
        MainWordsActivity.strStatus = "";
        MainBooksActivity.strStatus = "";
        MainTabsActivity.nNeedRefresh = 0;
        Field f = SimpleHttpServer.class.getDeclaredField("serverThread"); // as at a fresh start
        f.setAccessible(true);
        f.set(null, null);
        a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    }

    /**
     * Selects tab n, lets the pager settle, and returns the resumed fragment with its user-visible
     * hint set, or null if there is none.
     */
    private Fragment tab(int n) {
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(n).select();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        ViewPager pager = a.findViewById(R.id.viewpager);
        pager.computeScroll(); // the two frames that end the page scroll (Robolectric draws none),
        pager.computeScroll(); // so pages out of reach are dropped as on a device
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.isResumed() && f.getUserVisibleHint()) return f;
        }
        return null;
    }

    // Settings tab, 备份生词库 row.
    private ActivityController<HttpserverActivity> openBackup() {
        // Row 3 of the settings list starts the backup screen; the intent it started is then built
        // into a real activity.
        ListView list = tab(4).getView().findViewById(R.id.listView);
        list.performItemClick(null, 3, 3);
        return Robolectric.buildActivity(HttpserverActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    /**
     * Reads until the server closes the socket and returns only the body after the first blank
     * line, so it depends on the server closing each connection.
     */
    private static String http(String base, String request) throws Exception {
        URI u = new URI(base);
        try (Socket s = new Socket(u.getHost(), u.getPort())) {
            s.getOutputStream().write(request.getBytes("UTF-8"));
            String r = new String(s.getInputStream().readAllBytes(), "UTF-8");
            return r.substring(r.indexOf("\r\n\r\n") + 4);
        }
    }

    private static String upload(String base, String lines) throws Exception {
        // The part's filename names the imported list; its base name is what the later /download
        // path and the lists-tab title use.
        String body = "--Xb7\r\nContent-Disposition: form-data; name=\"file\"; filename=\"旅行.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + lines + "--Xb7--\r\n";
        // Content-Length counts UTF-8 bytes, not chars, because the filename and meanings are
        // multi-byte.
        return http(base, "POST / HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=Xb7\r\nContent-Length: "
                + body.getBytes("UTF-8").length + "\r\n\r\n" + body);
    }

    private void wifi() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // HttpserverActivity builds the URL it shows from this address, as the first assertion
        // checks.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Marks the active network as connected Wi-Fi, so the screen starts the server instead of
        // showing the no-Wi-Fi hint.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @Test
    public void wifiBackupRoundTrip() throws Exception {
        wifi();
        ActivityController<HttpserverActivity> c = openBackup();
        String base = ((TextView) c.get().findViewById(R.id.textURL)).getText().toString();
        assertEquals("http://127.0.0.1:9090", base);

        // Finds the download link of the list named 生词库1 by its link text on the index page.
        Matcher m = Pattern.compile("href=\"(/download/[^\"]*)\">生词库1<").matcher(http(base, "GET / HTTP/1.1\r\n\r\n"));
        assertTrue(m.find());
        // toASCIIString percent-encodes the non-ASCII path before it is sent.
        String words = http(base, "GET " + new URI(m.group(1)).toASCIIString() + " HTTP/1.1\r\n\r\n");
        assertTrue(words, words.startsWith("appointment|[2`p0intm2nt]|n.任命；约定，约会|"));
        assertTrue(words, words.contains("\r\nancestor|[`9nsist2]|n.祖宗，祖先|"));
        assertTrue(words, words.contains("\r\nlegal|[`li:gl]|a.法律的；合法的|"));

        // Each line has eight |-separated fields: word, pronunciation, meaning and five -1 values.
        String lines = "ticket|[`tikit]|n.票|-1|-1|-1|-1|-1\r\nhotel|[h2u`tel]|n.旅馆|-1|-1|-1|-1|-1\r\n";
        assertTrue(upload(base, lines).contains("生词库已经上传并导入"));
        assertEquals(lines, http(base, "GET /download/%E6%97%85%E8%A1%8C HTTP/1.1\r\n\r\n")); // 旅行
        // A line with only two fields is rejected with a plain "upload failed" body.
        assertEquals("upload failed", upload(base, "train|[trein]\r\n"));
        // a long meaning: the server reads 1024 bytes at a time, and some of its characters straddle a read
        String tour = "tour|[tu2]|n." + new String(new char[1100]).replace('\0', '旅') + "|-1|-1|-1|-1|-1\r\n";
        // 1100 three-byte characters make a meaning of about 3300 bytes, which spans several
        // reads; uploading to the same name appends, as the next assertion expects.
        upload(base, tour);
        assertEquals(lines + tour, http(base, "GET /download/%E6%97%85%E8%A1%8C HTTP/1.1\r\n\r\n"));

        // Destroying the activity has to stop the server, so the next connection is refused.
        c.pause().stop().destroy();
        assertThrows(ConnectException.class, () -> http(base, "GET / HTTP/1.1\r\n\r\n")); // server stopped
        ListView lists = tab(1).getView().findViewById(R.id.listView);
        // Row 1 of the lists tab is now the uploaded list.
        assertEquals("旅行", ((Map) lists.getAdapter().getItem(1)).get("title"));
    }

    @Test
    public void portInUseShowsHint() throws Exception {
        wifi();
        // Holding port 9090 open makes the server's bind fail while the screen starts.
        try (ServerSocket busy = new ServerSocket(9090)) {
            ActivityController<HttpserverActivity> c = openBackup();
            assertEquals("启动server失败，端口9090无法使用。", ((TextView) c.get().findViewById(R.id.textTitle)).getText().toString());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void noWifiShowsHint() {
        // Robolectric's default network is mobile data, not Wi-Fi.
        ActivityController<HttpserverActivity> c = openBackup();
        // The hint replaces the server address when no Wi-Fi network is active.
        assertTrue(((TextView) c.get().findViewById(R.id.textTitle)).getText().toString().startsWith("当前没有WIFI网络"));
        c.pause().stop().destroy();
    }
}
