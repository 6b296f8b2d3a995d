package com.elrotor.healthalliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.elrotor.healthalliance.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    private static final String ORDER = "{\"appid\":\"YOUR_WX_APP_ID\",\"partnerid\":\"1\",\"prepayid\":\"wx1\","
            + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";

    private ActivityController<MainActivity> main;
    private MainActivity.JavaScriptinterface bridge;

    @Before
    public void start() {
        HistoryUtil.getInstance().clearHistory();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MainActivity.JavaScriptinterface) shadowOf(webView()).getJavascriptInterface("android");
    }

    private WebView webView() {
        return main.get().findViewById(R.id.wv_main);
    }

    /** The intent that WeChat sends to one of the app's wxapi activities with its answer. */
    static Intent answerFromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /** Pays through WeChat, which answers with errCode, and comes back to MainActivity. */
    private void payAndReturn(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        main.pause();
        Activity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class,
                answerFromWeChat(WXPayEntryActivity.class, resp)).setup().get();
        assertTrue(payEntry.isFinishing());
        main.resume();
    }

    @Test
    public void payAnswerReturnsToTheOrderPageOfItsForm() {
        bridge.wxPay(ORDER);
        payAndReturn(BaseResp.ErrCode.ERR_OK);
        assertEquals("file:///android_asset/page/OrderPage.html", shadowOf(webView()).getLastLoadedUrl());

        bridge.wxPay(ORDER, "mall");
        payAndReturn(BaseResp.ErrCode.ERR_OK);
        assertEquals("file:///android_asset/page/MyOrderPage.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void payCancelledOrBadOrderShowsAToast() {
        bridge.wxPay(ORDER);
        payAndReturn(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("用户取消交易", ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/page/IndexPage.html", shadowOf(webView()).getLastLoadedUrl());

        ShadowToast.reset();
        bridge.wxPay("not an order");
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
