package com.alnetia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test public void opensOnQuranWithSurahsChipsAndHeaderWhoseTapShowsAbout() {
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_quran).getVisibility());
        assertEquals(114, ((ListView) a.findViewById(R.id.list_surah)).getAdapter().getCount());
        assertEquals("الفاتحة", Data.surahName(0));
        assertEquals(Data.reciters.length(), ((LinearLayout) a.findViewById(R.id.chips)).getChildCount());
        assertTrue(Data.reciters.length() > 0);
        TextView brand = a.findViewById(R.id.brand);
        assertEquals(a.getString(R.string.brand), brand.getText().toString());
        brand.performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
    }

    @Test public void eachTabShowsItsPageAndMarksItselfOn() {
        int[] tabs = {R.id.tab_quran, R.id.tab_radio, R.id.tab_azkar, R.id.tab_dua, R.id.tab_hadith};
        int[] pages = {R.id.page_quran, R.id.page_radio, R.id.page_azkar, R.id.page_dua, R.id.page_hadith};
        for (int t = tabs.length - 1; t >= 0; t--) {
            a.findViewById(tabs[t]).performClick();
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(i == t ? View.VISIBLE : View.GONE, a.findViewById(pages[i]).getVisibility());
                assertEquals(i == t ? 0xFFFFFFFF : 0x99FFFFFF, ((TextView) a.findViewById(tabs[i])).getCurrentTextColor());
            }
        }
    }
}
