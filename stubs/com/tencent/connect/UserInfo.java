// Stand-in for the QQ SDK's UserInfo (not served by any registry): asks QQ's server for the
// user's info off the main thread and answers on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String url = Uri.parse("https://graph.qq.com/user/get_user_info").buildUpon()
                .appendQueryParameter("access_token", token.getAccessToken())
                .appendQueryParameter("oauth_consumer_key", token.getAppId())
                .appendQueryParameter("openid", token.getOpenId())
                .build().toString();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                UiError error;
                try (InputStream in = new URL(url).openStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    body = bytes.toString("UTF-8");
                    final JSONObject json = new JSONObject(body);
                    int ret = json.optInt("ret", -1);
                    if (ret == 0) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onComplete(json);
                            }
                        });
                        return;
                    }
                    error = new UiError(ret, json.optString("msg"), body);
                } catch (Exception e) {
                    error = new UiError(-1, e.getMessage(), body);
                }
                final UiError failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(failure);
                    }
                });
            }
        }).start();
    }
}
