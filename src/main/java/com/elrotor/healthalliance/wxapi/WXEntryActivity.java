/*
 * Receives WeChat SDK callbacks and turns a successful authorization into a user-info string that
 * is handed to MainActivity. onCreate and onNewIntent pass the incoming Intent to the SDK, which
 * calls back into onResp. A share or favorite response just closes the activity. An approved login
 * stores the response's state in the static WXTYPE and calls getWXUserInfo. That method exchanges
 * the code for a token on one background thread, requests the profile on a nested thread, and
 * posts the outcome through a Handler so the final Intent is started on the thread that created
 * it.
 */
package com.elrotor.healthalliance.wxapi;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elrotor.healthalliance.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 微信回调页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WXAPP_ID = "YOUR_WX_APP_ID";
    private static final String WXAppSecret = "YOUR_WX_APP_SECRET";

    //消息码
    private static final Integer AUTH_FALSE = -1;
    /**
     * Message codes placed in Message.what to tell a failure (-1) from a fetched profile (1); they
     * are unboxed when compared against the int msg.what.
     */
    private static final Integer AUTH_SUCC_GET_USERINFO = 1;

    private IWXAPI api;
    /**
     * Holds the state from the last approved authorization. It is static so the Handler can read
     * it after onResp returns, and it starts empty, so no wxFlag is added until a response sets
     * it.
     */
    private static String WXTYPE = "";

    /**
     * The SDK's handleIntent parses the launching Intent and dispatches to onReq or onResp on this
     * instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //防止Activity自动横向显示
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, false);
        // 处理微信传入的Intent
        api.handleIntent(this.getIntent(), this);
    }

    /**
     * Transaction ids containing "webpage" mark share or favorite results, which need nothing
     * more. Every other response is treated as an authorization result and is cast to
     * SendAuth.Resp when it succeeds.
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.e(ContentValues.TAG, "onResp: " + resp.transaction);
        if (resp.transaction != null && resp.transaction.contains("webpage")) {
            //如果是微信分享或收藏
            finish();
        } else {
            // ERR_UNSUPPORT and ERR_BAN leave the activity open, and any code not listed here is
            // ignored.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    //用户同意
                    //获取access_token和openid
                    String code = ((SendAuth.Resp) resp).code;
                    String state = ((SendAuth.Resp) resp).state;
                    // Saved before the network call because the Handler reads it only after both
                    // requests finish.
                    WXTYPE = state;//保存当前状态
                    // The one-time code from the authorization response is exchanged at this
                    // endpoint for an access_token and openid.
                    String httpUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
                            + WXAPP_ID + "&secret=" + WXAppSecret
                            + "&code=" + code + "&grant_type=authorization_code";
                    getWXUserInfo(httpUrl);
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    //用户拒绝授权
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    //用户取消
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_BAN://签名不一致
                    Toast.makeText(this, "签名不一致", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * When the activity is reused, the new Intent replaces the stored one and is handed to the SDK
     * again, so onResp runs for it as well.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    /**
     * Runs two chained GET requests off the calling thread and reports back through the Handler.
     * Success carries the profile string, and any exception carries its message for a Toast. A
     * non-200 status or an empty token field ends the chain with no message at all.
     */
    public void getWXUserInfo(final String httpUrl) {
        //code换access_token

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // On success the profile is forwarded and the activity closes; on failure it stays
                // open after the Toast.
                if (msg.what == AUTH_SUCC_GET_USERINFO) {
                    //获取用户信息OK
                    String wxUserInfo = (String) msg.obj;
                    Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                    intent.putExtra("wxUserInfo", wxUserInfo);
                    // A state other than "WXBind" or "WXLogin" still starts MainActivity, only
                    // without a wxFlag extra.
                    if (WXEntryActivity.WXTYPE.equals("WXBind")) {
                        intent.putExtra("wxFlag", "WXBind");
                    } else if (WXEntryActivity.WXTYPE.equals("WXLogin")) {
                        intent.putExtra("wxFlag", "WXLogin");
                    }
                    startActivity(intent);
                    finish();
                } else if (msg.what == AUTH_FALSE) {
                    //错误提示
                    Toast.makeText(WXEntryActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpGet request = new HttpGet(httpUrl);
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String tokeninfo = EntityUtils.toString(response.getEntity(), "utf-8");
                        // An empty body skips parsing. If a token field is missing, obj.get throws
                        // a JSONException, and the catch below reports it as AUTH_FALSE.
                        if (!tokeninfo.equals("")) {
                            JSONObject obj = new JSONObject(tokeninfo);
                            String access_token = (String) obj.get("access_token");
                            String openid = (String) obj.get("openid");
                            String refresh_token = (String) obj.get("refresh_token");
                            if (!access_token.equals("") && !openid.equals("")) {
                                final String getuserinfourl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openid;

                                // The profile request runs on its own thread, and its failures go
                                // through the same Handler.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HttpGet request = new HttpGet(getuserinfourl);
                                            HttpClient httpClient = new DefaultHttpClient();
                                            HttpResponse response = httpClient.execute(request);
                                            if (response.getStatusLine().getStatusCode() == 200) {
                                                String userInfo = EntityUtils.toString(response.getEntity(), "utf-8");
                                                JSONObject obj_userinfo = new JSONObject(userInfo);
                                                // Packs the fields as openid;nickname;sex;unionid,
                                                // for example "o1;nick;2;u9". A missing key throws,
                                                // and the failure is reported instead.
                                                String wxUserInfo = obj_userinfo.get("openid") + ";" +
                                                        obj_userinfo.get("nickname") + ";" +
                                                        obj_userinfo.get("sex") + ";" +
                                                        obj_userinfo.get("unionid");
                                                // The string travels in msg.obj and is read back by
                                                // the cast in handleMessage.
                                                handler.obtainMessage(AUTH_SUCC_GET_USERINFO, wxUserInfo).sendToTarget();
                                            }
                                        } catch (Exception e) {
                                            handler.obtainMessage(AUTH_FALSE, e.getMessage()).sendToTarget();
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                } catch (Exception e) {
                    handler.obtainMessage(AUTH_FALSE, e.getMessage()).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
