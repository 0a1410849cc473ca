/*
 * Shared display helpers: lazily cached Amiri typefaces loaded from assets, conversion of ASCII
 * digits to Arabic-Indic ones, and 12-hour and elapsed-time formatting that pass their output
 * through that conversion.
 */
package com.alnetia.quran;

import android.content.Context;
import android.graphics.Typeface;

public final class Util {
    private Util() {}

    private static Typeface regular, bold;

    public static Typeface amiri(Context c) {
        // Loaded once into a static field. If the asset fails to load, SERIF is cached instead and
        // never retried.
        if (regular == null) {
            try { regular = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Regular.ttf"); }
            catch (Exception e) { regular = Typeface.SERIF; }
        }
        return regular;
    }

    public static Typeface amiriBold(Context c) {
        if (bold == null) {
            try { bold = Typeface.createFromAsset(c.getAssets(), "fonts/Amiri-Bold.ttf"); }
            catch (Exception e) { bold = Typeface.SERIF; }
        }
        return bold;
    }

    public static String ar(String s) {
        if (s == null) return "";
        char[] a = s.toCharArray();
        for (int i = 0; i < a.length; i++)
            if (a[i] >= '0' && a[i] <= '9') a[i] = (char) (a[i] - '0' + 0x0660);
        return new String(a);
    }

    public static String ar(int n) { return ar(String.valueOf(n)); }

    /** "17:48" -> "٥:٤٨ م" (AM = ص, PM = م). Input is 24h. */
    public static String clock12(String hhmm) {
        if (hhmm == null) return "";
        try {
            String[] p = hhmm.trim().split(":");
            int h = Integer.parseInt(p[0].trim());
            String m = p[1].trim();
            if (m.length() == 1) m = "0" + m;
            String suf = h < 12 ? "ص" : "م";
            // Hour 0 maps to 12, so "00:05" gives 12:05 with the AM marker. Malformed input only
            // has its digits converted.
            int h12 = h % 12; if (h12 == 0) h12 = 12;
            return ar(h12 + ":" + m) + " " + suf;
        } catch (Exception e) { return ar(hhmm); }
    }

    public static String time(int totalSec) {
        if (totalSec < 0) totalSec = 0;
        int h = totalSec / 3600;
        int m = (totalSec % 3600) / 60;
        int sec = totalSec % 60;
        // The hour field appears only from 3600 seconds upward: 3725 gives 1:02:05, 125 gives
        // 2:05, and negative input clamps to 0:00.
        String s = h > 0 ? h + ":" + two(m) + ":" + two(sec) : m + ":" + two(sec);
        return ar(s);
    }

    private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }
}
