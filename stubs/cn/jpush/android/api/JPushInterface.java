// Stand-in for the JPush SDK (not served by any registry): no push service here. It only keeps
// the alias that the app sets, in the app's SharedPreferences, so that a set and a delete show.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {

    private static final String PREFERENCES = "jpush";
    private static final String ALIAS = "alias";

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    /**
     * sequence is ignored here; in JPush it identifies the asynchronous result of this request.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        preferences(context).edit().putString(ALIAS, alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        preferences(context).edit().remove(ALIAS).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
