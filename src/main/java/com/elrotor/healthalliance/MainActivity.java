/*
 * Hosts one WebView that shows the HTML pages bundled under the asset page folder and links them
 * to native features: location, QR scanning, clipboard, QQ and WeChat login, WeChat sharing and
 * payment, Alipay H5 payment and JPush aliases. onCreate picks the start URL from an elrotor deep
 * link or from WeChat extras, then builds the WebView, the location client and the SDK handles, in
 * that order, because initWebView loads whatever url holds at that moment. Page scripts call
 * native code through the "android" object; native code answers by running global page functions
 * such as locationNotify, qqNotify, wxNotify and copyTo. The static resp and code fields carry a
 * WeChat payment result from outside into the next onResume. Every navigation is recorded in
 * HistoryUtil, so the back key and the script goBack calls can walk it.
 */
package com.elrotor.healthalliance;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.example.qrcode.ScannerActivity;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AMapLocationListener so that mLocationClient delivers its fixes to onLocationChanged
 * on this activity.
 */
public class MainActivity extends AppCompatActivity implements AMapLocationListener {
    /**
     * Start page. onCreate may replace it from a deep link or from wxFlag, and onResume replaces
     * it after a WeChat payment succeeds.
     */
    private String url = "file:///android_asset/page/IndexPage.html";
    private WebView webView;
    private WebSettings webSettings;
    private static final String APPID = "YOUR_QQ_APP_ID";
    private Tencent mTencent;
    private IWXAPI api;
    private static final String WXAPP_ID = "YOUR_WX_APP_ID";
    /**
     * Both are read from the launch extras when the start is not a deep link. wxUserInfo is sent
     * to the page once, in onPageFinished, and then cleared.
     */
    private String wxUserInfo = "";
    private String wxFlag = "";
    /**
     * Request code for the scanner activity. onActivityResult passes every other request code to
     * the Tencent SDK.
     */
    private static final int RESULT_REQUEST_CODE = 0;
    /**
     * Filled in by BaseUiListener while a QQ login is in progress and joined into the string that
     * is sent to qqNotify.
     */
    String QQOpenId;
    String Nickname;
    String Gender;
    String QQUserInfo;

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Hold the last location fix; locationinfo is the semicolon-joined string that is handed to
     * locationNotify.
     */
    private String locationinfo;
    private String city;
    private String location;
    private Double latitude;
    private Double longitude;
    /**
     * Static payment-flow marker: the one-argument wxPay sets "0" and the two-argument wxPay sets
     * "1". onResume reads it to choose the page shown after a successful payment.
     */
    private static String code = "0";

    /**
     * Static so that setResp can store a WeChat response without an instance; onResume handles it
     * once and then sets it back to null.
     */
    private static BaseResp resp = null;

    /**
     * Set to 1 when the activity starts from a valid deep link. exit uses it once to open the mall
     * index instead of moving the task to the back.
     */
    private int share = 0;

    /**
     * True only within the two seconds after the first back press on a top-level page; a second
     * press in that window quits, and mHandler clears the flag.
     */
    private static boolean isExit = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("TEST", "onCreate: "+Build.MODEL );
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null && uri.getScheme().equals("elrotor")) {
                String host = uri.getHost();
                String pagePath = assetPagePath(host);
                if (pagePath != null) {
                    url = "file://" + pagePath + "?" + uri.getQuery();
                    Log.e("URL", "onCreate: " + url);
                    share = 1;
                }
            } else {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey("wxUserInfo")) {
                    wxUserInfo = bundle.getString("wxUserInfo");
                }
                if (bundle != null && bundle.containsKey("wxFlag")) {
                    wxFlag = bundle.getString("wxFlag");
                }
            }
        }
        // wxFlag chooses the landing page that receives wxNotify. WXPay and any other value leave
        // url unchanged.
        if (wxFlag.equals("WXLogin")) {
            url = "file:///android_asset/page/LoginPage.html";
        } else if (wxFlag.equals("WXBind")) {
            url = "file:///android_asset/page/AccountAssociationPage.html";
        } else if (wxFlag.equals("WXPay")) {

        }

        super.onCreate(savedInstanceState);
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制为竖屏
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.wv_main);

        // initWebView loads url at once, so every url decision above must come first. initLoc only
        // configures the client; nothing starts locating until the page calls locationStart.
        initWebView();

        initLoc();

        mTencent = Tencent.createInstance(APPID, this.getApplicationContext());

        api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);
        api.registerApp(WXAPP_ID);

        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and super is not called, so exit alone decides what a back press
        // does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first press asks the page for its identity through PageFlag(). The reply is the script's
     * result as JSON text, so the branches test it with contains(). The order of the tests
     * matters: "OrderPayPage" also contains "OrderPay". Because && binds tighter than ||, the
     * MyOrderPage exclusion applies only to the OrderPage test. A page whose flag holds "-2" goes
     * back two history entries. Any other page goes back one entry, and when the history is empty
     * the activity goes to the background.
     */
    private void exit() {
        if (!isExit) {
            webView.evaluateJavascript("javascript:PageFlag()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.e("TEST", "onReceiveValue: "+s );
                    if (s.contains("OrderPay")&&!s.contains("OrderPayPage")){
                        webView.loadUrl("javascript:ToOrderPage()");
                    }
                    else if (s.contains("OrderPayPage")){
                        webView.loadUrl("javascript:ToOrderPage()");
                    }
                     else if (s.contains("WithDrawPage")){
                        webView.loadUrl("javascript:ToCenter()");
                    }else if (s.contains("MyEarningPage")){
                        webView.loadUrl("javascript:ToCenter()");
                    }else if (s.contains("RegisterPage2")){
                        webView.loadUrl("javascript:ToLogin()");
                    }
                    else if (s.contains("MallIndex")){
                        webView.loadUrl("javascript:toMallIndex()");
                    }
                     else if (s.contains("PersonalPage")||s.contains("IndexPage")||s.contains("HealthPage")||s.contains("OrderPage")&&!s.contains("MyOrderPage")||s.contains("ReportPage")||s.contains("MallPage")||s.contains("LoginPage")) {
                        // Pressing back on a top-level page only arms the exit window. mHandler
                        // clears isExit after 2000 ms, so a second press within that time reaches
                        // the finish branch.
                        isExit = true;
                        Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        mHandler.sendEmptyMessageDelayed(0,2000);
                    }else if (s.contains("-2")) {
                        if (HistoryUtil.getInstance().canGoBack(-2)) {
                            HistoryUtil.getInstance().goBack(-2,webView);
                        }
                    } else{
                        if (HistoryUtil.getInstance().canGoBack()) {
                            HistoryUtil.getInstance().goBack(webView);
                        } else {
                            if (share==1){
                                webView.loadUrl("javascript:toMallIndex()");
                                share=0;
                            }else {
                                moveTaskToBack(MainActivity.this.isFinishing());
                            }
                        }
                    }
                }
            });
        }
         else {
            // Second press inside the window: the activity finishes and the process is ended.
            finish();
            System.exit(0);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs on the main looper.
     * Its only job is to end the exit window when the delayed message arrives.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    private void initWebView() {

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.e("TEST", "shouldOverrideUrlLoading: " + url);
                try {
                    final PayTask task = new PayTask(MainActivity.this);
                    boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                        @Override
                        public void onPayResult(final H5PayResultModel result) {
                            // This local code hides the static payment-flow marker of the same
                            // name, so an Alipay result never changes which page onResume opens
                            // after a WeChat payment.
                            final String code = result.getResultCode();
                            // The payment callback is not guaranteed to run on the UI thread, so
                            // the toast and the WebView call are posted to it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each listed result code shows a toast. Only 9000 also sends
                                    // the page to the order page, and codes not listed do nothing.
                                    switch (code) {  // resultCode 标识支付状态
                                        case "9000":
                                            Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                            Log.e("1111", "run:支付成功 ");
                                            webView.loadUrl("javascript:ToOrderPage()");
                                            break;
                                        case "8000":
                                            Toast.makeText(MainActivity.this, "正在处理中", Toast.LENGTH_SHORT).show();
                                            Log.e("1111", "run:正在处理中 ");
                                            break;
                                        case "4000":
                                            Toast.makeText(MainActivity.this, "订单支付失败", Toast.LENGTH_SHORT).show();
                                            Log.e("1111", "run:订单支付失败 ");
                                            break;
                                        case "5000":
                                            Toast.makeText(MainActivity.this, "重复请求", Toast.LENGTH_SHORT).show();
                                            Log.e("1111", "run:重复请求 ");
                                            break;
                                        case "6001":
                                            Toast.makeText(MainActivity.this, "用户中途取消", Toast.LENGTH_SHORT).show();
                                            Log.e("1111", "run:用户中途取消 ");
                                            break;
                                        case "6002":
                                            Toast.makeText(MainActivity.this, "网络连接出错", Toast.LENGTH_SHORT).show();
                                            Log.e("1111", "run:网络连接出错 ");
                                            break;
                                    }
                                }
                            });
                        }
                    });
                    if (!isIntercepted) {
                        if (!url.startsWith("file:///android_asset/page/")) {
                            //站外网页交给浏览器，不在带有android接口的WebView中打开
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        }
                        Log.e("TEST", "shouldOverrideUrlLoading: write success" + url);
                        HistoryUtil.getInstance().addHistory(url);
                        Log.e("TEST", "shouldOverrideUrlLoading: " + HistoryUtil.getInstance().toString());
                        view.loadUrl(url);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //微信回调
                if (wxUserInfo != null && !wxUserInfo.equals("")) {
                    view.evaluateJavascript("wxNotify(" + JSONObject.quote(wxUserInfo) + ")", null);
                    wxFlag = "";
                    wxUserInfo = "";
                }

                // Called after every finished load, including loads that come from a goBack call.
                HistoryUtil.getInstance().goBackSuccess();
            }
        });



        // Every override only calls super, so progress, focus, window closing and JS dialogs keep
        // the default WebView behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onRequestFocus(WebView view) {
                super.onRequestFocus(view);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });


        Log.e("TEST", "initWebView: share!!!!: " + url);

        webView.loadUrl(url);
        // The start page becomes the first HistoryUtil entry; pages reached later are added in
        // shouldOverrideUrlLoading.
        HistoryUtil.getInstance().addHistory(url);
        webSettings = webView.getSettings();
        //支持javascript
        webSettings.setJavaScriptEnabled(true);
        //加载编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        //////设置可以访问文件
        webSettings.setAllowFileAccess(true);
        //开启本地存储
        webSettings.setDomStorageEnabled(true);
        Log.e("textzoom", "initWebView: "+webSettings.getTextZoom() );
        Log.e("11", "initWebView: "+Build.MODEL );
        // Text zoom is raised to 100 when a smaller system font scale shrinks it, and on the two
        // listed models. A zoom above 100 on other devices is kept.
        if (webSettings.getTextZoom()<100||Build.MODEL.equals("SM-G9350")||Build.MODEL.equals("CLT-AL00")){
            webSettings.setTextZoom(100);
        }
        // Exposed to page scripts as window.android. Only the methods marked @JavascriptInterface
        // can be called. The calls arrive off the UI thread, which is why the methods that touch
        // the WebView post to runOnUiThread.
        webView.addJavascriptInterface(new JavaScriptinterface(this), "android");
    }

    /**
     * Set up for continuous high-accuracy fixes every 2000 ms, but onLocationChanged stops the
     * client after its first callback, so each locationStart yields a single result.
     */
    private void initLoc() {
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(this);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(false);
        //设置是否强制刷新WIFI，默认为强制刷新
        mLocationOption.setWifiActiveScan(true);
        //设置是否允许模拟位置,默认为false，不允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                amapLocation.getLatitude();//获取纬度
                amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();//获取精度信息
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(amapLocation.getTime());
                df.format(date);//定位时间
                amapLocation.getAddress();//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                amapLocation.getCountry();//国家信息
                amapLocation.getProvince();//省信息
                amapLocation.getCity();//城市信息
                amapLocation.getDistrict();//城区信息
                amapLocation.getStreet();//街道信息
                amapLocation.getStreetNum();//街道门牌号信息
                amapLocation.getCityCode();//城市编码
                amapLocation.getAdCode();//地区编码
                // locationinfo has the form city;address;latitude;longitude, for example
                // "C;PCDSN;30.5;114.3", where the address joins the province, city, district,
                // street and street number with no separator.
                city = amapLocation.getCity();
                location = amapLocation.getProvince() + amapLocation.getCity() + amapLocation.getDistrict() + amapLocation.getStreet() + amapLocation.getStreetNum();
                latitude = amapLocation.getLatitude();
                longitude = amapLocation.getLongitude();
                locationinfo = city + ";" + location + ";" + latitude + ";" + longitude;
                webView.loadUrl("javascript:locationNotify(" + JSONObject.quote(locationinfo) + ")");

                // The client is stopped after both success and failure, so the page has to call
                // locationStart again for a new fix. A null location is ignored and does not stop
                // the client.
                mLocationClient.stopLocation();
            } else {
                Toast.makeText(this, "定位失败", Toast.LENGTH_LONG).show();
                mLocationClient.stopLocation();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // The result from the scanner started by Scan. The scanned text in result_content is
            // passed to copyTo as a quoted JS string; a cancelled scan or missing data sends
            // nothing.
            case RESULT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        data.getStringExtra("result_code_type");
                        String content = data.getStringExtra("result_content");
                        webView.evaluateJavascript("copyTo(" + JSONObject.quote(content) + ")", null);
                    }
                }
                break;

            default:
                // Any other request code is treated as a QQ login result and passed to the Tencent
                // SDK, which reports it to a new BaseUiListener.
                Tencent.onActivityResultData(requestCode, resultCode, data, new BaseUiListener());
                break;
        }
    }

    /**
     * The bridge object behind window.android. mContext is stored, but the methods use the outer
     * activity directly.
     */
    public class JavaScriptinterface {
        private Context mContext;

        public JavaScriptinterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void alert(String info) {
            Toast.makeText(MainActivity.this, info, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void goBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HistoryUtil.getInstance().goBack(webView);
                }
            });
        }

        @JavascriptInterface
        public void goBack(final int index) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HistoryUtil.getInstance().goBack(index,webView);
                }
            });
        }

        @JavascriptInterface
        public void zxing() {
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Scan(); //启动扫二维码界面
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }

        @JavascriptInterface
        public void useClipboard(String text) {
            Toast.makeText(MainActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(text);
        }

        @JavascriptInterface
        public void locationStart() {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationClient.startLocation();
            }else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        }

        @JavascriptInterface
        public void btnQQLogin() {
            if (!mTencent.isSessionValid()) {
                mTencent.login(MainActivity.this, "all", new BaseUiListener());
            }
        }

        @JavascriptInterface
        public void btnWXLogin(String wxInfo) {
            Log.e("111", "btnWXLogin: dfsajklfdsa");
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = wxInfo;
            api.sendReq(req);

        }

        @JavascriptInterface
        public void wxShareSession(String url,String title,String content){

            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = title;
            msg.description = content;
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share);
            msg.thumbData = Util.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Util.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }

        @JavascriptInterface
        public void wxShareTimeline(String url,String title,String content){
            WXWebpageObject webPage = new WXWebpageObject();
            webPage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webPage);
            msg.title = title;
            msg.description = content;
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share);
            msg.thumbData = Util.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = Util.buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }

        @JavascriptInterface
        public void wxPay(final String orderinfo) {
            code = "0";
            Log.e("TEST", "wxPay: 从挂号支付");
            PayReq request = new PayReq();
            try {
                JSONObject jsStr = new JSONObject(orderinfo);
                request.appId = jsStr.getString("appid");
                request.partnerId = jsStr.getString("partnerid");
                request.prepayId = jsStr.getString("prepayid");
                request.packageValue = jsStr.getString("package");
                request.nonceStr = jsStr.getString("noncestr");
                request.timeStamp = jsStr.getString("timestamp");
                request.sign = jsStr.getString("sign");
                api.sendReq(request);
            } catch (JSONException e) {
                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void wxPay(final String orderinfo, String payCode) {
            code = "1";
            Log.e("TEST", "wxPay: 从商城支付");
            PayReq request = new PayReq();
            try {
                JSONObject jsStr = new JSONObject(orderinfo);
                request.appId = jsStr.getString("appid");
                request.partnerId = jsStr.getString("partnerid");
                request.prepayId = jsStr.getString("prepayid");
                request.packageValue = jsStr.getString("package");
                request.nonceStr = jsStr.getString("noncestr");
                request.timeStamp = jsStr.getString("timestamp");
                request.sign = jsStr.getString("sign");
                api.sendReq(request);
            } catch (JSONException e) {
                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void setAlias(String alias) {
            // Both the alias calls pass 1 as their JPush sequence number.
            JPushInterface.setAlias(getApplicationContext(), 1, alias);
        }

        @JavascriptInterface
        public void deleteAlias() {
            JPushInterface.deleteAlias(getApplicationContext(), 1);
        }

        @JavascriptInterface
        public void Quit() {
         quit();
        }

        @JavascriptInterface
        public void ToUpdate(){
            String url = "http://www.healthapp.example/Page/DownloadPage.html";
            Intent intent= new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    public void quit(){
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 0:
                if (granted) {
                    mLocationClient.startLocation();
                }
                break;
            case 1:
                if (granted) {
                    Scan();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles a QQ login. It reads openid, access_token and expires_in, stores them on mTencent,
     * then fetches the user info and sends "openid;nickname;gender" to qqNotify before it logs
     * out. Errors and cancellations are ignored without a message; only a missing token key shows
     * a toast.
     */
    class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            JSONObject obj = (JSONObject) o;

            try {
                String openID = obj.getString("openid");
                String accessToken = obj.getString("access_token");
                String expires = obj.getString("expires_in");

                QQOpenId = openID;
                mTencent.setOpenId(openID);
                mTencent.setAccessToken(accessToken, expires);

                UserInfo info = new UserInfo(MainActivity.this, mTencent.getQQToken());
                info.getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object obj) {
                        JSONObject jObj = (JSONObject) obj;
                        try {
                            Nickname = (String) jObj.get("nickname");
                            Gender = (String) jObj.get("gender");
                            QQUserInfo = QQOpenId + ";" + Nickname + ";" + Gender;
                            webView.evaluateJavascript("qqNotify(" + JSONObject.quote(QQUserInfo) + ")", null);
                            mTencent.logout(MainActivity.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });

            } catch (JSONException e) {
                Toast.makeText(MainActivity.this, "QQ授权异常：获取Token失败！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resp != null) {
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK://支付成功

                    Log.e("TEST", "onResume: " + code);
                    if (code.equals("0")) {
                        url = "file:///android_asset/page/OrderPage.html";
                    } else {
                        url = "file:///android_asset/page/MyOrderPage.html";
                    }
                    webView.loadUrl(url);
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL://用户取消支付
                    Toast.makeText(MainActivity.this, "用户取消交易", Toast.LENGTH_SHORT).show();
                    break;
                case BaseResp.ErrCode.ERR_BAN://签名不一致
                    Toast.makeText(MainActivity.this, "签名不一致", Toast.LENGTH_LONG).show();
                    break;
            }
            resp = null;
        }
    }


    @Override
    protected void onDestroy() {
        mLocationClient.onDestroy();
        super.onDestroy();
    }

    /**
     * Static entry point for code outside this activity to pass in a WeChat response. It waits
     * until the next onResume.
     */
    public static void setResp(BaseResp resp) {
        MainActivity.resp = resp;
    }

    /**
     * Starts the scanner for a result, which comes back to onActivityResult under
     * RESULT_REQUEST_CODE.
     */
    private void Scan() {
        Intent i = new Intent(MainActivity.this, ScannerActivity.class);
        startActivityForResult(i, RESULT_REQUEST_CODE);
    }

    /**
     * Turns a deep-link host into a path under the asset page folder. The multi-argument URI
     * constructor quotes illegal characters and normalize() removes "." and ".." segments, so only
     * a result that still starts with the base is accepted. For example, "x.html" gives
     * "/android_asset/page/x.html", while "../y.html" normalizes to "/android_asset/y.html" and
     * returns null. getRawPath keeps the quoting, so "a b.html" becomes ".../a%20b.html". A null
     * host or a URISyntaxException also gives null.
     */
    private static String assetPagePath(String page) {
        if (page == null) {
            return null;
        }
        String base = "/android_asset/page/";
        try {
            String path = new URI("file", null, base + page, null).normalize().getRawPath();
            return path != null && path.startsWith(base) ? path : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }


}
