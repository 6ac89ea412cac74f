/*
 * Drives surah downloads through the QuranBridge calls the page makes, while each test plays the
 * download manager by hand. A test sets a Robolectric request's status and byte counts, lets
 * main-looper time pass with run, and then checks the event script last sent to the page. Request
 * ids follow enqueue order from 0, as the URI check on request(0) shows, so request(0) is the
 * first download a test enqueues.
 */
package com.melnolio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

public class DownloadsTest extends AppTestBase {

    /**
     * No request is fetched in these tests; this text is only compared with the URI of the
     * enqueued request.
     */
    static final String URL = "http://127.0.0.1:1/002.mp3";

    ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) act.getSystemService(DownloadManager.class));
    }

    ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(dm().getRequest(id));
    }

    /**
     * Builds the expected event for reciter afs, with rest as the fields after surah; for example,
     * downloadEvent("downloadDone", 2, "\"bytes\":200") expects
     * {"type":"downloadDone","reciter":"afs","surah":2,"bytes":200}.
     */
    static String downloadEvent(String type, int surah, String rest) {
        return event("{\"type\":\"" + type + "\",\"reciter\":\"afs\",\"surah\":" + surah + "," + rest + "}");
    }

    @Test public void downloadReportsProgressThenDoneAndDeleteFreesIt() throws Exception {
        quran.download("afs", "العفاسي", 2, "البقرة", URL);
        assertEquals(URL, request(0).getUri().toString());
        request(0).setStatus(DownloadManager.STATUS_RUNNING);
        request(0).setTotalSize(200);
        request(0).setBytesSoFar(50);
        // Progress is bytes so far over total size: 50 of 200 gives 25 percent, reported within
        // 700 ms of looper time.
        run(700);
        assertEquals(downloadEvent("downloadProgress", 2, "\"percent\":25"), last());

        // The request writes its destination as it goes: a partial file is not yet downloaded.
        File file = new File(request(0).getDestination().getPath());
        assertEquals(QuranDownloads.fileFor(act, "afs", 2), file);
        Files.write(file.toPath(), new byte[50]);
        // The request is still running, so the 50-byte file does not count as downloaded.
        assertEquals("0", quran.isDownloaded("afs", 2));
        // Asking again for a surah that is already downloading gives back its current progress
        // after run(0), without any time passing.
        quran.download("afs", "العفاسي", 2, "البقرة", URL);
        run(0);
        assertEquals(downloadEvent("downloadProgress", 2, "\"percent\":25"), last());
        // Once the file is filled to 200 bytes and the request is marked successful, the next
        // report is downloadDone with those 200 bytes, and storageUsed counts them.
        Files.write(file.toPath(), new byte[200]);
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        run(1000);
        assertEquals(downloadEvent("downloadDone", 2, "\"bytes\":200"), last());
        assertEquals("1", quran.isDownloaded("afs", 2));
        assertEquals("200", quran.storageUsed());

        // Deleting removes the file, so isDownloaded and storageUsed both fall back to zero.
        quran.deleteDownload("afs", 2);
        assertEquals("0", quran.isDownloaded("afs", 2));
        assertEquals("0", quran.storageUsed());
    }

    @Test public void cancelRemovesTheRequestAndItsFile() throws Exception {
        quran.download("afs", "العفاسي", 2, "البقرة", URL);
        File file = QuranDownloads.fileFor(act, "afs", 2);
        Files.write(file.toPath(), new byte[10]);
        // Cancelling while a partial file exists removes both the request and the file. No event
        // reaches the page afterwards, even after two seconds.
        quran.cancelDownload("afs", 2);
        assertEquals(0, dm().getRequestCount());
        assertFalse(file.exists());
        run(2000);
        assertTrue(scripts.isEmpty());
    }

    @Test public void aRunningDownloadIsFollowedByTheRebuiltBridge() throws Exception {
        quran.download("afs", "العفاسي", 2, "البقرة", URL);
        request(0).setStatus(DownloadManager.STATUS_RUNNING);
        request(0).setTotalSize(100);
        request(0).setBytesSoFar(40);
        // A second activity registers new bridges on a fresh WebView whose last script starts out
        // null, so any event on it comes from the request the first one left running.
        WebView page = webOf(Robolectric.setupActivity(LauncherActivity.class));
        // Recovery runs on its own thread, then polls on the main looper.
        for (int i = 0; i < 50 && shadowOf(page).getLastEvaluatedJavascript() == null; i++) {
            Thread.sleep(20);
            run(700);
        }
        // 40 bytes of 100 gives 40 percent.
        assertEquals(downloadEvent("downloadProgress", 2, "\"percent\":40"), shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test public void failuresReachThePageAsDownloadErrors() throws Exception {
        // A null URL fails at once and makes no request, which is why the next download becomes
        // request 0.
        quran.download("afs", "العفاسي", 2, "البقرة", null);
        run(0);
        assertEquals(downloadEvent("downloadError", 2, "\"message\":\"no url\""), last());

        quran.download("afs", "العفاسي", 3, "آل عمران", URL);
        // Marked successful with no file written, the download is reported as an empty file.
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        run(700);
        assertEquals(downloadEvent("downloadError", 3, "\"message\":\"empty file\""), last());

        quran.download("afs", "العفاسي", 4, "النساء", URL);
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        // A failed request is reported to the page and also removed from the download manager,
        // which the null lookup below checks.
        run(1000);
        assertEquals(downloadEvent("downloadError", 4, "\"message\":\"download failed\""), last());
        assertEquals(null, dm().getRequest(1));
    }
}
