/*
 * The app's only screen: one WebView showing the bundled site, served from assets/site by a
 * LocalServer on the loopback interface. It registers AppBridge and QuranBridge on the WebView,
 * hands the QuranBridge to QuranAudioService so playback events reach the page, and runs the file
 * picker that AppBridge.pickFile asks for.
 */
package com.melnolio.quran;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LauncherActivity extends Activity {

    /** The name the page calls QuranBridge by. */
    public static final String QURAN_NAME = "QuranNative";
    private static final int PICK_REQUEST = 1;

    private WebView web;
    private LocalServer server;
    private AppBridge appBridge;
    /** The page's id for the picker that is open, answered in onActivityResult. */
    private String pickId;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        setContentView(web);

        appBridge = new AppBridge(this, web);
        web.addJavascriptInterface(appBridge, AppBridge.NAME);
        QuranBridge quran = new QuranBridge(this, web);
        web.addJavascriptInterface(quran, QURAN_NAME);
        QuranAudioService.setBridge(quran);

        server = new LocalServer(getAssets(), "site");
        try {
            web.loadUrl("http://127.0.0.1:" + server.start() + "/");
        } catch (IOException e) {
            appBridge.toast("مش قادر أشغل الصفحة");
        }
    }

    @Override protected void onDestroy() {
        server.stop();
        QuranAudioService.setBridge(null);
        super.onDestroy();
    }

    /** Opens the system picker for AppBridge.pickFile; an empty mime allows any file. */
    void startBridgePick(String mime, String requestId) {
        pickId = requestId;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime == null || mime.length() == 0 ? "*/*" : mime);
        try {
            startActivityForResult(i, PICK_REQUEST);
        } catch (Throwable t) {
            appBridge.replyPick(null, requestId);
        }
    }

    /**
     * Copies the picked content to the cache dir under its own name, so LocalServer serves it at
     * /__picked/<id> with the right type, and hands its bytes to the page as base64.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        if (request != PICK_REQUEST) { super.onActivityResult(request, result, data); return; }
        String id = pickId;
        String base64 = null;
        try {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                String name = uri.getLastPathSegment();
                Cursor c = getContentResolver().query(uri,
                        new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (c != null) {
                    if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
                    c.close();
                }
                File dir = new File(getCacheDir(), "picked/" + id);
                dir.mkdirs();
                File f = new File(dir, name == null ? "file" : new File(name).getName());
                InputStream in = getContentResolver().openInputStream(uri);
                byte[] bytes;
                try { bytes = LocalServer.readAll(in); } finally { in.close(); }
                FileOutputStream out = new FileOutputStream(f);
                try { out.write(bytes); } finally { out.close(); }
                LocalServer.putPick(id, f);
                base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        } catch (Throwable ignored) {}
        appBridge.replyPick(base64, id);
    }
}
