/*
 * Checks PlayerService together with the screens, widget and notification that command it, under
 * Robolectric with MediaHost making every address a five-minute clip. Taps and widget or
 * notification buttons only queue start intents; deliver hands them to a service controller, so
 * most steps are a tap followed by deliver. What the service plays is read from the data source of
 * the last MediaPlayer created. What it keeps is read from the PlayerService.PREFS preferences,
 * which outlive a stopped and rebuilt service. Looper time is advanced by hand to reach positions
 * and track ends.
 */
package com.alnetia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = app.getSharedPreferences(PlayerService.PREFS, Context.MODE_PRIVATE);
    private MainActivity a;
    private ServiceController<PlayerService> sc;
    private int startId;

    /**
     * Runs before each test so the media provider and create listener are in place before any
     * player exists.
     */
    @Before public void open() {
        MediaHost.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Hands each intent started since the last call to PlayerService, as the system would, and lets the looper run. */
    private void deliver() {
        // Drains the queue of started services one intent at a time. A service that stopped itself
        // is destroyed and replaced by a fresh one before the next intent, and startId grows by
        // one per command across all instances.
        for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; ) {
            if (sc != null && shadowOf(sc.get()).isStoppedBySelf()) { sc.destroy(); sc = null; }
            if (sc == null) sc = Robolectric.buildService(PlayerService.class).create();
            sc.withIntent(in).startCommand(0, ++startId);
        }
        // The idle comes after all intents are handed over, so posted screen and widget updates
        // see the final state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent command(String action) {
        return new Intent(app, PlayerService.class).setAction("com.alnetia.quran." + action);
    }

    private void send(Intent in) { app.startService(in); deliver(); }

    private void send(String action) { send(command(action)); }

    private void tapSurah(int i) {
        ListView l = a.findViewById(R.id.list_surah);
        l.getAdapter().getView(i, null, l).performClick();
    }

    private void playSurah(int i) { tapSurah(i); deliver(); }

    /**
     * Advancing LENGTH plus one second, 301000 ms of looper time, carries a clip started at
     * position zero past its end, so the completion handling runs.
     */
    private void finishTrack() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MediaHost.LENGTH + 1000)); }

    private static DataSource source() { return shadowOf(MediaHost.last).getDataSource(); }

    private static DataSource surahOf(int reciter, int surah) throws Exception {
        // The reciter's server address plus the surah number counted from 1 and padded to three
        // digits; surah index 2 gives 003.mp3.
        return DataSource.toDataSource(Data.reciters.getJSONObject(reciter).getString("server") + String.format("%03d.mp3", surah + 1));
    }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test public void surahRowPlaysInTheForegroundAndTheHeroAndWidgetFollow() throws Exception {
        int w = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuranWidget.class, R.layout.widget_quran);
        tapSurah(2);
        // peek leaves the intent queued, so deliver still hands it to the service afterwards.
        Intent in = shadowOf(app).peekNextStartedService();
        assertEquals("com.alnetia.quran.PLAY_SURAH", in.getAction());
        assertEquals(2, in.getIntExtra("surah", -1));
        assertEquals(0, in.getIntExtra("reciter", -1));
        deliver();
        assertEquals(surahOf(0, 2), source());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MediaHost.last).getState());
        // The service runs in the foreground under notification id 41, posted on the
        // quran_playback channel with the surah name as its title.
        assertEquals(41, shadowOf(sc.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
        assertEquals("quran_playback", n.getChannelId());
        assertEquals("سورة آل عمران", n.extras.getString(Notification.EXTRA_TITLE));

        // Ninety seconds of looper time move the player to 90000 ms of 300000. This reads as 1:30
        // of 5:00 in Arabic-Indic digits, and as progress 300, matching 90000 × 1000 / 300000. The
        // widget shows the same pair on one line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("سورة آل عمران", text(R.id.hero_surah));
        assertEquals(Data.reciterName(0), text(R.id.hero_reciter));
        assertEquals("١:٣٠", text(R.id.hero_pos));
        assertEquals("٥:٠٠", text(R.id.hero_dur));
        assertEquals(300, ((android.widget.ProgressBar) a.findViewById(R.id.hero_progress)).getProgress());
        View wv = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w);
        assertEquals("سورة آل عمران", ((TextView) wv.findViewById(R.id.w_surah)).getText().toString());
        assertEquals("١:٣٠ / ٥:٠٠", ((TextView) wv.findViewById(R.id.w_time)).getText().toString());
    }

    @Test public void screenWidgetNotificationAndSessionControlsActOnThePlayerAndAreKept() throws Exception {
        int w = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuranWidget.class, R.layout.widget_quran);
        View wv = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(w);
        playSurah(5);
        // btn_play pauses the playing surah and the stored playing flag turns false; the widget's
        // play button then starts it again.
        a.findViewById(R.id.btn_play).performClick(); deliver();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MediaHost.last).getState());
        assertEquals(false, state.getBoolean("playing", true));
        wv.findViewById(R.id.w_play).performClick(); deliver();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MediaHost.last).getState());
        // Widget next moves from surah 5 to 6, the notification's first action goes back to 5, and
        // the screen's next button goes to 6 again.
        wv.findViewById(R.id.w_next).performClick(); deliver();
        assertEquals(surahOf(0, 6), source());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(41);
        n.actions[0].actionIntent.send(); deliver(); // previous
        assertEquals(surahOf(0, 5), source());
        a.findViewById(R.id.btn_next).performClick(); deliver();
        assertEquals(6, state.getInt("surah", -1));

        // The callback the service registered on its MediaSession is reached through two mCallback
        // fields, the handler MediaSession keeps and the callback inside it, so the lock-screen
        // path is driven directly. Skip to previous moves from 6 to 5, and pause and play then act
        // on that new player.
        MediaSession s = ReflectionHelpers.getField(sc.get(), "session");
        MediaSession.Callback lockScreen = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "mCallback"), "mCallback");
        lockScreen.onSkipToPrevious();
        shadowOf(Looper.getMainLooper()).idle();
        lockScreen.onPause();
        assertEquals(surahOf(0, 5), source());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MediaHost.last).getState());
        lockScreen.onPlay();
        assertEquals(true, state.getBoolean("playing", false));

        // Shuffle from the screen and repeat from the widget both land in the same preferences,
        // and the screen's shuffle icon switches to the green drawable.
        a.findViewById(R.id.btn_shuffle).performClick(); deliver();
        wv.findViewById(R.id.w_repeat).performClick(); deliver();
        assertTrue(state.getBoolean("shuffle", false) && state.getBoolean("repeat", false));
        assertEquals(R.drawable.ic_shuffle_green, shadowOf(((android.widget.ImageView) a.findViewById(R.id.btn_shuffle)).getDrawable()).getCreatedFromResId());

        // The audio-becoming-noisy broadcast pauses playback on its own, with no service command
        // queued.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MediaHost.last).getState());
        // The player is kept before STOP because STOP releases it to END. The service then stops
        // itself, the saved position returns to 0 and the repeat choice is kept.
        MediaPlayer played = MediaHost.last;
        send("STOP");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertEquals(0, state.getInt("pos", -1));
        assertTrue(state.getBoolean("repeat", false));
    }

    @Test public void completionRepeatsOrShufflesOrMovesOnWrappingAtTheEnds() throws Exception {
        // 113 is the last of the 114 surahs, so its end wraps to surah 0, and PREV from surah 0
        // wraps back to 113.
        playSurah(113);
        finishTrack();
        assertEquals(surahOf(0, 0), source());
        send("PREV");
        assertEquals(surahOf(0, 113), source());
        // With repeat on, the end replays the same surah through a newly created MediaPlayer, as
        // the unequal players show.
        send("REPEAT");
        MediaPlayer first = MediaHost.last;
        finishTrack();
        assertEquals(surahOf(0, 113), source());
        assertNotEquals(first, MediaHost.last);
        // The second REPEAT turns repeat off, so with shuffle on each of the 20 track ends must
        // move to a different surah and play that surah's file.
        send("REPEAT");
        send("SHUFFLE");
        for (int i = 0; i < 20; i++) {
            int before = state.getInt("surah", -1);
            finishTrack();
            assertNotEquals(before, state.getInt("surah", -1));
            assertEquals(surahOf(0, state.getInt("surah", -1)), source());
        }
    }

    @Test public void zikrEndsAtItsEndRadioReconnectsAndNextOrPrevReturnToTheSurah() throws Exception {
        playSurah(9);
        // A zikr clip stops at its end: the playing flag turns false and the mode stays zikr.
        send(command("PLAY_ZIKR").putExtra("url", "http://z/1.mp3"));
        finishTrack();
        assertEquals(false, state.getBoolean("playing", true));
        assertEquals("zikr", state.getString("mode", ""));
        // NEXT leaves the zikr for surah 10, the one after the saved 9.
        send("NEXT");
        assertEquals(surahOf(0, 10), source());
        // A radio stream that reaches its end is started again at the same address and keeps
        // playing.
        send(command("PLAY_RADIO").putExtra("url", "http://r/live"));
        finishTrack();
        assertEquals(DataSource.toDataSource("http://r/live"), source());
        assertEquals(true, state.getBoolean("playing", false));
        // PREV from the radio lands on surah 10, the saved surah itself, not 9.
        send("PREV");
        assertEquals(surahOf(0, 10), source());
    }

    @Test public void stateIsKeptAndANewServiceTogglesTheSavedSurahBackOn() throws Exception {
        ((LinearLayout) a.findViewById(R.id.chips)).getChildAt(2).performClick();
        // Reciter chip 2 was chosen before playing, so the saved pair is surah 9 by reciter 2.
        playSurah(9);
        send("SHUFFLE");
        // STOP makes the service stop itself. The next deliver builds a new service, and TOGGLE on
        // it plays the saved surah with the saved reciter, with shuffle still on.
        send("STOP");
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        send("TOGGLE");
        assertEquals(surahOf(2, 9), source());
        assertTrue(state.getBoolean("shuffle", false) && state.getBoolean("playing", false));
        // With shuffle kept, NEXT picks a surah other than 9.
        send("NEXT");
        assertNotEquals(9, state.getInt("surah", 9));
    }

    @Test public void reciterChipKeepsTheChoiceAndRestartsAPlayingSurah() throws Exception {
        LinearLayout chips = a.findViewById(R.id.chips);
        // With nothing playing, a chip only stores the reciter and starts no service.
        chips.getChildAt(1).performClick();
        assertEquals(1, state.getInt("reciter", -1));
        assertNull(shadowOf(app).peekNextStartedService());
        playSurah(4);
        assertEquals(surahOf(1, 4), source());
        // While a surah plays, a chip restarts the same surah 4 with the new reciter, and the hero
        // follows; 0xFFF5D98B is the text colour of the chosen chip.
        chips.getChildAt(3).performClick();
        deliver();
        assertEquals(surahOf(3, 4), source());
        assertEquals(Data.reciterName(3), text(R.id.hero_reciter));
        assertEquals(0xFFF5D98B, ((TextView) chips.getChildAt(3)).getCurrentTextColor());
    }

    @Test public void zikrPlayButtonPlaysItsClipTogglesAndShowsItsTitle() throws Exception {
        // ZikrActivity is opened on category 1. The play button of row 1 sends the category title
        // plus the row number counted from 1, here the Arabic-Indic 2.
        ZikrActivity z = Robolectric.buildActivity(ZikrActivity.class, new Intent().putExtra("cat", 1)).setup().get();
        ListView l = z.findViewById(R.id.z_list);
        l.getAdapter().getView(1, null, l).findViewById(R.id.z_play).performClick();
        Intent in = shadowOf(app).peekNextStartedService();
        assertEquals("com.alnetia.quran.PLAY_ZIKR", in.getAction());
        String title = ((TextView) z.findViewById(R.id.z_title)).getText() + " — ٢";
        assertEquals(title, in.getStringExtra("title"));
        deliver();
        assertEquals(DataSource.toDataSource(in.getStringExtra("url")), source());
        // The hero shows the clip's title, with a fixed label in place of a reciter.
        assertEquals(title, text(R.id.hero_surah));
        assertEquals("أذكار وأدعية", text(R.id.hero_reciter));
        // Tapping the same row's play button again pauses the clip instead of restarting it.
        l.getAdapter().getView(1, null, l).findViewById(R.id.z_play).performClick();
        deliver();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(MediaHost.last).getState());
    }

    @Test public void radioRowPlaysTheStreamUnderTheLiveLabel() throws Exception {
        ListView l = a.findViewById(R.id.list_radio);
        l.getAdapter().getView(0, null, l).performClick();
        Intent in = shadowOf(app).peekNextStartedService();
        assertEquals("com.alnetia.quran.PLAY_RADIO", in.getAction());
        // The row passes the station's fallback address along with its url, and the hero shows the
        // station name over the live label.
        assertEquals(Data.radios.getJSONObject(0).getString("fallback"), in.getStringExtra("fallback"));
        deliver();
        assertEquals(DataSource.toDataSource(Data.radios.getJSONObject(0).getString("url")), source());
        assertEquals(Data.radios.getJSONObject(0).getString("name"), text(R.id.hero_surah));
        assertEquals(a.getString(R.string.live), text(R.id.hero_reciter));
    }

    private void radio(String url, String fallback) {
        send(command("PLAY_RADIO").putExtra("url", url).putExtra("fallback", fallback));
    }

    /**
     * Registers this address alone as a five-minute clip that raises MEDIA_ERROR_UNKNOWN 1000 ms
     * after it starts, in place of the MediaHost default.
     */
    private static void failing(String url) {
        MediaInfo m = new MediaInfo(MediaHost.LENGTH, 0);
        m.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), m);
    }

    @Test public void aFailingStreamTriesTheFallbackOnceAndThenGivesUp() {
        failing("http://r/main"); failing("http://r/spare");
        radio("http://r/main", "http://r/spare");
        // By 1500 ms the main stream has failed at 1000 ms. The service has switched to the
        // fallback, stored it as zikrUrl and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(DataSource.toDataSource("http://r/spare"), source());
        assertEquals("http://r/spare", state.getString("zikrUrl", ""));
        assertEquals(true, state.getBoolean("playing", false));
        // One more second takes the fallback past its own error. No third address is tried,
        // playback stops and the err_audio toast shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DataSource.toDataSource("http://r/spare"), source());
        assertEquals(false, state.getBoolean("playing", true));
        assertEquals(a.getString(R.string.err_audio), ShadowToast.getTextOfLatestToast());

        // With the fallback equal to the stream, the error stops playback without creating another
        // player.
        radio("http://r/main", "http://r/main"); // a fallback equal to the stream is not retried
        MediaPlayer p = MediaHost.last;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(p, MediaHost.last);
        assertEquals(false, state.getBoolean("playing", true));
    }
}
