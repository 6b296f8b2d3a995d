/*
 * Receives WeChat's answer to a payment request. The SDK's handleIntent reads the answer from the
 * launching intent and calls back onResp, which hands pay results to MainActivity through a static
 * setter and then closes this screen. onNewIntent repeats the parsing when a running instance is
 * reused, so each answer is read once.
 */
package com.elrotor.healthalliance.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elrotor.healthalliance.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调页面
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WXAPP_ID = "YOUR_WX_APP_ID";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, false);
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that a later getIntent() sees this answer rather than the
        // one that first created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Answers of any other type are dropped; only pay results reach MainActivity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            //支付结果交给MainActivity，在onResume中处理
            MainActivity.setResp(resp);
        }
        // Finishes for every answer, so this screen never stays visible.
        finish();
    }
}
