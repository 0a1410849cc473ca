/*
 * Fetches the five daily prayer times for the locations in Data.locations from the Aladhan timings
 * API, always with method 5 and the Africa/Cairo timezone, and caches them in the "prayer"
 * preferences per location and date. refreshAsync fills that cache on a background thread, and
 * cached reads back today's entry. next, nextName and remaining turn that entry into the upcoming
 * prayer and its countdown. Until today's entry exists, next returns null.
 */
package com.alnetia.quran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prayer times (Africa/Cairo timezone) with a fixed method (method=5)
 *  so widget + app show the SAME times. Cached per location per day. */
public final class PrayerTimes {

    private PrayerTimes() {}

    public static final String PREFS = "prayer";
    /**
     * KEYS is both the subset of timings stored and the chronological order next scans; AR holds
     * each display name at the same index.
     */
    public static final String[] KEYS = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
    public static final String[] AR = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    /* ── storage helpers ─────────────────────────────────────────── */
    public static String today() { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()); }

    /**
     * Defaults to "esna" when no location has been chosen.
     */
    public static String locId(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("loc", "esna");
    }
    public static void setLoc(Context c, String id) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("loc", id).apply();
    }
    public static String locName(Context c, String id) {
        try {
            JSONArray a = Data.locations;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (id.equals(o.optString("id"))) return o.optString("name", "");
            }
        } catch (Exception ignored) {}
        return "";
    }

    public static JSONObject cached(Context c, String id) {
        // Keys look like d_<id>_<yyyyMMdd>, so a key from another day is never read. An unparsable
        // stored value counts as missing.
        String s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("d_" + id + "_" + today(), null);
        if (s == null) return null;
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    /* ── fetch (all locations, for today) ────────────────────────── */
    public static void refreshAsync(final Context c, final Runnable done) {
        // Locations that already have today's entry are skipped, so repeat calls fetch only what
        // is missing. Any exception ends the whole pass but keeps what was already stored, and
        // done is still posted to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Data.load(c);
                    SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    Calendar cal = Calendar.getInstance();
                    String dmy = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(cal.getTime());
                    String today = today();
                    JSONArray locs = Data.locations;
                    for (int i = 0; i < locs.length(); i++) {
                        JSONObject L = locs.optJSONObject(i);
                        if (L == null) continue;
                        String id = L.optString("id");
                        if (p.getString("d_" + id + "_" + today, null) != null) continue;
                        String url = System.getProperty("prayer.api", "https://api.aladhan.com") + "/v1/timings/" + dmy
                                + "?latitude=" + L.optDouble("lat", 0.0)
                                + "&longitude=" + L.optDouble("lon", 0.0)
                                + "&method=5&timezonestring=Africa/Cairo";
                        String json = http(url);
                        JSONObject data = new JSONObject(json).getJSONObject("data");
                        JSONObject t = data.getJSONObject("timings");
                        JSONObject out = new JSONObject();
                        // Only the five KEYS are kept; a missing one is stored as an empty string,
                        // which minutesOf later turns into -1.
                        for (String k : KEYS) out.put(k, t.optString(k, ""));
                        SharedPreferences.Editor e = p.edit();
                        // drop older days
                        for (String k : p.getAll().keySet())
                            if (k.startsWith("d_") && !k.endsWith("_" + today)) e.remove(k);
                        // Every d_ key not dated today is removed in the same edit that writes the
                        // new entry.
                        e.putString("d_" + id + "_" + today, out.toString()).apply();
                    }
                } catch (Exception ignored) {}
                if (done != null) new Handler(Looper.getMainLooper()).post(done);
            }
        }).start();
    }

    /**
     * Returns the full body decoded as UTF-8, with 15-second connect and read timeouts.
     */
    private static String http(String u) throws Exception {
        HttpURLConnection hc = (HttpURLConnection) new URL(u).openConnection();
        hc.setConnectTimeout(15000);
        hc.setReadTimeout(15000);
        hc.setRequestProperty("User-Agent", "QuranApp/1.2");
        InputStream in = hc.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); }
        finally { in.close(); hc.disconnect(); }
        return new String(bo.toByteArray(), "UTF-8");
    }

    /* ── next prayer ─────────────────────────────────────────────── */
    /** Minutes from midnight for "HH:MM" (seconds ignored). */
    private static int minutesOf(String hhmm) {
        // Example: "04:35" gives 4*60+35 = 275. Unparsable input gives -1, which never exceeds
        // nowMinutes(), so next skips that prayer.
        try {
            String[] p = hhmm.split(":");
            return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
        } catch (Exception e) { return -1; }
    }
    public static int nowMinutes() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
    /** @return {index or -1(=Fajr tomorrow), minutesUntil, timeStr} ; null if no data */
    public static Object[] next(Context c, String id) {
        // Returns the first prayer strictly later than now. Otherwise it wraps to Fajr using
        // today's time: at 22:00 (1320) with Fajr 04:30 (270), the wait is (1440-1320)+270 = 390
        // minutes.
        JSONObject d = cached(c, id);
        if (d == null) return null;
        int now = nowMinutes();
        for (int i = 0; i < KEYS.length; i++) {
            int m = minutesOf(d.optString(KEYS[i], ""));
            if (m > now) return new Object[]{i, m - now, d.optString(KEYS[i], "")};
        }
        int fajr = minutesOf(d.optString("Fajr", ""));
        if (fajr < 0) return null;
        return new Object[]{-1, (24 * 60 - now) + fajr, d.optString("Fajr", "")};
    }
    public static String nextName(Context c, Object[] n) {
        if (n == null) return "";
        int i = (Integer) n[0];
        // Index -1, the wrap case from next, maps to the Fajr name.
        return i < 0 ? AR[0] : AR[i];
    }
    public static String remaining(Object[] n) {
        if (n == null) return "";
        int min = (Integer) n[1];
        // 390 minutes gives h=6, m=30; the hour part appears only when h is above zero.
        int h = min / 60, m = min % 60;
        return h > 0 ? Util.ar(h) + " س " + Util.ar(m) + " د" : Util.ar(m) + " د";
    }

}
