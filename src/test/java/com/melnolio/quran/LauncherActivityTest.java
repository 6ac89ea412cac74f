package com.melnolio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test public void startsThePageFromTheLocalServerWithBothBridges() {
        LauncherActivity act = Robolectric.setupActivity(LauncherActivity.class);
        assertEquals("القرآن الكريم", act.getString(R.string.app_name));
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(shadowOf(web).getJavascriptInterface(AppBridge.NAME) instanceof AppBridge);
        assertTrue(shadowOf(web).getJavascriptInterface(LauncherActivity.QURAN_NAME) instanceof QuranBridge);
    }
}
