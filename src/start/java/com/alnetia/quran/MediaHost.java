/*
 * Host setup, not app code: Robolectric's MediaPlayer plays only the sources it is told about.
 * Every address the app hands it (a reciter's surah, a zikr clip, a radio stream) becomes five
 * minutes of audio that is ready at once. The start and the tests call install before the player
 * runs; a test may still describe one address otherwise with ShadowMediaPlayer.addMediaInfo.
 */
package com.alnetia.quran;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

public final class MediaHost {
    public static final int LENGTH = 300000;
    /** The player the app created last. */
    public static MediaPlayer last;

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(LENGTH, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> last = p);
    }
}
