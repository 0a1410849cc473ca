/*
 * Renders one RemoteViews for the home-screen widget from the player state in the "quran_state"
 * preferences and from PrayerTimes' cached times, then pushes it to every placed instance. Every
 * broadcast this provider receives leads to a full rebuild through refresh and build. Buttons send
 * action intents to PlayerService or open MainActivity, and the prayer countdown ticks on the host
 * through a Chronometer between rebuilds.
 */
package com.alnetia.quran;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/** Home-screen widget: player state, prayer countdown (locally ticking),
 *  play/prev/next + shuffle/repeat toggles.
 *  Each button has its own request code so its PendingIntent does not collide with another. */
public class QuranWidget extends AppWidgetProvider {

    /**
     * Each instance gets its own freshly built views, and then a prayer fetch starts whose callback
     * rebuilds the widget, so fetched times show as soon as they arrive.
     */
    @Override
    public void onUpdate(final Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) m.updateAppWidget(id, build(c));
        PrayerTimes.refreshAsync(c, new Runnable() { public void run() { refresh(c); } });
    }

    @Override
    public void onEnabled(Context c) { refresh(c); }

    @Override
    public void onReceive(Context c, Intent intent) {
        // super dispatches the standard widget callbacks first; refresh then runs for every
        // broadcast, whatever its action.
        super.onReceive(c, intent);
        refresh(c);
    }
    public static void refresh(Context context) {
        // Returns quietly when no instance is placed. A single RemoteViews is shared by all
        // instances, and any Throwable is swallowed.
        try {
            AppWidgetManager m = AppWidgetManager.getInstance(context);
            if (m == null) return;
            int[] ids = m.getAppWidgetIds(new ComponentName(context, QuranWidget.class));
            if (ids == null || ids.length == 0) return;
            RemoteViews v = build(context);
            for (int id : ids) m.updateAppWidget(id, v);
        } catch (Throwable ignored) {}
    }

    public static RemoteViews build(Context c) {
        Data.load(c);
        SharedPreferences sp = c.getSharedPreferences("quran_state", Context.MODE_PRIVATE);
        int idx = sp.getInt("surah", 0), ri = sp.getInt("reciter", 0);
        String mode = sp.getString("mode", "quran"), zt = sp.getString("zikrTitle", "");
        boolean playing = sp.getBoolean("playing", false);
        boolean shuf = sp.getBoolean("shuffle", false), rep = sp.getBoolean("repeat", false);
        int pos = sp.getInt("pos", 0), dur = sp.getInt("dur", 0);

        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_quran);

        String titleTxt, sub;
        // Radio and zikr fall back to the app name when no title is stored. Radio also hides the
        // progress bar and shows the live label instead of a time; the other modes show it again.
        v.setViewVisibility(R.id.w_progress, "radio".equals(mode) ? View.GONE : View.VISIBLE);
        if ("radio".equals(mode)) {
            titleTxt = (zt != null && zt.length() > 0) ? zt : c.getString(R.string.app_name);
            sub = c.getString(R.string.live);
        } else if ("zikr".equals(mode)) {
            titleTxt = (zt != null && zt.length() > 0) ? zt : c.getString(R.string.app_name);
            sub = "أذكار وأدعية";
        } else {
            String nm = Data.surahName(idx);
            titleTxt = nm.length() > 0 ? "سورة " + nm : c.getString(R.string.app_name);
            sub = Data.reciterName(ri);
        }
        v.setTextViewText(R.id.w_surah, titleTxt);
        v.setTextViewText(R.id.w_reciter, sub);
        v.setTextViewText(R.id.w_time, "radio".equals(mode) ? c.getString(R.string.live)
                : Util.time(pos / 1000) + " / " + Util.time(dur / 1000));
        // Progress is scaled to 0..1000 with a long product to avoid int overflow: pos 90000 and
        // dur 360000 give 250. A zero duration gives 0.
        v.setProgressBar(R.id.w_progress, 1000, dur > 0 ? (int) (pos * 1000L / dur) : 0, false);

        v.setImageViewResource(R.id.w_play, playing ? R.drawable.ic_pause : R.drawable.ic_play);
        v.setImageViewResource(R.id.w_shuffle, shuf ? R.drawable.ic_shuffle_green : R.drawable.ic_shuffle_grey);
        v.setImageViewResource(R.id.w_repeat, rep ? R.drawable.ic_repeat_green : R.drawable.ic_repeat_grey);

        // prayer countdown — chronometer ticks locally (no widget-host refreshes)
        String loc = PrayerTimes.locId(c);
        // Without cached times for today, only the city is shown and the countdown is hidden.
        Object[] nx = PrayerTimes.next(c, loc);
        String city = PrayerTimes.locName(c, loc);
        if (nx != null) {
            v.setTextViewText(R.id.w_prayer, PrayerTimes.nextName(c, nx) + " "
                    + Util.clock12(String.valueOf(nx[2])) + " · " + city);
            v.setViewVisibility(R.id.w_countdown, View.VISIBLE);
            // The chronometer base lies that many minutes ahead of elapsedRealtime; for example,
            // 390 minutes is 23,400,000 ms. Count-down mode exists only from API 24.
            v.setChronometer(R.id.w_countdown,
                    SystemClock.elapsedRealtime() + ((Integer) nx[1]).intValue() * 60000L, null, true);
            if (Build.VERSION.SDK_INT >= 24)
                v.setChronometerCountDown(R.id.w_countdown, true);
        } else {
            v.setTextViewText(R.id.w_prayer, city);
            v.setViewVisibility(R.id.w_countdown, View.GONE);
        }

        // each control gets a distinct request code
        v.setOnClickPendingIntent(R.id.w_play, servicePI(c, "com.alnetia.quran.TOGGLE", 11));
        v.setOnClickPendingIntent(R.id.w_prev, servicePI(c, "com.alnetia.quran.PREV", 12));
        v.setOnClickPendingIntent(R.id.w_next, servicePI(c, "com.alnetia.quran.NEXT", 13));
        v.setOnClickPendingIntent(R.id.w_shuffle, servicePI(c, "com.alnetia.quran.SHUFFLE", 14));
        v.setOnClickPendingIntent(R.id.w_repeat, servicePI(c, "com.alnetia.quran.REPEAT", 15));
        // The two activity intents are identical, so only their request codes 16 and 17 keep them
        // from resolving to one PendingIntent.
        v.setOnClickPendingIntent(R.id.w_arch, activityPI(c, 16));
        v.setOnClickPendingIntent(R.id.w_surah, activityPI(c, 17));
	        return v;
	    }

    private static PendingIntent servicePI(Context c, String action, int requestCode) {
        Intent i = new Intent(c, PlayerService.class).setAction(action);
        // From API 26 the service is started as a foreground service, as background service starts
        // are restricted there.
        return Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(c, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(c, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent activityPI(Context c, int requestCode) {
        Intent i = new Intent(c, MainActivity.class);
        // NEW_TASK is required to start an activity from a widget click; CLEAR_TOP closes
        // activities above an existing MainActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
