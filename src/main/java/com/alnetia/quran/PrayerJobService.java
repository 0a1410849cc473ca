/*
 * Keeps prayer times fresh by scheduling a persisted periodic job that needs a network connection.
 * When the job fires, it refreshes the times and then redraws the widget, and it reports
 * completion only after that callback runs.
 */
package com.alnetia.quran;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Periodic job (every 6h, network required) that refreshes prayer times and the widget. */
public class PrayerJobService extends JobService {
    /**
     * Scheduling with a fixed id replaces any job already registered under it, so repeated
     * schedule calls never create duplicates.
     */
    private static final int JOB_ID = 7311;

    public static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            JobInfo ji = new JobInfo.Builder(JOB_ID,
                    new ComponentName(c, PrayerJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(6 * 60 * 60 * 1000L) // 6h
                    .setPersisted(true)
                    .build();
            js.schedule(ji);
        } catch (Throwable ignored) {}
    }

    @Override public boolean onStartJob(final JobParameters params) {
        PrayerTimes.refreshAsync(this, new Runnable() {
            @Override public void run() {
                QuranWidget.refresh(PrayerJobService.this);
                jobFinished(params, false); // false = no reschedule needed, job is periodic
            }
        });
        // Returning true tells the scheduler that the work is still running until jobFinished is
        // called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Returning false means an interrupted run is not retried early. The next periodic run
        // still happens.
        return false;
    }
}
