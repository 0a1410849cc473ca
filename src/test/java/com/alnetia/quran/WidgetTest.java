/*
 * Checks QuranWidget's view under Robolectric. It covers what the widget shows from saved player
 * state and cached prayer times, where each button sends, how it follows radio mode on update, and
 * how boot and PrayerJobService refresh the times and then the widget. Player state in
 * PlayerService.PREFS and prayer times in PrayerTimes.PREFS are written directly before the widget
 * is placed or updated. A TimingsServer on loopback answers fetches whenever prayer.api points at
 * it.
 */
package com.alnetia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static String standIn;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = app.getSharedPreferences(PlayerService.PREFS, Context.MODE_PRIVATE);
    private final SharedPreferences prayer = app.getSharedPreferences(PrayerTimes.PREFS, Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private View view;

    @BeforeClass public static void startStandIn() throws Exception {
        // Started once for the class on a free port. restore points prayer.api back at it after
        // each test because the boot test moves it.
        standIn = "http://localhost:" + prayertimes.TimingsServer.start(0).getAddress().getPort();
    }

    @After public void restore() { System.setProperty("prayer.api", standIn); }

    /** Places the widget and waits out the prayer fetch that its first update starts. */
    private int place() throws InterruptedException {
        // Notes the threads alive before placing, so each new non-daemon thread can be joined,
        // including the prayer fetch the first update starts. The idle then runs what those
        // threads posted, and only after that is the view read.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        int w = widgets.createWidget(QuranWidget.class, R.layout.widget_quran);
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && !t.isDaemon()) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        view = widgets.getViewFor(w);
        return w;
    }

    private String text(int id) { return ((TextView) view.findViewById(id)).getText().toString(); }

    @Test public void widgetShowsSavedStateAndTheNextPrayerAndItsButtonsReachThePlayerOrTheApp() throws Exception {
        // Surah 1, reciter 2 and 90000 ms of 360000 give the second surah, 1:30 / 6:00, and
        // progress 90000 × 1000 / 360000 = 250.
        state.edit().putInt("surah", 1).putInt("reciter", 2).putInt("pos", 90000).putInt("dur", 360000)
                .putBoolean("shuffle", true).putBoolean("playing", true).commit();
        prayer.edit().putString("d_esna_" + PrayerTimes.today(), "{\"Fajr\":\"04:30\",\"Dhuhr\":\"12:00\","
                + "\"Asr\":\"15:20\",\"Maghrib\":\"17:45\",\"Isha\":\"19:05\"}").commit();
        int w = place();
        assertEquals("سورة البقرة", text(R.id.w_surah));
        assertEquals(Data.reciterName(2), text(R.id.w_reciter));
        assertEquals("١:٣٠ / ٦:٠٠", text(R.id.w_time));
        assertEquals(250, ((ProgressBar) view.findViewById(R.id.w_progress)).getProgress());
        Object[] nx = PrayerTimes.next(app, "esna");
        // The prayer line is the next prayer's name, its 12-hour time and the city, and the
        // countdown is visible.
        assertEquals(PrayerTimes.nextName(app, nx) + " " + Util.clock12((String) nx[2]) + " · إسنا", text(R.id.w_prayer));
        assertEquals(View.VISIBLE, view.findViewById(R.id.w_countdown).getVisibility());

        int[] buttons = {R.id.w_play, R.id.w_prev, R.id.w_next, R.id.w_shuffle, R.id.w_repeat};
        String[] actions = {"TOGGLE", "PREV", "NEXT", "SHUFFLE", "REPEAT"};
        // Each player button starts PlayerService with its own action, paired by position in the
        // two arrays.
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            Intent in = shadowOf(app).getNextStartedService();
            assertEquals("com.alnetia.quran." + actions[i], in.getAction());
            assertEquals(PlayerService.class.getName(), in.getComponent().getClassName());
        }
        // The arch and the surah title open MainActivity instead.
        for (int id : new int[]{R.id.w_arch, R.id.w_surah}) {
            view.findViewById(id).performClick();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // In radio mode an update shows the stored zikrTitle and the live label instead of a time,
        // and hides the progress bar.
        state.edit().putString("mode", "radio").putString("zikrTitle", "إذاعة").commit();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{w}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("إذاعة", text(R.id.w_surah));
        assertEquals(app.getString(R.string.live), text(R.id.w_time));
        assertEquals(View.GONE, view.findViewById(R.id.w_progress).getVisibility());
    }

    @Test public void bootSchedulesOneJobAndRefreshesTheTimesThenTheWidgetAndSoDoesTheJob() throws Exception {
        // Port 1 on loopback serves as an address where the fetch fails, so the first update shows
        // only the city.
        System.setProperty("prayer.api", "http://localhost:1");
        place();
        assertEquals("إسنا", text(R.id.w_prayer)); // no times yet: only the city
        System.setProperty("prayer.api", standIn);
        // Two boot broadcasts still leave one pending job, id 7311, periodic and run by
        // PrayerJobService. Boot also fetches the times, after which the widget shows a full
        // prayer line.
        for (int i = 0; i < 2; i++) app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PrayerTimesTest.idleUntil(() -> text(R.id.w_prayer).endsWith(" · إسنا"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.w_countdown).getVisibility());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(7311, jobs.get(0).getId());
        assertEquals(PrayerJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        // With the cache emptied and luxor chosen, the job fetches again. onStartJob returns true
        // because the work goes on after it returns.
        prayer.edit().clear().commit();
        PrayerTimes.setLoc(app, "luxor");
        PrayerJobService job = Robolectric.buildService(PrayerJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        ShadowJobService sj = (ShadowJobService) shadowOf(job);
        // The job finishes without asking to be rescheduled, after luxor's five times are stored
        // and the widget names luxor.
        PrayerTimesTest.idleUntil(sj::getIsJobFinished);
        assertFalse(sj.getIsRescheduleNeeded());
        assertTrue(text(R.id.w_prayer).endsWith(" · الأقصر"));
        assertEquals(5, PrayerTimes.cached(app, "luxor").length());
    }
}
