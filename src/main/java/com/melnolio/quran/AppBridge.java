/*
 * Exposes native device functions to JavaScript running in a WebView: app version lookup, printing
 * the page, checking for and launching other installed apps, and picking a file. Methods marked
 * with JavascriptInterface are called from JavaScript off the UI thread, so any UI or WebView work
 * is posted with runOnUiThread. File picking is asynchronous: pickFile hands the request to
 * LauncherActivity, and replyPick later delivers base64 data or null to a page callback keyed by
 * requestId.
 */
package com.melnolio.quran;

import android.app.Activity;
import android.content.Intent;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Native capabilities exposed to the web layer as a JS interface.
 *
 * - printPage: real print dialog (PrintManager + WebView printer adapter).
 * - pickFile: file picker, result delivered back to the page.
 */
public class AppBridge {

    public static final String NAME = "NativeBridge";

    /**
     * Provides the package manager, system services and UI thread, and its runtime type decides
     * whether file picking is possible.
     */
    private final Activity act;
    private final WebView web;

    AppBridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    /**
     * Posting to the UI thread lets callers on any thread show a message, as the print failure
     * path does.
     */
    public void toast(final String msg) {
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public String version() {
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Open the Android print dialog for the whole WebView. */
    @JavascriptInterface
    public boolean printPage() {
        try {
            if (web == null) return false;
            final PrintManager pm = (PrintManager) act.getSystemService(Activity.PRINT_SERVICE);
            if (pm == null) return false;
            // Returning true only means the dialog was scheduled; errors inside the runnable are
            // reported by toast, not by the return value.
            act.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        PrintDocumentAdapter adapter = web.createPrintDocumentAdapter("أدوات الملفات");
                        // The same fixed title names both the adapter's document and the print
                        // job, with A4 as the preset paper size.
                        pm.print("أدوات الملفات", adapter,
                                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    } catch (Throwable t) { toast("مش قادر أفتح نافذة الطباعة"); }
                }
            });
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Is the given package installed on this device? */
    @JavascriptInterface
    public boolean isInstalled(String pkg) {
        try {
            // A package that is not installed makes getPackageInfo throw, so the catch turns
            // absence into false.
            act.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Open another installed app by package name. */
    @JavascriptInterface
    public boolean openApp(String pkg) {
        try {
            Intent i = act.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) return false;
            // NEW_TASK makes the launched app start in its own task instead of this activity's
            // stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Open the file picker. Result comes back async via window.__afPickResult(requestId, result). */
    @JavascriptInterface
    public void pickFile(final String mime, final String requestId) {
        try {
            act.runOnUiThread(new Runnable() {
                @Override public void run() {
                    // Only LauncherActivity can run the picker; otherwise the page gets null
                    // straight away, so its pending request still completes.
                    if (act instanceof LauncherActivity) ((LauncherActivity) act).startBridgePick(mime, requestId);
                    else replyPick(null, requestId);
                }
            });
        } catch (Throwable t) {
            replyPick(null, requestId);
        }
    }

    void replyPick(String base64, String requestId) {
        // JSONObject.quote yields an escaped string literal, so with requestId r1 and no file the
        // script is window.__afPickResult("r1",null).
        final String arg1 = JSONObject.quote(requestId);
        final String arg2 = (base64 == null) ? "null" : JSONObject.quote(base64);
        // The && guard skips the call when the page has not defined the callback.
        final String js = "window.__afPickResult&&window.__afPickResult("+arg1+","+arg2+")";
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                // evaluateJavascript is called on the UI thread, and its result is discarded.
                try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
            }
        });
    }

    /** Not supported; always returns false. */
    @JavascriptInterface
    public boolean saveFile(String name, String base64, String mime) { return false;
    }
}
