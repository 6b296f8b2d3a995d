// Stand-in for the QQ SDK's entry point (not served by any registry). QQ's app is not on this
// machine: login starts QQ's login screen for a result, and whoever answers for QQ returns an
// Intent whose KEY_RESPONSE extra holds the login JSON (openid, access_token, expires_in).
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final int REQUEST_LOGIN = 1001;
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
    public static final String KEY_RESPONSE = "key_response";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Only the presence of the token and openid is checked here; no expiry is kept, so a session
     * stays valid until logout or a null is set.
     */
    public boolean isSessionValid() {
        return token.getAccessToken() != null && token.getOpenId() != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("client_id", token.getAppId())
                .putExtra("scope", scope);
        try {
            activity.startActivityForResult(intent, REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
            return -1;
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        JSONObject json = null;
        try {
            json = response == null ? null : new JSONObject(response);
        } catch (JSONException e) {
            // handed on as an error below
        }
        if (json == null) {
            listener.onError(new UiError(-1, "bad login answer", response));
        } else {
            listener.onComplete(json);
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /**
     * The expiresIn argument is ignored in this stub, so no expiry time is stored, unlike the QQ
     * SDK, which records the expiry along with the token.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.setAccessToken(null);
        token.setOpenId(null);
    }
}
