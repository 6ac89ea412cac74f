/*
 * Plays surahs through QuranBridge and follows them into QuranAudioService, which AppTestBase
 * starts with each command intent and destroys once it stops itself. Every source is a 5000 ms
 * track that is ready 100 ms after preparing, so the tests can count looper time to completion or
 * to a scheduled error. They check the state, position, ended and error events the page receives,
 * along with the foreground notification.
 */
package com.melnolio.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppTestBase {

    static final String URL = "http://127.0.0.1:1/001.mp3";
    /**
     * Kept in a field so a test can schedule an error on it before playing; it is a 5000 ms track
     * with a 100 ms preparation delay.
     */
    ShadowMediaPlayer.MediaInfo track = new ShadowMediaPlayer.MediaInfo(5000, 100);

    @Before public void everySourceIsATrack() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> track);
    }

    /**
     * Valid only while the service runs, because AppTestBase drops its controller once the service
     * stops itself.
     */
    Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test public void pageCommandsDriveTheServiceItsNotificationAndEvents() throws Exception {
        quran.play("afs", "العفاسي", 1, "الفاتحة", URL);
        // The 100 ms covers the track's preparation before the playing state is sent.
        run(100);
        assertTrue(scripts.contains(event("{\"type\":\"state\",\"playing\":true,\"surah\":1,\"reciter\":\"afs\"}")));
        assertEquals("الفاتحة", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("العفاسي", notification().extras.getString(Notification.EXTRA_TEXT));
        // The first action's title switches between two labels as playback pauses and resumes.
        assertEquals("إيقاف مؤقت", notification().actions[0].title);
        run(1000);
        // The event's JSON sits quoted inside the script, so its quotes appear escaped.
        assertTrue(last().contains("\\\"type\\\":\\\"position\\\""));

        quran.pause();
        run(0);
        assertEquals(event("{\"type\":\"state\",\"playing\":false,\"surah\":1,\"reciter\":\"afs\"}"), last());
        assertEquals("تشغيل", notification().actions[0].title);
        quran.resume();
        run(0);
        assertEquals(event("{\"type\":\"state\",\"playing\":true,\"surah\":1,\"reciter\":\"afs\"}"), last());
        // The stand-in player applies a seek after the immediate report, so the next tick shows it.
        quran.seekTo(3000);
        run(1000);
        assertEquals(event("{\"type\":\"position\",\"ms\":3900,\"durationMs\":5000}"), last());

        // Firing the notification's second action makes the page receive ended for surah 1.
        notification().actions[1].actionIntent.send();
        run(0);
        assertEquals(event("{\"type\":\"ended\",\"surah\":1}"), last());

        quran.stop();
        run(0);
        assertEquals(event("{\"type\":\"state\",\"playing\":false,\"surah\":1,\"reciter\":\"afs\"}"), last());
        // After stop, the service has stopped itself, so AppTestBase has destroyed it and cleared
        // the controller.
        assertEquals(null, service);
    }

    @Test public void completionEndsTheSurahUnlessRepeatIsOn() throws Exception {
        quran.play("afs", "العفاسي", 2, "البقرة", URL);
        // 5200 ms covers the 100 ms preparation plus the 5000 ms track, so playback has completed.
        // The script before ended is not an ended one, and ended is sent just before the stopped
        // state.
        run(5200);
        int n = scripts.size();
        assertFalse(scripts.get(n - 3), scripts.get(n - 3).contains("ended"));
        assertEquals(event("{\"type\":\"ended\",\"surah\":2}"), scripts.get(n - 2));
        assertEquals(event("{\"type\":\"state\",\"playing\":false,\"surah\":2,\"reciter\":\"afs\"}"), scripts.get(n - 1));

        // With repeat on, the same span passes with no ended event, and playback is still reported
        // as playing.
        quran.setRepeat(true);
        quran.play("afs", "العفاسي", 2, "البقرة", URL);
        scripts.clear();
        run(5200);
        for (String js : scripts) assertFalse(js, js.contains("ended"));
        assertEquals(event("{\"type\":\"state\",\"playing\":true,\"surah\":2,\"reciter\":\"afs\"}"), last());
    }

    @Test public void aPlayerErrorReachesThePage() throws Exception {
        // The error fires 1000 ms into playback with what 1 and extra -1004. It reaches the page
        // as an error event whose slash is escaped in its JSON.
        track.scheduleErrorAtOffset(1000, 1, -1004);
        quran.play("afs", "العفاسي", 3, "آل عمران", URL);
        run(1500);
        assertTrue(scripts.contains(event("{\"type\":\"error\",\"message\":\"player error 1\\/-1004\"}")));
    }
}
