/*
 * Plays one recitation track at a time as a foreground service. It is driven by intents whose
 * "cmd" extra names an action, and by the same actions from the media session and the notification
 * buttons. startSurah builds a fresh MediaPlayer for each track, preferring a non-empty downloaded
 * file over the URL, and prepares it asynchronously; the prepared and playWhenReady flags
 * reconcile that delayed start with pause and resume requests that arrive meanwhile. Each state
 * change is mirrored to the session, the notification and JSON events sent to a static bridge,
 * while a main-thread ticker reports the position every second during playback.
 */
package com.melnolio.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;

import org.json.JSONObject;

/**
 * Background playback for Quran recitation. Owns the {@link MediaPlayer} behind a
 * notification and a {@link MediaSession}.
 *
 * The player prefers a downloaded file and falls back to streaming the given URL. Commands
 * from the notification and the page arrive in {@link #onStartCommand}; player events go out
 * through the bridge.
 */
public class QuranAudioService extends Service {

    /**
     * The channel id that createChannel registers and that the API 26+ notification builder uses;
     * the two must match.
     */
    public static final String CHANNEL = "quran_playback";
    /**
     * Every startForeground call and the cancel in stopPlayback use this id, so each refresh
     * replaces the same single notification.
     */
    public static final int NOTIF_ID = 4101;

    // Emitted events are sent through this bridge when it is set.
    private static QuranBridge bridgeRef = null;

    private MediaPlayer player;
    private MediaSession session;
    private AudioManager audio;
    private AudioFocusRequest focusRequest;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String reciter = "";     // reciter id
    private String reciterName = "";
    private String surahName = "";
    private int surah = 0;
    private boolean repeat = false;
    /**
     * True only from onPrepared until the player is replaced or released; transport calls check it
     * because a MediaPlayer cannot start, seek or report position before preparation.
     */
    private boolean prepared = false;
    /**
     * Records whether onPrepared should start playback; pausePlayback clears it so that a pause
     * during buffering is kept.
     */
    private boolean playWhenReady = false;

    /**
     * Static, so it can be set before the service exists and is shared by whichever instance is
     * running.
     */
    static void setBridge(QuranBridge b) { bridgeRef = b; }

    // ---- bridge plumbing ----
    private void emit(JSONObject payload) {
        // Read once into a local, so a concurrent setBridge(null) cannot clear it between the null
        // check and the call.
        QuranBridge b = bridgeRef;
        if (b != null) b.emit(payload);
    }

    private void emitState() {
        try {
            JSONObject p = new JSONObject();
            p.put("type", "state");
            p.put("playing", isPlaying());
            p.put("surah", surah);
            p.put("reciter", reciter);
            emit(p);
        } catch (Throwable ignored) {}
    }

    private void emitError(String m) {
        try {
            emit(new JSONObject().put("type", "error").put("message", m == null ? "" : m));
        } catch (Throwable ignored) {}
    }

    /**
     * Returns false before preparation and whenever the player throws, so callers never see an
     * illegal-state exception from this check.
     */
    private boolean isPlaying() {
        try { return player != null && prepared && player.isPlaying(); }
        catch (Throwable t) { return false; }
    }

    // ---- lifecycle ----
    @Override public void onCreate() {
        super.onCreate();
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        buildSession();
        // Periodic position emitter while playing.
        ui.postDelayed(ticker, 1000);
    }

    /**
     * Reschedules itself every second on the main looper for the whole life of the service,
     * whether or not audio plays; only the removeCallbacks in onDestroy stops it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (isPlaying()) emitPosition();
            ui.postDelayed(this, 1000);
        }
    };

    private void createChannel() {
        // Channels exist only from API 26; low importance with no sound keeps the frequent
        // notification refreshes silent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "تشغيل التلاوة", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    private void buildSession() {
        try {
            session = new MediaSession(this, "QuranKareem");
            // Session buttons reuse the same methods as the intent commands; onStop calls stopSelf
            // directly, so the player is then released in onDestroy rather than in stopPlayback.
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() { resumePlayback(); }
                @Override public void onPause() { pausePlayback(); }
                @Override public void onStop() { stopSelf(); }
                @Override public void onSkipToNext() { nextRequested(); }
            });
            session.setActive(true);
            // Tapping the session reopens the app.
            Intent open = new Intent(this, LauncherActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            session.setSessionActivity(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (Throwable ignored) {}
    }

    // ---- transport ----
    private void setPlaybackState(int state) {
        try {
            if (session == null) return;
            long pos = 0;
            // Position falls back to 0 when there is no player or it cannot report one.
            try { if (player != null) pos = player.getCurrentPosition(); } catch (Throwable t) {}
            // Speed 1 is reported only for STATE_PLAYING, so controllers advance the displayed
            // progress only while playing.
            PlaybackState.Builder b = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_PAUSE)
                    .setState(state, pos, state == PlaybackState.STATE_PLAYING ? 1f : 0f);
            session.setPlaybackState(b.build());
        } catch (Throwable ignored) {}
    }

    private void setMetadata() {
        try {
            if (session == null) return;
            MediaMetadata.Builder mb = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, surahName)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, reciterName)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "القرآن الكريم");
            session.setMetadata(mb.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Each button needs its own request code (11, 12, 13): PendingIntent matching ignores extras,
     * so with a shared code FLAG_UPDATE_CURRENT would give every button the last cmd built.
     */
    private PendingIntent serviceIntent(String act, int req) {
        Intent i = new Intent(this, QuranAudioService.class);
        i.putExtra("cmd", act);
        return PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, LauncherActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Empty names fall back to fixed labels, so the title and text are never blank.
        String title = surahName.length() > 0 ? surahName : "القرآن الكريم";
        String text = reciterName.length() > 0 ? reciterName : "تلاوة";

        Notification.Builder n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) n = new Notification.Builder(this, CHANNEL);
        else n = new Notification.Builder(this);
        n.setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle(title)
         .setContentText(text)
         .setContentIntent(contentIntent)
         .setOngoing(isPlaying())
         .setOnlyAlertOnce(true)
         .setShowWhen(false);

        // While playing, the first action sends "pause", otherwise "resume"; "next" is always
        // added, giving two actions in total.
        if (isPlaying()) {
            n.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                    "إيقاف مؤقت", serviceIntent("pause", 11)).build());
        } else {
            n.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_play,
                    "تشغيل", serviceIntent("resume", 12)).build());
        }
        n.addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next,
                "التالي", serviceIntent("next", 13)).build());
        return n.build();
    }

    private void refreshNotification() {
        // Called on every refresh: it keeps the service in the foreground and replaces the
        // notification under NOTIF_ID. A refused foreground start is swallowed.
        try { startForeground(NOTIF_ID, buildNotification()); } catch (Throwable ignored) {}
    }

    // ---- audio focus ----
    private void requestFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                // Kept in focusRequest so onDestroy can abandon this same request.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                            @Override public void onAudioFocusChange(int focus) {
                                // Permanent and transient loss both pause playback; every other
                                // change, including regaining focus, is ignored, so playback never
                                // resumes on its own.
                                if (focus == AudioManager.AUDIOFOCUS_LOSS) pausePlayback();
                                else if (focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pausePlayback();
                            }
                        }).build();
                if (audio != null) audio.requestAudioFocus(focusRequest);
            } else {
                // Before API 26 focus is requested with no listener, so losing focus does not
                // pause playback there.
                if (audio != null) audio.requestAudioFocus(null,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable ignored) {}
    }

    // ---- start/playback ----
    // Commands arrive as the "cmd" extra; "play" also carries reciter, surah, names and stream url.
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as after a sticky restart, gives an empty command; it and any unknown
        // command do nothing except return START_STICKY.
        String act = intent == null ? "" : intent.getStringExtra("cmd");
        if (act == null) act = "";
        if (act.equals("play")) {
            String rid = intent.getStringExtra("reciter");
            String rname = intent.getStringExtra("reciterName");
            String sname = intent.getStringExtra("surahName");
            String url = intent.getStringExtra("url");
            int sn = intent.getIntExtra("surah", 0);
            // Missing string extras become "" and a missing surah number becomes 0.
            startSurah(rid == null ? "" : rid, rname == null ? "" : rname,
                    sn, sname == null ? "" : sname, url == null ? "" : url);
        } else if (act.equals("pause")) {
            pausePlayback();
        } else if (act.equals("resume")) {
            resumePlayback();
        } else if (act.equals("stop")) {
            stopPlayback();
        } else if (act.equals("seek")) {
            // A seek with no "ms" extra goes to position 0.
            seekTo(intent.getIntExtra("ms", 0));
        } else if (act.equals("repeat")) {
            // Only stored here; the completion listener reads it when a track ends.
            repeat = intent.getBooleanExtra("on", false);
        } else if (act.equals("next")) {
            nextRequested();
        }
        return START_STICKY;
    }

    /**
     * Leaves the player alone: it only reports the current surah as ended, so the listener chooses
     * and starts the next track.
     */
    private void nextRequested() {
        // Advancing is left to the listener: report the current surah as ended.
        try {
            JSONObject p = new JSONObject();
            p.put("type", "ended");
            p.put("surah", surah);
            emit(p);
        } catch (Throwable ignored) {}
        refreshNotification();
    }

    private void startSurah(String rid, String rname, int sn, String sname, String url) {
        // The track fields are set first, so events and the notification show the requested surah
        // even if player setup then fails.
        reciter = rid; reciterName = rname; surah = sn; surahName = sname;
        requestFocus();
        try {
            if (player != null) { try { player.release(); } catch (Throwable t) {} }
            // With prepared false, isPlaying and the transport calls ignore the new player until
            // onPrepared; with playWhenReady true, onPrepared starts it.
            prepared = false; playWhenReady = true;
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // A partial wake lock keeps the CPU running for playback while the screen is off.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // Prefer a downloaded file, else stream.
            File local = QuranDownloads.fileFor(this, rid, sn);
            // A zero-length local file counts as absent and the URL is used; with no file and an
            // empty URL, setDataSource throws and the catch sends an error event.
            if (local.isFile() && local.length() > 0) {
                player.setDataSource(local.getAbsolutePath());
            } else {
                player.setDataSource(url);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // If pausePlayback ran during preparation, playWhenReady is false and the
                    // track stays at its start without playing.
                    if (playWhenReady) {
                        try { mp.start(); } catch (Throwable ignored) {}
                    }
                    setMetadata();
                    setPlaybackState(playWhenReady ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
                    emitState();
                    refreshNotification();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) {
                    // With repeat on, the track restarts from 0 and no "ended" event is sent.
                    if (repeat) {
                        try { mp.seekTo(0); mp.start(); } catch (Throwable ignored) {}
                        emitState();
                    } else {
                        setPlaybackState(PlaybackState.STATE_PAUSED);
                        try { emit(new JSONObject().put("type", "ended").put("surah", surah)); } catch (Throwable ignored) {}
                        emitState();
                        refreshNotification();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    emitError("player error " + what + "/" + extra);
                    setPlaybackState(PlaybackState.STATE_ERROR);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // prepareAsync returns at once; the notification built now shows the play action
            // because prepared is still false, and onPrepared refreshes it.
            player.prepareAsync();
            refreshNotification();
            setMetadata();
        } catch (Throwable t) {
            emitError(String.valueOf(t.getMessage()));
        }
    }

    private void pausePlayback() {
        try {
            // The isPlaying check keeps pause() from being called on an unprepared or idle player.
            if (player != null && isPlaying()) player.pause();
        } catch (Throwable ignored) {}
        // Cleared even when nothing is playing, so a track that is still preparing will not start
        // by itself.
        playWhenReady = false;
        setPlaybackState(PlaybackState.STATE_PAUSED);
        emitState();
        refreshNotification();
    }

    private void resumePlayback() {
        try {
            // Does nothing before preparation; after a track completes, start() plays it again
            // from the beginning.
            if (player != null && prepared) {
                player.start();
                playWhenReady = true;
                setPlaybackState(PlaybackState.STATE_PLAYING);
                emitState();
                refreshNotification();
            }
        } catch (Throwable t) { emitError(String.valueOf(t.getMessage())); }
    }

    private void seekTo(int ms) {
        try {
            // Ignored until prepared; the new position is emitted at once instead of on the next
            // tick.
            if (player != null && prepared) { player.seekTo(ms); emitPosition(); }
        } catch (Throwable ignored) {}
    }

    private void stopPlayback() {
        try {
            // Set to null after release, so later calls find no player.
            if (player != null) { player.release(); player = null; }
        } catch (Throwable ignored) {}
        prepared = false; playWhenReady = false;
        try { if (session != null) session.setActive(false); } catch (Throwable t) {}
        try { stopForeground(true); } catch (Throwable t) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable t) {}
        // Reports playing as false, since the player is gone.
        emitState();
        // stopSelf leads to onDestroy, which removes the ticker and abandons focus.
        stopSelf();
    }

    private void emitPosition() {
        try {
            if (player == null || !prepared) return;
            JSONObject p = new JSONObject();
            p.put("type", "position");
            p.put("ms", player.getCurrentPosition());
            // getDuration returns -1 when a stream's length is not known.
            p.put("durationMs", player.getDuration());
            emit(p);
        } catch (Throwable ignored) {}
    }

    @Override public void onDestroy() {
        // Removed first, so the ticker cannot reschedule itself on the main looper after the
        // service is gone.
        ui.removeCallbacks(ticker);
        try { if (player != null) { player.release(); player = null; } } catch (Throwable t) {}
        try { if (session != null) { session.setActive(false); session.release(); } } catch (Throwable t) {}
        try {
            // Only the API 26+ request object is abandoned here.
            if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null)
                audio.abandonAudioFocusRequest(focusRequest);
        } catch (Throwable t) {}
        super.onDestroy();
    }

    /**
     * Binding is not supported; clients control the service only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
