/*
 * A single test run as a launcher; it asserts nothing and fails only if building or starting
 * MainActivity throws.
 */
package com.elrotor.healthalliance;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, from the launcher intent or from -Dlink=elrotor://…, and prints
 * the URL that the WebView loaded. Run it as the README says; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        String link = System.getProperty("link");
        // Without the link property the intent matches a start from the home screen; with it, an
        // ACTION_VIEW intent carries the link as its data, as a deep link would.
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Prints null if the activity loaded nothing into the WebView.
        System.out.println(shadowOf(activity.<android.webkit.WebView>findViewById(R.id.wv_main)).getLastLoadedUrl());
    }
}
