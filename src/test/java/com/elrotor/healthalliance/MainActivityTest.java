/*
 * Drives MainActivity under Robolectric through its WebView, the bridge named android and the
 * WebViewClient. It covers navigation and the HistoryUtil back stack, back-key routing by the
 * page's PageFlag() answer, deep links, and the native features the page reaches through the
 * bridge. Each test starts from a fresh activity and an emptied HistoryUtil singleton. The helpers
 * play the WebView's own events: follow and pageLoaded call the client as a real load would, and
 * pressBack answers the JavaScript that the back key evaluates.
 */
package com.elrotor.healthalliance;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.amap.api.location.AMapLocation;
import com.example.qrcode.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every app page is loaded from this asset folder.
     */
    private static final String PAGE = "file:///android_asset/page/";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private MainActivity.JavaScriptinterface bridge;

    @Before
    public void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private void start(Intent intent) {
        // The history is static, so it is cleared before each start; otherwise pages from an
        // earlier test would remain.
        ReflectionHelpers.setStaticField(HistoryUtil.class, "instance", null);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.wv_main);
        page = shadowOf(webView);
        bridge = (MainActivity.JavaScriptinterface) page.getJavascriptInterface("android");
    }

    /** The user follows a link in the page. */
    private void follow(String name) {
        // True means the app loads the link itself instead of letting the WebView follow it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + name));
        pageLoaded();
    }

    /** The WebView has loaded the page. */
    private void pageLoaded() {
        // Runs the app's onPageFinished as after a real load of the last URL.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
    }

    /** The user presses back on a page whose PageFlag() gives flag. */
    private void pressBack(String flag) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key makes the activity ask the page for its flag before deciding anything.
        assertEquals("javascript:PageFlag()", page.getLastEvaluatedJavascript());
        // evaluateJavascript delivers strings JSON-quoted, e.g. "IndexPage" arrives with its
        // quotes.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + flag + "\"");
    }

    /** Runs the main looper until done, for up to ten seconds of work off the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, ten seconds in all; idling the main looper runs what
        // background threads posted to it. The loop ends quietly on timeout, leaving the failure
        // to the assertion that follows.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void startLoadsIndexPageWithTheBridge() {
        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Skips the dump's first three characters; what remains must be exactly the index page URL
        // followed by three spaces.
        assertEquals(PAGE + "IndexPage.html   ", HistoryUtil.getInstance().toString().substring(3));
    }

    @Test
    public void deepLinkOpensItsPageAndNoOtherFolder() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("elrotor://OrderPage.html?id=7")));
        assertEquals(PAGE + "OrderPage.html?id=7", page.getLastLoadedUrl());

        // A link that climbs out of the page folder with ../ falls back to the index page.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("elrotor://../secret.html")));
        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
    }

    @Test
    public void linksAreRecordedAndATopLevelPageEmptiesTheHistory() {
        follow("DoctorPage.html");
        follow("DoctorDetailPage.html");
        assertEquals(PAGE + "DoctorDetailPage.html", page.getLastLoadedUrl());
        // Two links followed from the index page leave two steps to go back.
        assertTrue(HistoryUtil.getInstance().canGoBack(2));

        // Reaching a top-level page such as HealthPage empties the history.
        follow("HealthPage.html");
        assertEquals(PAGE + "HealthPage.html", page.getLastLoadedUrl());
        assertFalse(HistoryUtil.getInstance().canGoBack());

        // an outside page opens in the browser, away from the bridge
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        assertEquals(PAGE + "HealthPage.html", page.getLastLoadedUrl());
        // The outside URL is handed to another activity through an intent that carries it as data,
        // and the WebView stays on the current page.
        assertEquals("https://www.example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void goBackFromThePageLoadsThePageStepsBack() {
        follow("A.html");
        follow("B.html");
        follow("C.html");
        // One step back from C loads B.
        bridge.goBack();
        assertEquals(PAGE + "B.html", page.getLastLoadedUrl());
        pageLoaded();

        // With Index, A and B in the history, two steps back from B pass A and reach the index
        // page.
        bridge.goBack(-2);
        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
        pageLoaded();
        assertFalse(HistoryUtil.getInstance().canGoBack());

        // After the history has been emptied, going back from D returns to the index page.
        follow("D.html");
        bridge.goBack();
        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
    }

    @Test
    public void backKeyRoutesByPageFlag() {
        // Each pair maps a PageFlag answer to the JavaScript function that the back key loads
        // instead of going back.
        String[][] routes = {{"OrderPay", "ToOrderPage"}, {"OrderPayPage", "ToOrderPage"},
                {"WithDrawPage", "ToCenter"}, {"MyEarningPage", "ToCenter"}, {"RegisterPage2", "ToLogin"},
                {"MallIndex", "toMallIndex"}};
        for (String[] route : routes) {
            pressBack(route[0]);
            // The flag is passed as the message, so a failure names the route that broke.
            assertEquals(route[0], "javascript:" + route[1] + "()", page.getLastLoadedUrl());
        }
    }

    @Test
    public void backKeyOnATopLevelPageAsksForASecondPressWithinTwoSeconds() {
        // A top-level flag only warns on the first press and does not finish the activity.
        pressBack("IndexPage");
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds later the static isExit flag is reset, so the next press again only warns.
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "isExit"));
    }

    @Test
    public void backKeyGoesBackOrLeaves() {
        follow("A.html");
        follow("B.html");
        follow("C.html");
        // A numeric flag is a step count: "-2" from C goes back two pages to A.
        pressBack("-2");
        assertEquals(PAGE + "A.html", page.getLastLoadedUrl());
        pageLoaded();
        // From MyOrderPage, back goes to the index page.
        pressBack("MyOrderPage");
        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
        pageLoaded();

        pressBack("DoctorPage");
        // DoctorPage with an empty history sends the task to the back instead of finishing the
        // activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("elrotor://ArticlePage.html?id=3")));
        // ArticlePage opened by a deep link has no history, so back routes to the mall index.
        pressBack("ArticlePage");
        assertEquals("javascript:toMallIndex()", page.getLastLoadedUrl());
    }

    @Test
    public void alertShowsAToast() {
        bridge.alert("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanAsksForTheCameraAndHandsTheCodeToThePage() throws Exception {
        bridge.zxing();
        // Without the camera permission the scanner is not started; the permission is asked for
        // first.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request itself
        // Request code 1 must match the code the activity used; a denial starts nothing.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted, the scanner starts at once.
        bridge.zxing();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // The scanner keeps its camera in a field named camera, which gives access to the shadow
        // camera's preview size.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("ORDER \"7\"", BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is width*height luminance bytes plus half as many for chroma, e.g. 4x2
        // gives 8 + 4 = 12 bytes; the chroma is left zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luminance 0 and light ones 255, so the code fills the whole
                // preview.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());

        // The scanner's result goes back to the activity as if the system had delivered it.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The scanned text's quotes come out escaped in the JavaScript call: ORDER "7" becomes
        // copyTo("ORDER \"7\"").
        assertEquals("copyTo(\"ORDER \\\"7\\\"\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void useClipboardCopiesTheText() {
        bridge.useClipboard("ABC123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationAsksForPermissionThenAFixGoesToThePage() {
        bridge.locationStart();
        // Location asks for coarse location first and starts nothing until it is granted.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.locationStart();
        AMapLocation fix = new AMapLocation("lbs");
        fix.setProvince("浙江省");
        fix.setCity("杭州市");
        fix.setDistrict("西湖区");
        fix.setStreet("文三路");
        fix.setNumber("90号");
        fix.setLatitude(30.28);
        fix.setLongitude(120.15);
        activity.onLocationChanged(fix);
        // The page gets the city, then the full address as province+city+district+street+number,
        // then latitude and longitude, all joined by semicolons.
        assertEquals("javascript:locationNotify(\"杭州市;浙江省杭州市西湖区文三路90号;30.28;120.15\")", page.getLastLoadedUrl());

        AMapLocation failed = new AMapLocation("lbs");
        // A location with an error code produces a toast instead of a call to the page.
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        activity.onLocationChanged(failed);
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alipayCashierLinkGoesToPayTaskAndItsResultShows() throws InterruptedException {
        String cashier = "https://mclient.alipay.com/cashier/mobilepay.htm"
                + "?alipay_exterface_invoke_assigned_channel=1&out_trade_no=1";
        // The cashier link is taken from the WebView, so the page stays on the index page.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, cashier));
        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
        // The payment runs off the main thread; with no Alipay app here it comes back failed, and
        // its toast is waited for.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("订单支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aliasIsSetThenDeleted() {
        bridge.setAlias("user42");
        // The JPushInterface in use keeps the alias in the jpush preferences, so the set and the
        // delete can be seen there.
        assertEquals("user42", activity.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        bridge.deleteAlias();
        assertNull(activity.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
    }

    @Test
    public void quitFinishes() {
        bridge.Quit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateOpensTheDownloadPage() {
        bridge.ToUpdate();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The update button opens the download page in another app through a VIEW intent.
        assertEquals("http://www.healthapp.example/Page/DownloadPage.html", view.getDataString());
    }
}
