/*
 * Keeps one app-wide stack of visited WebView URLs for back navigation. addHistory pushes each
 * loaded page, and loading a listed root page restarts the stack. goBack loads an earlier entry
 * and sets a pending flag; while it is set, addHistory ignores that load. goBackSuccess must then
 * run to drop the skipped tail entries and clear the flag.
 */
package com.elrotor.healthalliance;

import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class HistoryUtil {

    private List<String> history = new ArrayList<>();
    /**
     * True from goBack until goBackSuccess, so the page reloaded by going back is not recorded
     * again.
     */
    private Boolean isGoBack = false;
    /**
     * Number of tail entries to remove once the pending back navigation completes.
     */
    private int index = 0;

    private static HistoryUtil instance;

    private HistoryUtil() { }

    public static HistoryUtil getInstance() {
        // Locking on the class keeps two threads from each creating an instance.
        synchronized (HistoryUtil.class) {
            if (instance == null)
                instance= new HistoryUtil();
        }
        return instance;
    }

    public void addHistory(String url) {
        if (!isGoBack) {
            // Reaching one of these root pages starts a fresh history, so back cannot lead past
            // it.
            if (url.equals("file:///android_asset/page/PersonalPage.html") ||
                    url.equals("file:///android_asset/page/IndexPage.html") ||
                    url.equals("file:///android_asset/page/HealthPage.html") ||
                    url.equals("file:///android_asset/page/OrderPage.html") ||
                    url.equals("file:///android_asset/page/ReportPage.html") ||
                    url.equals("file:///android_asset/page/MallIndex.html") ||
                    url.equals("file:///android_asset/page/LoginPage.html")
                    ) {
                clearHistory();
            }
            history.add(url);
        }
    }

    public void goBack(WebView webView) {
        Log.e("TEST", "goBack: "+ canGoBack());
        goBack(-1, webView);
    }

    public void goBack(int step, WebView webView) {
        // Step is negative, so for step -1 the history must hold at least two entries.
        if (canGoBack(-step)) {
            isGoBack = true;
            index = -step;
            // Example: history [A,B,C] with step -1 gives index 1 and loads B; goBackSuccess later
            // removes C.
            webView.loadUrl(history.get(history.size() - 1 - index));
        }
    }

    public Boolean canGoBack() {
        Log.e("ContentValues", "canGoBack: " );
        return history.size() > 1;
    }

    public Boolean canGoBack(int step) {
        return history.size() > step;
    }
    public void goBackSuccess() {
        if (isGoBack) {
            Log.e("TEST", "goBackSuccess1: " + toString());
            while (index > 0) {

                history.remove(history.size() - 1);
                index--;
            }
            Log.e("TEST", "goBackSuccess2: " + toString());

            isGoBack = false;
        }
    }

    public void clearHistory(){
        Log.e("ContentValues", "clearHistory: clear history");
        for (int i = history.size();i>0;i--){
            history.remove(i-1);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < history.size(); i++) {
            str.append("第").append(i).append("条").append(history.get(i)).append("   ");
        }
        return str.toString();
    }
}
