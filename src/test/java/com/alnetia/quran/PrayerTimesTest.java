/*
 * Checks PrayerTimes against a TimingsServer on loopback: MainActivity's prayer card and place
 * chips, what a refresh stores and drops in the PrayerTimes.PREFS cache, and what happens when the
 * service is unreachable or fails midway. It also checks how the next prayer and the time left are
 * worked out. The server address reaches the code through the prayer.api system property, and
 * results are posted to the main looper, so tests poll while running it. Day entries are keyed
 * d_<place>_<day>, and the clock tests move the default time zone to set the minute of day.
 */
package com.alnetia.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {

    private static String standIn;
    private final TimeZone zone = TimeZone.getDefault();
    private final Context c = RuntimeEnvironment.getApplication();
    private final SharedPreferences p = c.getSharedPreferences(PrayerTimes.PREFS, Context.MODE_PRIVATE);

    @BeforeClass public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, and the server is started once for the whole
        // class.
        standIn = "http://localhost:" + prayertimes.TimingsServer.start(0).getAddress().getPort();
        System.setProperty("prayer.api", standIn);
    }

    /**
     * Tests point prayer.api elsewhere and change the default zone, so both are put back after
     * each test.
     */
    @After public void restore() {
        System.setProperty("prayer.api", standIn);
        TimeZone.setDefault(zone);
    }

    /**
     * Polls up to 400 times at 25 ms, about ten seconds, running the main looper each round so
     * posted results reach the views. It fails if the condition is still false at the end.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Runs one refresh pass and waits until its done callback has run.
     */
    private void refresh() throws Exception {
        CountDownLatch l = new CountDownLatch(1);
        PrayerTimes.refreshAsync(c, l::countDown);
        idleUntil(() -> l.getCount() == 0);
    }

    /**
     * Reads the time text, the second child, of each cell in the prayer row.
     */
    private static String[] cells(MainActivity a) {
        LinearLayout row = a.findViewById(R.id.prayer_row);
        String[] s = new String[row.getChildCount()];
        for (int i = 0; i < s.length; i++)
            s[i] = ((TextView) ((LinearLayout) row.getChildAt(i)).getChildAt(1)).getText().toString();
        return s;
    }

    /**
     * The five times of a cached day as the card should show them, each passed through
     * Util.clock12.
     */
    private static String[] shown(JSONObject day) {
        String[] s = new String[PrayerTimes.KEYS.length];
        for (int i = 0; i < s.length; i++) s[i] = Util.clock12(day.optString(PrayerTimes.KEYS[i]));
        return s;
    }

    @Test public void cardShowsThePlacesTimesAndNextPrayerAndChipsSwitchThePlace() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView next = a.findViewById(R.id.next_prayer);
        // Waits for the card to leave its loading text and show the time left.
        idleUntil(() -> next.getText().toString().startsWith("باقي "));
        JSONObject esna = PrayerTimes.cached(a, "esna");
        String last = "";
        for (String k : PrayerTimes.KEYS) { // five "HH:mm" times, in the order of the day
            String t = esna.getString(k);
            assertTrue(t, t.matches("\\d\\d:\\d\\d") && t.compareTo(last) > 0);
            last = t;
        }
        assertArrayEquals(shown(esna), cells(a));
        Object[] n = PrayerTimes.next(a, "esna");
        // The card line joins the time left, the next prayer's name and the place name.
        assertEquals("باقي " + PrayerTimes.remaining(n) + " على " + PrayerTimes.nextName(a, n) + " · إسنا", next.getText().toString());

        ((LinearLayout) a.findViewById(R.id.loc_chips)).getChildAt(1).performClick();
        // Chip 1 stores luxor as the chosen place and refills the row and the card from luxor's
        // cached day.
        assertEquals("luxor", p.getString("loc", null));
        assertArrayEquals(shown(PrayerTimes.cached(a, "luxor")), cells(a));
        assertTrue(next.getText().toString().endsWith(" · الأقصر"));
    }

    @Test public void unreachableServiceLeavesTheLoadingTextAndCachesNothing() throws Exception {
        int closed;
        // Opening and closing a server socket on port 0 yields a port with nothing listening, so
        // every fetch fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty("prayer.api", "http://localhost:" + closed);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        refresh();
        // The card keeps its loading text, each cell shows --:--, and no day key is written.
        assertEquals("المواقيت بتتحمل… محتاجة نت أول مرة", ((TextView) a.findViewById(R.id.next_prayer)).getText().toString());
        assertArrayEquals(new String[]{"--:--", "--:--", "--:--", "--:--", "--:--"}, cells(a));
        assertTrue(p.getAll().keySet().stream().noneMatch(k -> k.startsWith("d_")));
    }

    @Test public void refreshSkipsPlacesCachedTodayFetchesTheRestAndDropsOlderDays() throws Exception {
        String today = PrayerTimes.today(), mine = "{\"Fajr\":\"01:00\"}";
        // A hand-made esna entry for today and a luxor entry for an older day.
        p.edit().putString("d_esna_" + today, mine).putString("d_luxor_20000101", "{\"Fajr\":\"02:00\"}").commit();
        assertNull(PrayerTimes.cached(c, "luxor")); // another day's entry is never read
        refresh();
        // The esna entry is unchanged, so a place already cached today is not fetched again.
        assertEquals(mine, p.getString("d_esna_" + today, null));
        Set<String> want = new HashSet<>();
        // Afterwards the cache holds exactly one key per place for today. The old luxor key is
        // gone, and loc, the chosen place, is left out of the comparison.
        for (int i = 0; i < Data.locations.length(); i++) want.add("d_" + Data.locations.getJSONObject(i).getString("id") + "_" + today);
        Set<String> keys = new HashSet<>(p.getAll().keySet());
        keys.remove("loc");
        assertEquals(want, keys);
        assertEquals(5, PrayerTimes.cached(c, "luxor").length());
    }

    @Test public void anErrorEndsThePassKeepingWhatWasStoredAndStillPostsDone() throws Exception {
        // Loads first so that all holds the real list to put back in finally.
        Data.load(c);
        JSONArray all = Data.locations;
        try {
            // The middle place has latitude 95, past the ±90 limit. The pass stores esna, ends at
            // that place and never reaches luxor, yet done is still called, or refresh would time
            // out.
            Data.locations = new JSONArray("[{\"id\":\"esna\",\"lat\":25.29,\"lon\":32.55},"
                    + "{\"id\":\"bad\",\"lat\":95,\"lon\":0},{\"id\":\"luxor\",\"lat\":25.69,\"lon\":32.64}]");
            refresh();
        } finally {
            Data.locations = all;
        }
        assertEquals(5, PrayerTimes.cached(c, "esna").length());
        assertNull(PrayerTimes.cached(c, "bad"));
        assertNull(PrayerTimes.cached(c, "luxor"));
    }

    /** Sets the default zone so that the clock reads the given minute of the day, and stores today's times. */
    private void at(int minute, String fajr) {
        // Offset that makes the zone's clock read the given minute plus half a second. For minute
        // 720 with the UTC day at minute 600, the offset is +2 h.
        long ms = minute * 60000L + 500 - System.currentTimeMillis() % 86400000L;
        // Kept within ±12 h by shifting a whole day. With UTC at 23:00 and minute 60, −22 h
        // becomes +2 h, which reads 01:00 of the next UTC day.
        if (ms > 43200000L) ms -= 86400000L;
        if (ms < -43200000L) ms += 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) ms, "test"));
        // Written after the zone is set, so today() names the day as the new zone sees it.
        p.edit().putString("d_esna_" + PrayerTimes.today(), "{\"Fajr\":\"" + fajr
                + "\",\"Dhuhr\":\"12:00\",\"Asr\":\"15:20:59\",\"Maghrib\":\"17:45\",\"Isha\":\"19:05\"}").commit();
    }

    @Test public void nextIsTheFirstStrictlyLaterPrayerAndWrapsToFajrAfterIsha() {
        // At 12:00 Dhuhr is not strictly later, so next gives index 2, Asr, at 15:20 − 12:00 = 200
        // minutes, keeping the raw 15:20:59 string. The 200 minutes read as 3 h 20 min.
        at(12 * 60, "04:30"); // Dhuhr at 12:00 has begun; the seconds of Asr are ignored
        Object[] n = PrayerTimes.next(c, "esna");
        assertArrayEquals(new Object[]{2, 200, "15:20:59"}, n);
        assertEquals("٣ س ٢٠ د", PrayerTimes.remaining(n));
        assertEquals("العصر", PrayerTimes.nextName(c, n));
        // At 04:00 Fajr is 30 minutes away.
        at(4 * 60, "04:30");
        assertEquals("٣٠ د", PrayerTimes.remaining(PrayerTimes.next(c, "esna")));
        // At 22:00 the time left is 120 minutes to midnight plus 270 to 04:30, which makes 390,
        // with index −1 for tomorrow's Fajr. At 23:59 it is 1 + 270 = 271, and at 00:10 today's
        // Fajr, index 0, is 270 − 10 = 260 away.
        at(22 * 60, "04:30"); // after Isha: tomorrow's Fajr, reckoned with today's time
        n = PrayerTimes.next(c, "esna");
        assertArrayEquals(new Object[]{-1, 390, "04:30"}, n);
        assertEquals("الفجر", PrayerTimes.nextName(c, n));
        at(23 * 60 + 59, "04:30");
        assertArrayEquals(new Object[]{-1, 271, "04:30"}, PrayerTimes.next(c, "esna"));
        at(10, "04:30"); // just past midnight
        assertArrayEquals(new Object[]{0, 260, "04:30"}, PrayerTimes.next(c, "esna"));
        at(22 * 60, "x"); // no later prayer and an unreadable Fajr: no next prayer
        assertNull(PrayerTimes.next(c, "esna"));
        // remaining turns a missing next prayer into an empty string.
        assertEquals("", PrayerTimes.remaining(null));
    }
}
