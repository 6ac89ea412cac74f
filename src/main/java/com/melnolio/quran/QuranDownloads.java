/*
 * Manages per-surah offline audio files through the system DownloadManager and reports their state
 * to the page through QuranBridge.emit. download enqueues a request and records its id both in
 * SharedPreferences and in the in-memory jobs list, then starts a polling loop on the main thread.
 * tick queries each job, emits progress, done or error events, and removes finished jobs from both
 * stores. On construction a daemon thread reads the persisted ids and adds still-active requests
 * back to jobs. jobs and the polling flag are reached from several threads, and every access to
 * them holds lock.
 */
package com.melnolio.quran;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Per-surah offline downloads via the system DownloadManager. One file per
 * (reciter, surah):
 *
 *   <getExternalFilesDir()>/quran/<reciter>/<surah:3d>.mp3
 *
 * Requests are re-attached on startup via the persisted
 * (downloadId -> "reciter|surah") map.
 *
 * Status is reported back to the page via QuranBridge.emit(json) with these
 * event types (keys: reciter, surah, percent|bytes|message):
 *   downloadProgress, downloadDone, downloadError
 */
class QuranDownloads {

    /**
     * Each preference entry is keyed "id:<downloadId>" with the value "reciter|surah", for example
     * "id:42" -> "r1|7".
     */
    private static final String PREFS = "quran_dl";
    private static final String KEY_PREFIX = "id:";
    private static final String DIR = "quran";

    /**
     * One request being tracked: its DownloadManager id, its reciter and surah, and the file whose
     * length is reported once the request succeeds.
     */
    static class Job {
        long id;
        String reciter;
        int surah;
        File file;
        Job(long id, String r, int s, File f) {
            this.id = id; this.reciter = r; this.surah = s; this.file = f;
        }
    }

    private final Context ctx;
    private final QuranBridge bridge;
    /**
     * Runs tick on the main looper, so polling happens on the UI thread whichever thread called
     * startPolling.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Job> jobs = new ArrayList<Job>();
    private final Object lock = new Object();
    /**
     * True while a tick is scheduled. Only tick clears it, and only when jobs is empty.
     */
    private boolean polling = false;

    QuranDownloads(Context ctx, QuranBridge bridge) {
        this.ctx = ctx;
        this.bridge = bridge;
        // Recovery runs on its own thread, so construction does not wait for preference reads or
        // DownloadManager queries.
        recoverAsync();
    }

    // ---------------- Paths ----------------

    static File dirFor(Context ctx, String reciter) {
        // Slashes become underscores so a reciter id stays one directory level: "a/b" becomes
        // "a_b". A null reciter maps to "unknown".
        String safe = reciter == null ? "unknown" : reciter.replace('/', '_');
        return new File(ctx.getExternalFilesDir(DIR), safe);
    }

    static File fileFor(Context ctx, String reciter, int surah) {
        // The surah is zero-padded to three digits: 7 gives "007.mp3" and 114 gives "114.mp3".
        // download builds the same name for the DownloadManager destination.
        return new File(dirFor(ctx, reciter),
                String.format("%03d.mp3", surah));
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void remember(long id, String reciter, int surah) {
        try {
            // apply writes in the background; any failure is ignored so the caller carries on.
            prefs().edit().putString(KEY_PREFIX + id, reciter + "|" + surah)
                    .apply();
        } catch (Throwable ignored) {}
    }

    private void forget(long id) {
        try {
            prefs().edit().remove(KEY_PREFIX + id).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Null-safe equality, where two nulls count as equal.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Download ids for (reciter, surah), combining:
     *  - jobs tracked in this process, and
     *  - all persisted "id:<downloadId>" -> "reciter|surah" mappings.
     */
    private List<Long> idsFor(String reciter, int surah) {
        List<Long> ids = new ArrayList<Long>();
        synchronized (lock) {
            for (Job j : jobs) {
                if (j.surah == surah && same(j.reciter, reciter)) ids.add(j.id);
            }
        }
        try {
            // Each value is split at its last '|', so a reciter that contains '|' still parses:
            // "a|b|12" gives reciter "a|b" and surah 12. A value with no bar or an empty reciter
            // has bar <= 0 and is skipped. Malformed numbers are skipped, and ids already found in
            // jobs are not added twice.
            Map<String, ?> all = prefs().getAll();
            for (Map.Entry<String, ?> e : all.entrySet()) {
                String k = e.getKey();
                if (k == null || !k.startsWith(KEY_PREFIX)) continue;
                String v = String.valueOf(e.getValue());
                int bar = v.lastIndexOf('|');
                if (bar <= 0) continue;
                String r = v.substring(0, bar);
                int s;
                try {
                    s = Integer.parseInt(v.substring(bar + 1));
                } catch (Throwable ig) {
                    continue;
                }
                if (s != surah || !same(r, reciter)) continue;
                try {
                    long did = Long.parseLong(k.substring(KEY_PREFIX.length()));
                    if (!ids.contains(did)) ids.add(did);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return ids;
    }

    /**
     * May return null; each caller checks for it.
     */
    private static DownloadManager dm(Context ctx) {
        return (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // ---------------- Recovery ----------------

    /** Runs recovery on a background daemon thread. */
    private void recoverAsync() {
        Thread t = new Thread(new Runnable() {
            public void run() { recover(); }
        }, "quran-dl-recover");
        t.setDaemon(true);
        // If the thread cannot start, nothing is recovered in this run.
        try { t.start(); } catch (Throwable ignored) {}
    }

    /** Re-attach to in-flight DownloadManager requests from a previous run. */
    private void recover() {
        DownloadManager m = dm(ctx);
        if (m == null) return;
        List<String> keys;
        try {
            // The keys are copied first because forget edits the preferences inside the loop.
            keys = new ArrayList<String>(prefs().getAll().keySet());
        } catch (Throwable t) {
            return;
        }
        boolean any = false;
        for (String k : keys) {
            if (k == null || !k.startsWith(KEY_PREFIX)) continue;
            long id;
            String v = "";
            try {
                id = Long.parseLong(k.substring(KEY_PREFIX.length()));
            } catch (Throwable t) {
                continue;
            }
            try {
                // A missing value becomes "", whose bar index of -1 leads to forget.
                v = String.valueOf(prefs().getString(k, ""));
            } catch (Throwable ignored) {}
            int bar = v.lastIndexOf('|');
            // Unparsable entries are deleted here, while idsFor only skips them.
            if (bar <= 0) { forget(id); continue; }
            String reciter = v.substring(0, bar);
            int surah;
            try {
                surah = Integer.parseInt(v.substring(bar + 1));
            } catch (Throwable t) {
                forget(id);
                continue;
            }
            // status stays -1 when the query throws or the id is unknown, so such a request counts
            // as inactive and its mapping is dropped.
            int status = -1;
            Cursor c = null;
            try {
                c = m.query(new DownloadManager.Query().setFilterById(id));
                if (c != null && c.moveToFirst()) {
                    status = c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS));
                }
            } catch (Throwable ignored) {
            } finally {
                if (c != null) try { c.close(); } catch (Throwable ig) {}
            }
            boolean active = status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_PAUSED;
            if (!active) {
                // Finished, failed or unknown: just drop the mapping.
                forget(id);
                continue;
            }
            // The id may already be in jobs if download enqueued it while this thread was running,
            // so it is added only when absent.
            synchronized (lock) {
                boolean dup = false;
                for (Job j : jobs) if (j.id == id) { dup = true; break; }
                if (!dup) {
                    jobs.add(new Job(id, reciter, surah,
                            fileFor(ctx, reciter, surah)));
                }
            }
            any = true;
        }
        // This may be called from the recovery thread, because startPolling only posts to the main
        // handler.
        if (any) startPolling();
    }

    // ---------------- Public API ----------------

    boolean isDownloaded(String reciter, int surah) {
        try {
            File f = fileFor(ctx, reciter, surah);
            // A zero-length file, or the partial file of a request still in jobs, counts as not
            // downloaded.
            synchronized (lock) {
                for (Job j : jobs) if (j.surah == surah && same(j.reciter, reciter)) return false;
            }
            return f.isFile() && f.length() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    long storageUsed() {
        try {
            File root = ctx.getExternalFilesDir(DIR);
            // A null root, when external storage is unavailable, gives 0.
            return root == null ? 0 : size(root);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Sums file lengths recursively; a directory whose listFiles returns null adds nothing.
     */
    private static long size(File f) {
        if (f == null) return 0;
        if (f.isFile()) return f.length();
        long tot = 0;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) tot += size(k);
        }
        return tot;
    }

    void download(String reciter, String reciterName, int surah,
                  String surahName, String url) {
        // A null reciter or an empty url produces a "no url" error, and nothing is enqueued.
        if (reciter == null || url == null || url.length() == 0) {
            error(reciter, surah, "no url");
            return;
        }
        // An existing non-empty file reports downloadDone with its size at once, with no network
        // request.
        if (isDownloaded(reciter, surah)) {
            done(reciter, surah, fileFor(ctx, reciter, surah).length());
            return;
        }
        // A second request for a surah already in jobs only makes sure polling runs, so the page
        // keeps getting events for the first request.
        synchronized (lock) {
            for (Job j : jobs) {
                if (j.surah == surah && same(j.reciter, reciter)) {
                    startPolling();
                    return; // already in flight
                }
            }
        }
        try {
            File target = fileFor(ctx, reciter, surah);
            File dir = dirFor(ctx, reciter);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                error(reciter, surah, "mkdir failed");
                return;
            }
            // Because isDownloaded returned false, any regular file here is empty; it is removed
            // before enqueueing.
            if (target.isFile()) target.delete();

            DownloadManager m = dm(ctx);
            if (m == null) { error(reciter, surah, "no download manager"); return; }

            DownloadManager.Request req =
                    new DownloadManager.Request(Uri.parse(url));
            // A null surahName gives a default title built from the surah number. The system
            // notification is hidden, so progress appears only through page events.
            req.setTitle(surahName == null ? ("سورة " + surah) : surahName);
            req.setDescription(reciterName == null ? "" : reciterName);
            req.setMimeType("audio/mpeg");
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_HIDDEN);
            // Destination under the app's external files dir.
            req.setDestinationInExternalFilesDir(ctx, DIR,
                    reciter.replace('/', '_') + "/"
                        + String.format("%03d.mp3", surah));
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);

            // The id is stored in preferences, so recover can find it after a restart, and in
            // jobs, so tick polls it in this process.
            long id = m.enqueue(req);
            synchronized (lock) {
                jobs.add(new Job(id, reciter, surah, target));
            }
            remember(id, reciter, surah);
            startPolling();
        } catch (Throwable t) {
            error(reciter, surah, String.valueOf(t.getMessage()));
        }
    }

    void cancel(String reciter, int surah) {
        try {
            // idsFor merges tracked jobs with persisted ids, so requests known only from
            // preferences are also removed from DownloadManager.
            DownloadManager m = dm(ctx);
            // Remove every id for this surah, not just the tracked one.
            for (long id : idsFor(reciter, surah)) {
                if (m != null) {
                    try { m.remove(id); } catch (Throwable ig) {}
                }
                forget(id);
            }
            synchronized (lock) {
                // Iterating backwards lets entries be removed by index without skipping any.
                for (int i = jobs.size() - 1; i >= 0; i--) {
                    Job j = jobs.get(i);
                    if (j.surah == surah && same(j.reciter, reciter)) {
                        jobs.remove(i);
                    }
                }
            }
            // The partial or finished file is removed, so isDownloaded returns false afterwards.
            File target = fileFor(ctx, reciter, surah);
            if (target.isFile()) target.delete();
        } catch (Throwable ignored) {}
    }

    void delete(String reciter, int surah) {
        try {
            // Remove all DownloadManager jobs for this surah, not just the
            // tracked one, so none can re-create the deleted file.
            DownloadManager m = dm(ctx);
            // Every known id is removed from DownloadManager and from preferences before the file
            // is deleted.
            for (long id : idsFor(reciter, surah)) {
                if (m != null) {
                    try { m.remove(id); } catch (Throwable ig) {}
                }
                forget(id);
            }
            synchronized (lock) {
                for (int i = jobs.size() - 1; i >= 0; i--) {
                    Job j = jobs.get(i);
                    if (j.surah == surah && same(j.reciter, reciter)) {
                        jobs.remove(i);
                    }
                }
            }
            File target = fileFor(ctx, reciter, surah);
            try {
                if (target.isFile()) target.delete();
            } catch (Throwable ignored) {}
            // Prune the now-empty per-reciter dir (best-effort).
            File d = dirFor(ctx, reciter);
            // list returns null when the directory is missing; the directory is deleted only when
            // it is empty.
            String[] left = d.list();
            if (left != null && left.length == 0) d.delete();
        } catch (Throwable ignored) {}
    }

    // ---------------- Polling ----------------

    private void startPolling() {
        // Checking and setting under lock keeps a single chain of tick callbacks running.
        synchronized (lock) {
            if (polling) return;
            polling = true;
        }
        // The first tick runs after 700 ms; tick then reschedules itself every 1000 ms.
        ui.postDelayed(new Runnable() { public void run() { tick(); } }, 700);
    }

    private void tick() {
        List<Job> snapshot;
        synchronized (lock) {
            // The empty check and the reset share the lock that guards adds. A job added at the
            // same time is therefore either in this snapshot or followed by a startPolling that
            // finds polling false.
            if (jobs.isEmpty()) { polling = false; return; }
            // The snapshot lets queries and emits run outside the lock. jobs.remove(j) matches by
            // identity, since Job does not override equals.
            snapshot = new ArrayList<Job>(jobs);
        }
        DownloadManager m = dm(ctx);
        for (Job j : snapshot) {
            // A null manager ends this pass, but the loop is still rescheduled.
            if (m == null) break;
            Cursor c = null;
            try {
                c = m.query(new DownloadManager.Query().setFilterById(j.id));
                // An id that DownloadManager no longer knows is dropped with no event to the page.
                if (c == null || !c.moveToFirst()) {
                    // Job vanished entirely.
                    synchronized (lock) { jobs.remove(j); }
                    forget(j.id);
                    continue;
                }
                int status = c.getInt(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_STATUS));
                long soFar = c.getLong(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = c.getLong(c.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    synchronized (lock) { jobs.remove(j); }
                    forget(j.id);
                    // The file length is used when the file exists, otherwise the bytes-so-far
                    // column. Zero bytes is reported as an "empty file" error.
                    long bytes = j.file.isFile() ? j.file.length() : soFar;
                    if (bytes <= 0) {
                        error(j.reciter, j.surah, "empty file");
                    } else {
                        done(j.reciter, j.surah, bytes);
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reason = 0;
                    try {
                        reason = c.getInt(c.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_REASON));
                    } catch (Throwable ig) {}
                    synchronized (lock) { jobs.remove(j); }
                    forget(j.id);
                    // Clear the (possibly partial/empty) destination so a stale
                    // failed file never satisfies isDownloaded() later.
                    try {
                        if (j.file.isFile()) j.file.delete();
                    } catch (Throwable ignored) {}
                    // Also drop the DownloadManager entry.
                    try { m.remove(j.id); } catch (Throwable ignored) {}
                    // ERROR_INSUFFICIENT_SPACE maps to "no space"; every other reason maps to
                    // "download failed".
                    error(j.reciter, j.surah,
                            reason == DownloadManager.ERROR_INSUFFICIENT_SPACE
                                ? "no space" : "download failed");
                } else {
                    // Running, pending and paused requests report progress. A total of 0 or less
                    // gives 0 percent. The sum uses long math: 2,500,000 of 10,000,000 bytes gives
                    // 25. The result is capped at 100.
                    int percent = 0;
                    if (total > 0) {
                        percent = (int) ((soFar * 100L) / total);
                    }
                    if (percent > 100) percent = 100;
                    progress(j.reciter, j.surah, percent);
                }
            } catch (Throwable ignored) {
            } finally {
                if (c != null) try { c.close(); } catch (Throwable ig) {}
            }
        }
        // This reschedules even when the pass finished every job; the next tick finds jobs empty
        // and stops. A job whose query threw stays for the next pass.
        ui.postDelayed(new Runnable() { public void run() { tick(); } }, 1000);
    }

    // ---------------- Event emitters ----------------

    private void progress(String reciter, int surah, int percent) {
        // With Android's JSONObject, putting a null value removes the key, so a null reciter
        // leaves "reciter" out of the event.
        try {
            JSONObject o = new JSONObject();
            o.put("type", "downloadProgress");
            o.put("reciter", reciter);
            o.put("surah", surah);
            o.put("percent", percent);
            bridge.emit(o);
        } catch (Throwable ignored) {}
    }

    private void done(String reciter, int surah, long bytes) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "downloadDone");
            o.put("reciter", reciter);
            o.put("surah", surah);
            o.put("bytes", bytes);
            bridge.emit(o);
        } catch (Throwable ignored) {}
    }

    /**
     * Also used for checks in download that run before anything is enqueued, where reciter may be
     * null.
     */
    private void error(String reciter, int surah, String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "downloadError");
            o.put("reciter", reciter);
            o.put("surah", surah);
            o.put("message", message);
            bridge.emit(o);
        } catch (Throwable ignored) {}
    }
}
