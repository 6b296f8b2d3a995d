package com.elrotor.healthalliance;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "file:///android_asset/page/";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void clearHistory() {
        HistoryUtil.getInstance().clearHistory();
    }

    private ShadowWebView start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.wv_main);
        return shadowOf(webView);
    }

    @Test
    public void startLoadsIndexPageWithTheBridge() {
        ShadowWebView page = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        assertEquals(PAGE + "IndexPage.html", page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("android"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(HistoryUtil.getInstance().toString().endsWith(PAGE + "IndexPage.html   "));
        assertEquals(Boolean.FALSE, HistoryUtil.getInstance().canGoBack());
    }
}
