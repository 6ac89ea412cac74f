/*
 * The start example, not a test: Robolectric plays the device that hosts the app. It starts
 * LauncherActivity, prints the URL its WebView loaded and the page the local server returns for
 * it, then runs the lines of the file named by -Dcalls:
 *   <interface name> <method> <args...>  calls the registered JavaScript interface ("null" is null)
 *   wait <ms>                            lets that much time pass on the main looper
 *   pick <file>                          the file that later picker requests are answered with
 *   get <path>                           fetches a path from the local server, as the page would
 * and prints what came back: return values, the JavaScript sent to the page, toasts, and started
 * activities and services. Where Robolectric's stand-ins do nothing it does the device's part:
 * started services get their commands, every MediaPlayer data source is a 5 s track, a
 * DownloadManager request runs for 1.5 s and then copies its URL's content to its destination,
 * and a picker is answered with the named file (or cancelled when none is named).
 */
package com.melnolio.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class AppHost extends AppTestBase {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppHost.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        // Exits, because the server's and Robolectric's threads would keep the JVM alive.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private int toasts;
    private File pick;
    /** Content of each running download and the uptime at which it completes. */
    private final Map<Long, byte[]> content = new HashMap<Long, byte[]>();
    private final Map<Long, Long> due = new HashMap<Long, Long>();

    @Test public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("url: " + url);
        get(url);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (w[0].equals("wait")) run(Long.parseLong(w[1]));
            else if (w[0].equals("pick")) pick = new File(w[1]);
            else if (w[0].equals("get")) get(url + w[1].replaceFirst("^/", ""));
            else { call(w); run(0); }
        }
    }

    private static void get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        byte[] body = LocalServer.readAll(in);
        System.out.println("get " + url + ": " + c.getResponseCode() + " " + c.getContentType() + ", " + body.length + " bytes");
        if (c.getContentType().startsWith("text/")) System.out.println(new String(body, StandardCharsets.UTF_8));
    }

    /** Calls an interface method as the WebView's script engine would: annotated methods only. */
    private void call(String[] w) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface(w[0]);
        for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(w[1]) || types.length != w.length - 2
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] args = new Object[types.length];
            for (int i = 0; i < args.length; i++) {
                String a = w[i + 2];
                args[i] = a.equals("null") ? null : types[i] == int.class ? Integer.valueOf(a)
                        : types[i] == boolean.class ? Boolean.valueOf(a) : a;
            }
            Object back = m.invoke(bridge, args);
            if (m.getReturnType() != void.class) System.out.println("return: " + back);
            return;
        }
        throw new IllegalArgumentException("no such call: " + String.join(" ", w));
    }

    @Override void command(Intent i) {
        System.out.println("service: " + i.getComponent().getShortClassName() + " " + i.getExtras());
        super.command(i);
    }

    /** Does the device's part for what the app started, then prints what reached the page. */
    @Override void device() throws IOException {
        for (Intent i; (i = shadowOf(act.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + i);
            if (Intent.ACTION_GET_CONTENT.equals(i.getAction())) {
                shadowOf(act).receiveResult(i, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        pick == null ? null : new Intent().setData(Uri.fromFile(pick)));
            }
        }
        int seen = scripts.size();
        super.device();
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
                if (!content.containsKey(id)) {
                    try (InputStream in = new URL(r.getUri().toString()).openStream()) {
                        byte[] bytes = LocalServer.readAll(in);
                        content.put(id, bytes);
                        due.put(id, SystemClock.uptimeMillis() + 1500);
                        r.setTotalSize(bytes.length);
                        r.setBytesSoFar(bytes.length / 2);
                        r.setStatus(DownloadManager.STATUS_RUNNING);
                    } catch (IOException e) {
                        content.put(id, null);
                        r.setStatus(DownloadManager.STATUS_FAILED);
                    }
                    System.out.println("download " + id + ": " + r.getUri() + " -> " + r.getDestination());
                } else if (r.getStatus() == DownloadManager.STATUS_RUNNING && SystemClock.uptimeMillis() >= due.get(id)) {
                    try (FileOutputStream out = new FileOutputStream(r.getDestination().getPath())) {
                        out.write(content.get(id));
                    }
                    r.setBytesSoFar(content.get(id).length);
                    r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                }
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String js : scripts.subList(seen, scripts.size())) System.out.println("js: " + js);
    }
}
