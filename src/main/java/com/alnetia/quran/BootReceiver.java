/*
 * On each broadcast it receives, it registers the periodic prayer-time job again and starts an
 * asynchronous prayer-time refresh. Only once that refresh calls back is the widget redrawn. Any
 * failure is swallowed so the receiver never throws.
 */
package com.alnetia.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reschedules the prayer-time refresh job, refreshes prayer times and then
 * repaints the home-screen widget.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context c, Intent i) {
        try {
            PrayerJobService.schedule(c);
            // The widget refresh runs in the callback, after the new times are in, so it never
            // draws stale prayer times.
            PrayerTimes.refreshAsync(c, new Runnable() {
                @Override public void run() {
                    QuranWidget.refresh(c);
                }
            });
        } catch (Throwable ignored) {}
    }
}
