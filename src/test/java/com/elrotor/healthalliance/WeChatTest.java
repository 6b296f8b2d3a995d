/*
 * Covers WeChat pay, share and the answers WeChat sends back, with neither WeChat's app nor its
 * servers involved. recordWeChatRequests replaces the activity's IWXAPI with a proxy that keeps
 * every sendReq argument. answerFromWeChat lets the SDK's own MMessageActV2 build the intent that
 * WeChat would send, then takes it back from Robolectric's started-activity queue. LoginTest
 * reuses both helpers. Pay tests pause MainActivity, let WXPayEntryActivity take the answer and
 * resume MainActivity, whose resume then acts on the result.
 */
package com.elrotor.healthalliance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.webkit.WebView;

import com.elrotor.healthalliance.wxapi.WXEntryActivity;
import com.elrotor.healthalliance.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /**
     * A pay order as the page passes it to wxPay; prepayid and sign are checked after mapping onto
     * PayReq.
     */
    private static final String ORDER = "{\"appid\":\"YOUR_WX_APP_ID\",\"partnerid\":\"1\",\"prepayid\":\"wx1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";

    private ActivityController<MainActivity> main;
    private MainActivity.JavaScriptinterface bridge;

    @Before
    public void start() {
        ReflectionHelpers.setStaticField(HistoryUtil.class, "instance", null);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MainActivity.JavaScriptinterface) shadowOf(webView()).getJavascriptInterface("android");
    }

    private WebView webView() {
        return main.get().findViewById(R.id.wv_main);
    }

    /** Puts a WeChat in activity that records the requests sent to it, as WeChat's app is not here. */
    static List<BaseReq> recordWeChatRequests(MainActivity activity) {
        List<BaseReq> sent = new ArrayList<>();
        // Sets the private field api by reflection, so this must run after the activity has
        // created its own.
        ReflectionHelpers.setField(activity, "api", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    // Methods that return boolean always answer true, so the app's checks on
                    // WeChat pass; all others return null.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        return sent;
    }

    /** The intent that WeChat sends to one of the app's wxapi activities with its answer. */
    static Intent answerFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        // Writes the answer's fields into the bundle the way the SDK reads them back.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Package and class address the intent to the given entry activity of this app.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // Robolectric records the start instead of launching anything, so the intent can be taken
        // from the application's queue.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // The SDK's handleIntent looks for this token extra before it parses an answer.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /** Pays through WeChat, which answers with errCode, and comes back to MainActivity. */
    private void payAndReturn(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // Pausing first makes the later resume run the activity's resume handling, where the
        // stored pay result is read.
        main.pause();
        Activity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class,
                answerFromWeChat(WXPayEntryActivity.class, resp)).setup().get();
        // The entry activity closes itself as soon as it has passed the answer on.
        assertTrue(payEntry.isFinishing());
        main.resume();
    }

    @Test
    public void payAnswerReturnsToTheOrderPageOfItsForm() {
        List<BaseReq> sent = recordWeChatRequests(main.get());
        bridge.wxPay(ORDER);
        PayReq request = (PayReq) sent.get(0);
        assertEquals("wx1", request.prepayId);
        assertEquals("s", request.sign);
        payAndReturn(BaseResp.ErrCode.ERR_OK);
        // A successful payment from the default form returns to the order page.
        assertEquals("file:///android_asset/page/OrderPage.html", shadowOf(webView()).getLastLoadedUrl());

        bridge.wxPay(ORDER, "mall");
        payAndReturn(BaseResp.ErrCode.ERR_OK);
        // With the form "mall", the same answer returns to the customer's order list instead.
        assertEquals("file:///android_asset/page/MyOrderPage.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void payCancelledOrBadOrderShowsAToast() {
        bridge.wxPay(ORDER);
        payAndReturn(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("用户取消交易", ShadowToast.getTextOfLatestToast());
        // A cancelled payment only shows a toast and leaves the page where it was.
        assertEquals("file:///android_asset/page/IndexPage.html", shadowOf(webView()).getLastLoadedUrl());

        ShadowToast.reset();
        // An order that is not JSON still produces some toast; its text is not checked.
        bridge.wxPay("not an order");
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheWebPageToChatOrMoments() {
        List<BaseReq> sent = recordWeChatRequests(main.get());
        bridge.wxShareSession("http://www.healthapp.example/a", "体检", "套餐");
        bridge.wxShareTimeline("http://www.healthapp.example/a", "体检", "套餐");

        // Chat and Moments differ only in the scene; the loop below checks what the two requests
        // share.
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) sent.get(0)).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) sent.get(1)).scene);
        for (BaseReq sentRequest : sent) {
            SendMessageToWX.Req request = (SendMessageToWX.Req) sentRequest;
            assertTrue(request.transaction.startsWith("webpage"));
            assertEquals("http://www.healthapp.example/a", ((WXWebpageObject) request.message.mediaObject).webpageUrl);
            byte[] thumb = request.message.thumbData;
            // The thumbnail sent to WeChat decodes to an image 64 pixels wide.
            assertEquals(64, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
        }
    }

    @Test
    public void weChatAnswersToWXEntryActivity() {
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.transaction = "webpage1";
        // A share answer only closes the entry activity.
        assertTrue(answer(shared).isFinishing());

        for (int errCode : new int[]{BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL}) {
            SendAuth.Resp refused = new SendAuth.Resp();
            refused.errCode = errCode;
            Activity entry = answer(refused);
            // Denied or cancelled logins start nothing and show no toast.
            assertNull(shadowOf(entry).getNextStartedActivity());
            assertTrue(entry.isFinishing());
        }
        assertNull(ShadowToast.getTextOfLatestToast());

        SendAuth.Resp badSignature = new SendAuth.Resp();
        // This error code leads to the signature-mismatch toast asserted below.
        badSignature.errCode = -6;
        answer(badSignature);
        assertEquals("签名不一致", ShadowToast.getTextOfLatestToast());
    }

    private Activity answer(BaseResp resp) {
        return Robolectric.buildActivity(WXEntryActivity.class, answerFromWeChat(WXEntryActivity.class, resp)).setup().get();
    }
}
