package com.melnolio.quran;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts LauncherActivity and takes the bridges it registered on its WebView, as the page finds
 * them. run() lets time pass on the main looper, hands started services their commands as the
 * device would, and collects every script sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    LauncherActivity act;
    WebView web;
    AppBridge app;
    QuranBridge quran;
    ServiceController<QuranAudioService> service;
    final List<String> scripts = new ArrayList<String>();
    private String lastJs;

    @Before public void startApp() {
        act = Robolectric.setupActivity(LauncherActivity.class);
        web = webOf(act);
        app = (AppBridge) shadowOf(web).getJavascriptInterface(AppBridge.NAME);
        quran = (QuranBridge) shadowOf(web).getJavascriptInterface(LauncherActivity.QURAN_NAME);
    }

    /** The WebView that LauncherActivity shows as its content. */
    static WebView webOf(LauncherActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the main looper's tasks of the next ms milliseconds one by one, the device after each. */
    void run(long ms) throws IOException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        device();
        for (Duration next; !(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end; ) {
            looper.runOneTask();
            device();
        }
        if (end > SystemClock.uptimeMillis()) looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
    }

    /** Does the device's part after each task; the start example does more there. */
    void device() throws IOException {
        for (Intent i; (i = shadowOf(act.getApplication()).getNextStartedService()) != null; ) {
            command(i);
        }
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js != null && js != lastJs) scripts.add(js);
        lastJs = js;
    }

    void command(Intent i) {
        if (service == null) service = Robolectric.buildService(QuranAudioService.class, i).create();
        service.withIntent(i).startCommand(0, 0);
        if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
    }

    String last() {
        return scripts.get(scripts.size() - 1);
    }

    /** The script that delivers an event, given as its JSON text, to the page. */
    static String event(String json) {
        return "window.__quranNativeEvent(" + JSONObject.quote(json) + ")";
    }

    /** The status line's code and the body the local server answers path with. */
    String fetch(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + path).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return c.getResponseCode() + " " + new String(LocalServer.readAll(in), "UTF-8");
    }
}
