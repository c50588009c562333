package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2: the options text fetched at start (its server played here on 127.0.0.1) and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private HttpServer server;
    /**
     * Read by the handler on each request, so a test can change the answer between fetches from
     * one server.
     */
    private String body;

    @Before
    public void reset() {
        TestApp.reset();
    }

    @After
    public void stop() {
        // Not every test reaches serve(), hence the null check.
        if (server != null) server.stop(0);
    }

    private String options(String needupdate) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("stubs/options/wordsend_android10.txt")), StandardCharsets.UTF_8);
        // Exact-text replacements: they match only if the stub file holds these fields with this
        // spacing and these values.
        return text.replace("\"needupdate\": \"0\"", "\"needupdate\": \"" + needupdate + "\"")
                .replace("\"enttsurl\": \"\"", "\"enttsurl\": \"http://127.0.0.1/en?w=\"");
    }

    private String serve(HttpServer s) {
        server = s;
        s.createContext("/", x -> {
            // Sends the length first, then the bytes; closing the body stream ends the exchange.
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(b);
            }
        });
        s.start();
        // The scheme is left off so callers prefix "http" or "https" for the same setup.
        return "://127.0.0.1:" + s.getAddress().getPort() + "/wordsend_android10.txt";
    }

    /** Starts the download as StartFragment does, with its listener, and waits for the answer. */
    private void fetch(TaskCompleted listener, String url) throws Exception {
        AsyncDownloadTask task = new AsyncDownloadTask();
        task.SetListener(listener);
        // get() blocks until the background work ends; onPostExecute is posted to the main thread,
        // so the idle is what lets the listener run.
        task.execute("serveroptions", url).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What was started: actions, or class names. */
    private static List<String> started(Activity a) {
        List<String> list = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // a later call sees only new starts.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            // Intents with no component, such as a browser VIEW, are listed by action instead.
            list.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return list;
    }

    private static StartFragment startTab(MainTabsActivity a) {
        // The Start tab's fragment is expected first in the manager's list.
        return (StartFragment) a.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void optionsStoredOverHttpAndHttps() throws Exception {
        MainTabsActivity a = TestApp.start();
        // A JSON body without the expected fields stores no server_ keys.
        body = "{\"no\": {}}";
        String url = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        fetch(startTab(a), "http" + url);
        assertEquals("0", TestApp.query(a, "options.db", "select count(*) from options where keyname like 'server_%'"));

        body = options("0");
        fetch(startTab(a), "http" + url);
        // From the stub, the fetch stored enttsurl as replaced and wordslimit 16 from the file.
        assertEquals("http://127.0.0.1/en?w=", WordsTool.GetFromOptionsDB(a, "enttsurl"));
        assertEquals("16", WordsTool.GetFromOptionsDB(a, "wordslimit"));
        // serve() will reassign server to the https one, so this one is stopped here and stop()
        // handles the other.
        server.stop(0);

        // https, with a certificate made for this test
        File ks = new File(System.getProperty("java.io.tmpdir"), "options-test-" + System.nanoTime() + ".p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret1",
                "-keypass", "secret1").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, "secret1".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret1".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the server's key store and the client's trust store, so the self-made
        // certificate is accepted.
        tmf.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The default socket factory is process-wide, so the download's https connection uses this
        // context.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // A changed limitcount shows this value came over https.
        body = options("0").replace("\"limitcount\": \"3\"", "\"limitcount\": \"5\"");
        fetch(startTab(a), "https" + serve(https));
        assertEquals("5", WordsTool.GetFromOptionsDB(a, "limitcount"));
        ks.delete();
    }

    @Test
    public void expiredVersionStopsLearnAndTabs() throws Exception {
        MainTabsActivity a = TestApp.start();
        // needupdate "2" marks this version as expired.
        body = options("2");
        fetch(startTab(a), "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)));

        a.OnLearnClick(a.findViewById(R.id.LearnButton));
        shadowOf(Looper.getMainLooper()).idle();
        // Learn is refused with the expired message and a browser VIEW is started instead of the
        // learn screen.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("此版本已过期"));
        assertEquals("[android.intent.action.VIEW]", started(a).toString());

        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        // The tab switch still happens and sets the title, and the VIEW intent is started once
        // more.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("大学英语四级精选", a.getTitle().toString());
        assertEquals("[android.intent.action.VIEW]", started(a).toString());

        // the standalone start screen takes the same options
        MainStartActivity.bookName = "大学英语四级精选";
        // The standalone screen reads the static bookName and is its own download listener.
        MainStartActivity s = Robolectric.buildActivity(MainStartActivity.class).setup().get();
        // Reuses the running server; any path gets the same body.
        fetch(s, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        s.OnQuizClick(s.findViewById(R.id.QuizButton));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("此版本已过期"));
        assertEquals("[android.intent.action.VIEW]", started(s).toString());
    }

    @Test
    public void newVersionNoticeThenLearnOpens() throws Exception {
        MainTabsActivity a = TestApp.start();
        // needupdate "1" announces a newer version without blocking: both the browser VIEW and the
        // learn screen are started.
        body = options("1");
        fetch(startTab(a), "http" + serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)));
        a.OnLearnClick(a.findViewById(R.id.LearnButton));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("新版本"));
        assertTrue(started(a).containsAll(Arrays.asList(Intent.ACTION_VIEW, MainLearnActivity.class.getName())));
    }
}
