/*
 * Runs the QQ and WeChat login flows end to end under Robolectric. Before each test, an HTTPS
 * server on loopback port 443 answers the token and user-info requests with fixed JSON, and a
 * fresh MainActivity supplies the JavaScript bridge that the page would call. QQ login finishes by
 * feeding a result intent back to the activity. WeChat login goes through a recorded request and a
 * built answer to WXEntryActivity, whose next started intent is then checked.
 */
package com.elrotor.healthalliance;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elrotor.healthalliance.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QQ and WeChat login, with WeChat's and QQ's servers played on this machine (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * One server answers for both services; the single handler tells the requests apart by path
     * and query.
     */
    private HttpsServer servers;

    private MainActivity activity;
    private MainActivity.JavaScriptinterface bridge;

    @Before
    public void startServers() throws Exception {
        // Throws NullPointerException when the trust-store properties are not set, so the test
        // only runs with them given.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        // The same PKCS12 file serves as the server's key store and as the JVM's trust store, so
        // it must hold the server's private key as well as a certificate that clients accept.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are given, so the server asks for no client certificate.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Backlog 0 lets the system choose the queue length; binding port 443 fails if the port is
        // taken or may not be opened.
        servers = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servers.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String answer;
            if (path.equals("/sns/oauth2/access_token")) {
                // "code=good&" only matches when another parameter follows the code, e.g.
                // "...code=good&grant_type=..."; any other code gets an error JSON with no
                // access_token.
                answer = query.contains("code=good&")
                        ? "{\"access_token\":\"WXTOKEN\",\"expires_in\":7200,\"refresh_token\":\"R\",\"openid\":\"WXOPENID\"}"
                        : "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
            } else if (path.equals("/sns/userinfo") && query.equals("access_token=WXTOKEN&openid=WXOPENID")) {
                // Matched only on this exact query, so the app must send access_token before
                // openid and nothing else.
                answer = "{\"openid\":\"WXOPENID\",\"nickname\":\"小明\",\"sex\":1,\"unionid\":\"WXUNION\"}";
            } else if (path.equals("/user/get_user_info") && query.contains("access_token=QQTOKEN")
                    && query.contains("oauth_consumer_key=YOUR_QQ_APP_ID") && query.contains("openid=QQOPENID")) {
                // The QQ check uses contains, so the order of the three parameters does not
                // matter.
                answer = "{\"ret\":0,\"nickname\":\"小红\",\"gender\":\"女\"}";
            } else {
                // Every other request still gets status 200, with an error body for the app to
                // handle.
                answer = "{\"ret\":-1,\"errcode\":41001}";
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The length is sent up front and the whole body written at once; close ends the
            // exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        servers.start();
    }

    @After
    public void stopServers() {
        // Stops at once, so the next test's setup can bind port 443 again.
        servers.stop(0);
    }

    @Before
    public void startApp() {
        // Clears the history singleton so that pages from an earlier test cannot show up here.
        ReflectionHelpers.setStaticField(HistoryUtil.class, "instance", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity registers the bridge under the name android; the tests call its methods as
        // the page's JavaScript would.
        bridge = (MainActivity.JavaScriptinterface) shadowOf(activity.<WebView>findViewById(R.id.wv_main))
                .getJavascriptInterface("android");
    }

    @Test
    public void qqLoginHandsTheUserToThePage() throws Exception {
        bridge.btnQQLogin();
        ShadowActivity.IntentForResult qq = shadowOf(activity).getNextStartedActivityForResult();
        // Answers Tencent's login screen with an openid and token, which the app then uses to ask
        // the local server for the user's profile.
        shadowOf(activity).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"openid\":\"QQOPENID\",\"access_token\":\"QQTOKEN\",\"expires_in\":\"7776000\"}"));
        ShadowWebView page = shadowOf(activity.<WebView>findViewById(R.id.wv_main));
        // The profile request runs off the main thread, so the looper is run until the page has
        // been given the result.
        MainActivityTest.waitFor(() -> page.getLastEvaluatedJavascript() != null);
        // The page receives openid, nickname and gender joined by semicolons.
        assertEquals("qqNotify(\"QQOPENID;小红;女\")", page.getLastEvaluatedJavascript());

        // A second press after a finished login starts Tencent's login screen again.
        bridge.btnQQLogin();
        assertEquals(Tencent.ACTION_LOGIN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Asks WeChat for a login with flag, WeChat answers with code, and returns what WXEntryActivity starts. */
    private Intent weChatLogin(String flag, String code) throws Exception {
        List<BaseReq> sent = WeChatTest.recordWeChatRequests(activity);
        bridge.btnWXLogin(flag);
        // The proxy installed above keeps the request instead of sending it to WeChat.
        SendAuth.Req request = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", request.scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        // WeChat echoes the request's state in its answer, so it is copied here.
        resp.state = request.state;
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                WeChatTest.answerFromWeChat(WXEntryActivity.class, resp)).setup().get();
        // WXEntryActivity either starts MainActivity after both server calls or shows a toast on
        // error; both come after network work off the main thread.
        MainActivityTest.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != null);
        Intent started = shadowOf(entry).getNextStartedActivity();
        // Whenever an intent was started, the entry activity must also have finished.
        assertTrue(started == null || entry.isFinishing());
        return started;
    }

    /** Starts MainActivity as WXEntryActivity does and checks the page that it opens for the user. */
    private void assertOpens(Intent login, String page) {
        // A new MainActivity built from the login intent chooses its page from the wxFlag extra.
        WebView webView = Robolectric.buildActivity(MainActivity.class, login).setup().get().findViewById(R.id.wv_main);
        ShadowWebView shown = shadowOf(webView);
        assertEquals("file:///android_asset/page/" + page, shown.getLastLoadedUrl());
        // The user info is handed to the page only once the page has finished loading.
        shown.getWebViewClient().onPageFinished(webView, shown.getLastLoadedUrl());
        assertEquals("wxNotify(\"WXOPENID;小明;1;WXUNION\")", shown.getLastEvaluatedJavascript());
    }

    @Test
    public void weChatLoginAndBindHandTheUserToTheirPages() throws Exception {
        Intent login = weChatLogin("WXLogin", "good");
        assertEquals("WXOPENID;小明;1;WXUNION", login.getStringExtra("wxUserInfo"));
        assertEquals("WXLogin", login.getStringExtra("wxFlag"));
        // WXLogin opens the login page, while WXBind below opens the account association page.
        assertOpens(login, "LoginPage.html");

        Intent bind = weChatLogin("WXBind", "good");
        assertEquals("WXBind", bind.getStringExtra("wxFlag"));
        assertOpens(bind, "AccountAssociationPage.html");
    }

    @Test
    public void weChatErrorAnswerShowsAToast() throws Exception {
        assertNull(weChatLogin("WXLogin", "bad"));
        // The error JSON lacks access_token, and the resulting JSON exception's message is what
        // the toast shows.
        assertEquals("No value for access_token", ShadowToast.getTextOfLatestToast());
    }
}
