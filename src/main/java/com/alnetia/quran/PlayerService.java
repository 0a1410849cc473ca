/*
 * Plays a single audio source at a time through one MediaPlayer, switching between Quran surahs,
 * single azkar clips and live radio as intent actions arrive. Every start command first reloads
 * the persisted selection from SharedPreferences. Every call to updateAll writes it back and then
 * pushes that state to the widget, a package-local STATE broadcast, the notification and the
 * MediaSession. While audio plays, a 2-second tick keeps calling updateAll, so the saved position
 * stays current. A Quran track URL is the reciter's server string followed by a three-digit surah
 * number. The service stops itself whenever a command leaves no player loaded.
 */
package com.alnetia.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Foreground audio service for Quran recitations, azkar and radio streams.
 * Exposes a MediaSession (lock-screen/headset controls) and broadcasts STATE
 * so the activity UI stays in sync.
 */
public class PlayerService extends Service {
    /**
     * The broadcast carries no extras. Listeners learn the current state by reading the PREFS
     * file, which updateAll always saves just before sending.
     */
    public static final String ACTION_STATE   = "com.alnetia.quran.STATE";
    public static final String A_PLAY_SURAH   = "com.alnetia.quran.PLAY_SURAH";
    public static final String A_PLAY_ZIKR    = "com.alnetia.quran.PLAY_ZIKR";
    public static final String A_PLAY_RADIO   = "com.alnetia.quran.PLAY_RADIO";
    public static final String A_TOGGLE       = "com.alnetia.quran.TOGGLE";
    public static final String A_NEXT         = "com.alnetia.quran.NEXT";
    public static final String A_PREV         = "com.alnetia.quran.PREV";
    public static final String A_SHUFFLE      = "com.alnetia.quran.SHUFFLE";
    public static final String A_REPEAT       = "com.alnetia.quran.REPEAT";
    public static final String A_STOP         = "com.alnetia.quran.STOP";
    public static final String EX_RECITER = "reciter", EX_SURAH = "surah",
            EX_URL = "url", EX_TITLE = "title", EX_FALLBACK = "fallback";

    /**
     * Holds the selection and playback snapshot written by saveState. position() and duration()
     * read from it when no prepared player exists.
     */
    public static final String PREFS = "quran_state";
    private static final String CHANNEL = "quran_playback";
    private static final int NOTIF_ID = 41;

    /**
     * A null player means nothing is loaded. onStartCommand uses exactly that condition to stop
     * the service.
     */
    private MediaPlayer mp;
    private MediaSession session;
    private AudioManager am;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final Random rnd = new Random();

    // state
    private int reciter = 0, surah = 0;
    private String mode = "quran";        // quran | zikr | radio
    /**
     * The radio mode reuses these two fields for the stream URL and station title.
     */
    private String zikrTitle = "", zikrUrl = "";
    /**
     * This field is never persisted. It lives only in memory and is cleared after a single use in
     * the error handler.
     */
    private String radioFallback = "";
    private boolean shuffle = false, repeat = false;
    /**
     * prepared becomes true only in onPrepared. foreground records whether startForeground
     * succeeded, and updateAll reposts the notification only while it is true.
     */
    private boolean prepared = false, playing = false, foreground = false;

    private boolean noisyRegistered = false;
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) pausePlayback();
        }
    };
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override public void onAudioFocusChange(int f) { if (f == AudioManager.AUDIOFOCUS_LOSS) pausePlayback(); }
    };

    /**
     * Re-runs updateAll while audio plays. updateAll re-posts this runnable, which makes it a
     * 2-second loop that ends as soon as playing turns false.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (playing && mp != null) updateAll();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // Loads the asset data so that playQuran can find reciter servers and title() can find
        // surah names, even in a fresh process.
        Data.load(this);
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        createChannel();
        try {
            session = new MediaSession(this, "quran");
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPlay()  { resumePlayback(); }
                @Override public void onPause() { pausePlayback(); }
                @Override public void onSkipToNext() { next(); }
                @Override public void onSkipToPrevious() { prev(); }
                @Override public void onStop()  { stopPlayback(); }
            });
            session.setActive(true);
        } catch (Throwable ignored) {}

        IntentFilter nf = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The flag lets onDestroy unregister the receiver only if registration actually happened.
        registerReceiver(noisy, nf); noisyRegistered = true;
        loadState();
    }

    @Override public int onStartCommand(Intent in, int flags, int id) {
        // Fields are reloaded from the prefs on every command. Any in-memory value that updateAll
        // did not save is replaced by the stored one.
        loadState();
        final String act = in == null ? null : in.getAction();
        // The service is made foreground before any action runs, even for stop. The check below
        // tears it down again when nothing is loaded.
        goForeground();

        if (A_PLAY_SURAH.equals(act)) {
            mode = "quran";
            // An extra that is missing falls back to the current value. For example, a PLAY_SURAH
            // intent carrying only a surah number keeps the last reciter.
            reciter = in.getIntExtra(EX_RECITER, reciter);
            surah = in.getIntExtra(EX_SURAH, surah);
            playQuran();
        } else if (A_PLAY_ZIKR.equals(act)) {
            mode = "zikr";
            zikrUrl = in.getStringExtra(EX_URL);
            zikrTitle = in.getStringExtra(EX_TITLE);
            if (zikrUrl == null) zikrUrl = "";
            if (zikrTitle == null) zikrTitle = "";
            playUrl(zikrUrl);
        } else if (A_PLAY_RADIO.equals(act)) {
            mode = "radio";
            zikrUrl = in.getStringExtra(EX_URL);
            zikrTitle = in.getStringExtra(EX_TITLE);
            // The fallback URL is tried once by the error listener if the main stream fails.
            radioFallback = in.getStringExtra(EX_FALLBACK);
            if (zikrUrl == null) zikrUrl = "";
            if (zikrTitle == null) zikrTitle = "";
            if (radioFallback == null) radioFallback = "";
            playUrl(zikrUrl);
        } else if (A_TOGGLE.equals(act)) {
            toggle();
        } else if (A_NEXT.equals(act)) {
            next();
        } else if (A_PREV.equals(act)) {
            prev();
        } else if (A_SHUFFLE.equals(act)) {
            // The flipped flag is saved by updateAll, so the reload at the next command keeps it.
            shuffle = !shuffle; updateAll();
        } else if (A_REPEAT.equals(act)) {
            repeat = !repeat; updateAll();
        } else if (A_STOP.equals(act)) {
            stopPlayback();
        } else {
            updateAll();
        }

        // never stay as an empty foreground service
        if (mp == null && !playing) {
            try { stopForeground(true); } catch (Throwable ignored) {}
            foreground = false;
            QuranWidget.refresh(this);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void toggle() {
        // A player that exists but is still preparing falls through to the else branch, which
        // restarts the current source.
        if (mp != null && prepared) {
            if (playing) pausePlayback(); else resumePlayback();
        } else {
            // nothing loaded yet (fresh process) -> start current mode
            if ("zikr".equals(mode) && zikrUrl.length() > 0) playUrl(zikrUrl);
            else if ("radio".equals(mode) && zikrUrl.length() > 0) playUrl(zikrUrl);
            else { mode = "quran"; playQuran(); }
        }
    }

    private void playQuran() {
        try {
            if (Data.reciters.length() == 0) { toast(getString(R.string.err_audio)); return; }
            if (reciter < 0 || reciter >= Data.reciters.length()) reciter = 0;
            // Surahs are zero-based from 0 to 113. An out-of-range reciter or surah resets to the
            // first one instead of failing.
            if (surah < 0 || surah > 113) surah = 0;
            JSONObject r = Data.reciters.getJSONObject(reciter);
            // Surah index 0 becomes "001.mp3" and index 113 becomes "114.mp3". No separator is
            // inserted, so the server value must already end with one.
            String url = r.optString("server", "") + String.format(Locale.US, "%03d", surah + 1) + ".mp3";
            playUrl(url);
        } catch (Exception e) {
            toast(getString(R.string.err_audio));
        }
    }

    private void playUrl(String url) {
        // Releasing first keeps at most one player alive. It also clears prepared and playing
        // before the URL is checked.
        releasePlayer();
        if (url == null || url.length() == 0) { toast(getString(R.string.err_audio)); return; }
        try {
            MediaPlayer p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // The parameter mp shadows the field, but it is the same player that was just
                    // prepared. Audio focus is requested before playback starts.
                    prepared = true; playing = true; requestFocus();
                    try { mp.start(); } catch (Exception ignored) {}
                    updateAll();
                }
            });
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { onTrackEnd(); }
            });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    playing = false; prepared = false;
                    // The fallback is cleared before the retry. If the fallback stream also fails,
                    // the error handler takes the toast path instead of looping. A fallback equal
                    // to the current URL is not retried.
                    if ("radio".equals(mode) && radioFallback.length() > 0 && !radioFallback.equals(zikrUrl)) {
                        String fb = radioFallback; radioFallback = "";
                        zikrUrl = fb; playUrl(fb); return true;
                    }
                    toast(getString(R.string.err_audio));
                    updateAll(); return true;
                }
            });
            p.setDataSource(url);
            // The field is assigned only after setDataSource succeeds. If setDataSource throws,
            // the field stays null, as releasePlayer left it.
            mp = p; prepared = false; playing = false;
            p.prepareAsync();
            // This broadcasts the preparing state with playing false, so no tick is scheduled
            // until onPrepared runs.
            updateAll();
        } catch (Throwable t) {
            toast(getString(R.string.err_audio));
            updateAll();
        }
    }

    private void onTrackEnd() {
        // A radio stream that ends is simply reopened with the same URL.
        if ("radio".equals(mode)) { playUrl(zikrUrl); return; } // streams just reconnect
        if ("zikr".equals(mode)) { playing = false; updateAll(); return; }
        // quran mode
        if (repeat) { playQuran(); return; }
        next();
    }

    private void next() {
        // Pressing next during zikr or radio switches back to Quran mode and advances from the
        // last saved surah.
        if (!"quran".equals(mode)) mode = "quran";
        if (shuffle) {
            // The loop redraws until the pick differs from the current surah. For example, with
            // surah 5 it keeps drawing from 0–113 until the result is not 5.
            int n = surah;
            while (n == surah) n = rnd.nextInt(114);
            surah = n;
        } else {
            // Steps forward with wrap-around, so 113 goes back to 0.
            surah = (surah + 1) % 114;
        }
        playQuran();
    }

    private void prev() {
        // Leaving another mode replays the stored surah rather than stepping back one.
        if (!"quran".equals(mode)) { mode = "quran"; playQuran(); return; }
        // Adding 113 modulo 114 is the same as subtracting 1 with wrap-around, so 0 becomes 113
        // and 5 becomes 4.
        surah = (surah + 113) % 114;
        playQuran();
    }

    private void pausePlayback() {
        if (mp != null && prepared && playing) {
            try { mp.pause(); } catch (Exception ignored) {}
            playing = false; updateAll();
        }
    }

    private void resumePlayback() {
        if (mp != null && prepared && !playing) {
            try { requestFocus(); mp.start(); playing = true; } catch (Exception ignored) {}
            updateAll();
        } else if (mp == null) {
            toggle();
        }
    }

    private void stopPlayback() {
        playing = false; prepared = false;
        releasePlayer();
        h.removeCallbacks(tick);
        // Saving (0, 0) resets the stored position and duration and records playing as false, so
        // readers see the stopped state.
        saveState(0, 0);
        QuranWidget.refresh(this);
        stopForeground(true); foreground = false;
        stopSelf();
    }

    private void releasePlayer() {
        if (mp != null) {
            try { mp.reset(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        prepared = false; playing = false;
        // The tick is cancelled so that a stale runnable cannot call updateAll after the player is
        // gone.
        h.removeCallbacks(tick);
    }

    private void requestFocus() {
        if (am == null) return;
        try {
            // Only a permanent loss of focus pauses playback, through focusListener. Transient
            // losses are ignored.
            am.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Throwable ignored) {}
    }

    // ---------- persistence ----------
    private void loadState() {
        // playing, pos and dur are not restored here. position() and duration() read pos and dur
        // straight from the prefs when needed.
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        reciter = sp.getInt("reciter", 0);
        surah = sp.getInt("surah", 0);
        mode = sp.getString("mode", "quran");
        zikrTitle = sp.getString("zikrTitle", "");
        zikrUrl = sp.getString("zikrUrl", "");
        shuffle = sp.getBoolean("shuffle", false);
        repeat = sp.getBoolean("repeat", false);
    }

    /**
     * Without a prepared player, this returns the last saved position in milliseconds, defaulting
     * to 0.
     */
    private int position() {
        try { if (mp != null && prepared) return mp.getCurrentPosition(); } catch (Exception ignored) {}
        return getSharedPreferences(PREFS, MODE_PRIVATE).getInt("pos", 0);
    }

    private int duration() {
        // A live stream reports a duration of 0, so displays treat it as having no fixed length.
        if ("radio".equals(mode)) return 0;
        try { if (mp != null && prepared) return mp.getDuration(); } catch (Exception ignored) {}
        return getSharedPreferences(PREFS, MODE_PRIVATE).getInt("dur", 0);
    }

    private void saveState(int pos, int dur) {
        SharedPreferences.Editor e = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        e.putInt("reciter", reciter);
        e.putInt("surah", surah);
        e.putString("mode", mode);
        e.putString("zikrTitle", zikrTitle);
        e.putString("zikrUrl", zikrUrl);
        e.putBoolean("shuffle", shuffle);
        e.putBoolean("repeat", repeat);
        e.putBoolean("playing", playing);
        e.putInt("pos", pos);
        e.putInt("dur", dur);
        // apply writes asynchronously, so frequent tick saves do not block the main thread.
        e.apply();
    }

    private String title() {
        if ("radio".equals(mode)) return zikrTitle.length() > 0 ? zikrTitle : getString(R.string.app_name);
        if ("zikr".equals(mode)) return zikrTitle.length() > 0 ? zikrTitle : getString(R.string.app_name);
        // In Quran mode, the Arabic word for surah is placed before the surah name. If the data is
        // not loaded, only the prefix remains.
        return "سورة " + Data.surahName(surah);
    }

    private String sub() {
        if ("radio".equals(mode)) return getString(R.string.live);
        if ("zikr".equals(mode)) return getString(R.string.app_name);
        return Data.reciterName(reciter);
    }

    private void updateAll() {
        // pos and dur are read once for the prefs. The session block below calls position() and
        // duration() again.
        final int pos = position(), dur = duration();
        saveState(pos, dur);
        QuranWidget.refresh(this);
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()));

        // The notification is re-posted only while foreground. Once the service has left
        // foreground, no new notification is posted.
        if (foreground) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIF_ID, buildNotification());
            } catch (Throwable ignored) {}
        }

        if (session != null) {
            try {
                // These are the transport actions that lock-screen and headset controls may send
                // to the session callback.
                long actions = PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY
                        | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                PlaybackState.Builder ps = new PlaybackState.Builder()
                        .setActions(actions)
                        .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                                position(), 1f);
                session.setPlaybackState(ps.build());
                session.setMetadata(new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, title())
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, sub())
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, duration())
                        .build());
            } catch (Throwable ignored) {}
        }

        h.removeCallbacks(tick);
        // Existing callbacks are removed first, so repeated calls never stack several ticks. A new
        // tick is posted only while playing.
        if (playing) h.postDelayed(tick, 2000);
    }

    // ---------- notification ----------
    private void createChannel() {
        // Notification channels exist only from API 26 onward. Earlier versions skip channel
        // creation.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.notif_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private PendingIntent servicePI(String action, int code) {
        Intent i = new Intent(this, PlayerService.class).setAction(action);
        // Each control has its own request code and action. The resulting intents reach
        // onStartCommand as A_PREV, A_TOGGLE or A_NEXT.
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (android.os.Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(this, CHANNEL);
        else b = new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_quran)
                .setContentTitle(title()).setContentText(sub())
                .setContentIntent(pi)
                .setOngoing(playing).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_prev, "السابق", servicePI(A_PREV, 2))
                .addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
                        playing ? "إيقاف" : "تشغيل", servicePI(A_TOGGLE, 3))
                .addAction(R.drawable.ic_next, "التالي", servicePI(A_NEXT, 4));

        // Indices 0, 1 and 2 refer to the previous, toggle and next actions, in the order they
        // were added above.
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        if (session != null) { try { style.setMediaSession(session.getSessionToken()); } catch (Throwable ignored) {} }
        b.setStyle(style);
        return b.build();
    }

    private void goForeground() {
        if (foreground) return;
        // If the first startForeground call throws, it is tried one more time. If both attempts
        // fail, foreground stays false and notify calls are skipped.
        try {
            startForeground(NOTIF_ID, buildNotification());
            foreground = true;
        } catch (Throwable t) {
            // one retry
            try { startForeground(NOTIF_ID, buildNotification()); foreground = true; } catch (Throwable ignored) {}
        }
    }

    private void toast(String s) {
        try { Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task stops the service only when nothing is playing. Active playback
        // continues.
        if (!playing) stopPlayback();
        super.onTaskRemoved(rootIntent);
    }

    @Override public void onDestroy() {
        h.removeCallbacks(tick);
        // Unregistering and releasing are each guarded and nulled or flagged, so a second teardown
        // is harmless.
        if (noisyRegistered) { try { unregisterReceiver(noisy); } catch (Throwable ignored) {} noisyRegistered = false; }
        if (session != null) { try { session.setActive(false); session.release(); } catch (Throwable ignored) {} session = null; }
        releasePlayer();
        if (am != null) { try { am.abandonAudioFocus(focusListener); } catch (Throwable ignored) {} }
        super.onDestroy();
    }

    /**
     * Binding returns null, so the service is used only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
