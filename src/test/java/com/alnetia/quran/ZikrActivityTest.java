/*
 * Robolectric tests for ZikrActivity and the Data lookups it uses. Each test builds the activity
 * for a category, taps rows, and checks the rendered counter text, toasts and the "zikr_counts"
 * preferences. Stored values take the form "yyyyMMdd|count", keyed by category and row index.
 */
package com.alnetia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZikrActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences counts = ctx.getSharedPreferences("zikr_counts", Context.MODE_PRIVATE);
    /**
     * Locale.US keeps the digits ASCII, so this matches the date prefix the activity stores.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    private ZikrActivity open(int cat) {
        return Robolectric.buildActivity(ZikrActivity.class, new Intent().putExtra("cat", cat)).setup().get();
    }

    private String count(ZikrActivity z, int i) {
        ListView l = z.findViewById(R.id.z_list);
        // Passing a null convertView builds a fresh row, so the text reflects the counts after
        // earlier clicks.
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.z_count)).getText().toString();
    }

    @Test public void tapsCountToTargetOnceThenResetAndBackCloses() {
        ZikrActivity z = open(27);
        ListView l = z.findViewById(R.id.z_list);
        assertEquals("أذكار الصباح والمساء", ((TextView) z.findViewById(R.id.z_title)).getText().toString());
        assertEquals(5, l.getAdapter().getCount());
        View card = l.getAdapter().getView(1, null, l).findViewById(R.id.z_card);
        card.performClick(); card.performClick();
        // Counters render in Arabic-Indic digits as "count / target". Row 1 of category 27 has a
        // target of 3.
        assertEquals("٢ / ٣", count(z, 1));
        assertNull(ShadowToast.getTextOfLatestToast());
        card.performClick();
        assertEquals("٣ / ٣", count(z, 1));
        assertEquals(ctx.getString(R.string.zikr_done), ShadowToast.getTextOfLatestToast());
        assertEquals(today + "|3", counts.getString("c_27_1", ""));
        // A fourth tap past the target of 3 resets the stored count to 0 and shows no second
        // toast.
        card.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(today + "|0", counts.getString("c_27_1", ""));
        assertEquals("٠ / ٣", count(z, 1));
        z.findViewById(R.id.z_back).performClick();
        assertTrue(z.isFinishing());
    }

    @Test public void countsAreKeptPerCategoryAndDayAndCappedAtTarget() {
        // These seed a stale date, an unparsable value, a count above the target, and the same row
        // in another category.
        counts.edit().putString("c_28_0", "20000101|1").putString("c_28_1", "garbage")
                .putString("c_28_2", today + "|50").putString("c_27_2", today + "|2").commit();
        ZikrActivity z = open(28);
        assertEquals("٠ / ١", count(z, 0));
        assertEquals("٠ / ٣", count(z, 1));
        // The stored 50 is capped at this row's target of 33.
        assertEquals("٣٣ / ٣٣", count(z, 2));
        // Category 27 row 2 keeps its own "2", so counts are kept per category.
        assertEquals("٢ / ٣", count(open(27), 2));
        // With no "cat" extra the activity opens category 1.
        ZikrActivity d = Robolectric.buildActivity(ZikrActivity.class).setup().get();
        assertEquals(Data.category(1).optString("title"), ((TextView) d.findViewById(R.id.z_title)).getText().toString());
    }

    @Test public void lookupsOutOfRangeGiveDefaults() {
        // Data.load must run before these lookups.
        Data.load(ctx);
        assertEquals("الناس", Data.surahName(113));
        // Index 113 gives the last name and 114 gives "", so surah indexes run from 0 to 113.
        assertEquals("", Data.surahName(114));
        assertEquals("", Data.surahName(-1));
        assertEquals(false, Data.surahMakki(1));
        assertTrue(Data.surahMakki(114));
        assertEquals("", Data.reciterName(Data.reciters.length()));
        assertNull(Data.category(999));
        assertEquals(27, Data.category(27).optInt("id"));
    }
}
