/*
 * Exposes Quran playback and download commands to a WebView page and sends events back to it. Each
 * playback call packs its arguments into an Intent. The Intent's "cmd" extra names the action, and
 * the call starts QuranAudioService with it, as a foreground service from API 26. Download calls
 * go to one QuranDownloads built with this bridge, which reports its state by calling emit. emit
 * quotes the JSON as a JavaScript string literal and runs window.__quranNativeEvent on the
 * WebView's UI thread.
 */
package com.melnolio.quran;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Java/JS surface for Quran audio. The heavy logic is delegated:
 *   - playback  -> QuranAudioService
 *   - downloads -> QuranDownloads (system DownloadManager)
 *
 * Java -> JS events go only via window.__quranNativeEvent(jsonString).
 */
public class QuranBridge {

    /**
     * The application context comes from the constructor, so service starts, preferences and
     * DownloadManager calls do not hold on to an activity.
     */
    private final Context ctx;
    private final WebView web;
    private final QuranDownloads downloads;

    QuranBridge(Context ctx, WebView web) {
        this.ctx = ctx.getApplicationContext();
        this.web = web;
        // Built after ctx is set, because the QuranDownloads constructor starts recovery at once
        // and may emit events through this bridge.
        this.downloads = new QuranDownloads(this.ctx, this);
    }

    WebView web() { return web; }

    /** Forward a JSON event to the page (audio + download lifecycle). */
    void emit(final JSONObject obj) {
        // The JSON text is quoted a second time, so the page gets a string it must parse:
        // {"type":"x"} becomes window.__quranNativeEvent("{\"type\":\"x\"}").
        String js = "window.__quranNativeEvent(" +
                JSONObject.quote(obj.toString()) + ")";
        if (web != null) {
            // evaluateJavascript must run on the WebView's thread. Posting lets emit be called
            // from JavaScript-interface threads, the recovery thread or the polling handler. A
            // null WebView drops the event silently.
            web.post(new Runnable() {
                public void run() {
                    try { web.evaluateJavascript(js, null); } catch (Throwable ignored) {}
                }
            });
        }
    }

    /**
     * Sends an event that carries only a type, such as {"type":"stopped"}. A JSON failure is
     * ignored.
     */
    void emitType(String type) {
        try { emit(new JSONObject().put("type", type)); } catch (Throwable ignored) {}
    }

    /**
     * Used for commands with no arguments, while sendExtras takes an Intent that already holds its
     * extras and sets only the class and cmd.
     */
    private void send(final String cmd) {
        try {
            Intent i = new Intent(ctx, QuranAudioService.class);
            i.putExtra("cmd", cmd);
            // From API 26 (O), startForegroundService is used; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Throwable t) {
            // A start failure becomes an "error" event whose message is "service: " plus the
            // exception message, instead of reaching JavaScript.
            try { emit(new JSONObject().put("type", "error")
                    .put("message", "service: " + t.getMessage())); } catch (Throwable ignored) {}
        }
    }

    private void sendExtras(final String cmd, Intent i) {
        try {
            i.setClass(ctx, QuranAudioService.class);
            i.putExtra("cmd", cmd);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Throwable t) {
            try { emit(new JSONObject().put("type", "error")
                    .put("message", "service: " + t.getMessage())); } catch (Throwable ignored) {}
        }
    }

    // ---------------- Playback ----------------

    @android.webkit.JavascriptInterface
    public void play(String reciter, String reciterName, int surah, String surahName, String url) {
        // Null strings from JavaScript become empty strings, so the service always receives every
        // extra. surah is passed through unchanged.
        Intent i = new Intent();
        i.putExtra("reciter", reciter == null ? "" : reciter);
        i.putExtra("reciterName", reciterName == null ? "" : reciterName);
        i.putExtra("surah", surah);
        i.putExtra("surahName", surahName == null ? "" : surahName);
        i.putExtra("url", url == null ? "" : url);
        sendExtras("play", i);
    }

    @android.webkit.JavascriptInterface
    public void pause() { send("pause"); }

    @android.webkit.JavascriptInterface
    public void resume() { send("resume"); }

    @android.webkit.JavascriptInterface
    public void stop() { send("stop"); }

    @android.webkit.JavascriptInterface
    public void seekTo(int ms) {
        Intent i = new Intent();
        // The seek position is in milliseconds.
        i.putExtra("ms", ms);
        sendExtras("seek", i);
    }

    @android.webkit.JavascriptInterface
    public void setRepeat(boolean on) {
        Intent i = new Intent();
        i.putExtra("on", on);
        sendExtras("repeat", i);
    }

    // ---------------- Downloads ----------------

    @android.webkit.JavascriptInterface
    public void download(String reciter, String reciterName, int surah, String surahName, String url) {
        downloads.download(reciter, reciterName, surah, surahName, url);
    }

    @android.webkit.JavascriptInterface
    public void cancelDownload(String reciter, int surah) {
        downloads.cancel(reciter, surah);
    }

    /**
     * Returns the string "1" or "0" rather than a boolean.
     */
    @android.webkit.JavascriptInterface
    public String isDownloaded(String reciter, int surah) {
        return downloads.isDownloaded(reciter, surah) ? "1" : "0";
    }

    @android.webkit.JavascriptInterface
    public void deleteDownload(String reciter, int surah) {
        downloads.delete(reciter, surah);
    }

    @android.webkit.JavascriptInterface
    public String storageUsed() {
        // The byte total of the download directory as a decimal string; 0 when storage is
        // unavailable.
        return String.valueOf(downloads.storageUsed());
    }

    /**
     * Battery: ask to be exempted from battery optimizations. Does nothing if
     * already exempt; falls back to the settings list if the dialog can't open.
     */
    @android.webkit.JavascriptInterface
    public void requestBatteryExemption() {
        // Any failure in the exemption check or the dialog start falls to the catch, which opens
        // the general battery-optimization settings list; a second failure is ignored.
        try {
            android.os.PowerManager pm =
                    (android.os.PowerManager) ctx.getSystemService(
                            Context.POWER_SERVICE);
            if (pm != null && pm.isIgnoringBatteryOptimizations(
                    ctx.getPackageName())) {
                return; // already exempt
            }
            // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS opens the system
            // dialog for this package.
            Intent i = new Intent(
                    android.provider.Settings
                            .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is needed because ctx is the application context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable t) {
            try {
                Intent i = new Intent(
                        android.provider.Settings
                                .ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            } catch (Throwable ignored) {}
        }
    }
}
