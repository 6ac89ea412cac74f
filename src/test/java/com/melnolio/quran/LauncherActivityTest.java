/*
 * Checks LauncherActivity's start-up under Robolectric. The page loads from the loopback server,
 * AppBridge answers about installed apps and pages, a file pick reaches both the page script and
 * the local server, and QuranBridge opens the battery exemption screen.
 */
package com.melnolio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LauncherActivityTest extends AppTestBase {

    @Test public void startsThePageFromTheLocalServerWithBothBridges() throws Exception {
        assertEquals("القرآن الكريم", act.getString(R.string.app_name));
        // The port is whatever LocalServer.start returned, so only the URL's form is checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(fetch("").startsWith("200 <!doctype html>"));
        // A missing asset and a pick under an unknown id both answer 404 with the body "not
        // found".
        assertEquals("404 not found", fetch("js/missing.js"));
        assertEquals("404 not found", fetch("__picked/nobody/a.mp3"));
    }

    @Test public void appBridgeAnswersAboutAppsAndThePage() {
        assertEquals("1.0", app.version());
        assertTrue(app.isInstalled("com.melnolio.quran"));
        assertFalse(app.isInstalled("no.such.app"));
        // Opening this app's own package starts its launch activity, which is LauncherActivity.
        assertTrue(app.openApp("com.melnolio.quran"));
        Intent launch = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(app.openApp("no.such.app"));
        assertTrue(app.printPage());
        // Saving a file is expected to report false in this environment.
        assertFalse(app.saveFile("a.txt", "aGk=", "text/plain"));
    }

    @Test public void pickedFileReachesThePageAndTheServerAndCancelGivesNull() throws Exception {
        File f = new File(act.getCacheDir(), "note.mp3");
        Files.write(f.toPath(), "hello".getBytes("UTF-8"));
        app.pickFile("audio/*", "r1");
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        // The copy keeps the name note.mp3, as the fetch below shows. The reply to the page
        // carries the five bytes of "hello" as base64.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        run(0);
        assertEquals("window.__afPickResult&&window.__afPickResult(\"r1\",\"aGVsbG8=\")", scripts.get(0));
        assertEquals("200 hello", fetch("__picked/r1/note.mp3"));

        // An empty mime widens the picker to any type. A cancelled pick answers the page with null
        // for that request id.
        app.pickFile("", "r2");
        pick = shadowOf(act).getNextStartedActivity();
        assertEquals("*/*", pick.getType());
        shadowOf(act).receiveResult(pick, Activity.RESULT_CANCELED, null);
        run(0);
        assertEquals("window.__afPickResult&&window.__afPickResult(\"r2\",null)", scripts.get(1));
    }

    @Test public void batteryExemptionOpensTheSystemRequestForThisApp() {
        quran.requestBatteryExemption();
        Intent i = shadowOf(act.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        // The request names this app's package as a package: URI.
        assertEquals("package:com.melnolio.quran", i.getDataString());
    }
}
