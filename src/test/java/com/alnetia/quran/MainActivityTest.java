/*
 * Checks MainActivity's screen under Robolectric: the surah list and reciter chips it opens on,
 * the about dialog behind the header, the tab bar, the hadith rows and their copy button, and
 * which zikr categories the azkar and dua lists show. Taps go through performClick. Activities the
 * app starts are read back from the activity's shadow instead of being launched, so each check
 * sees only the intent.
 */
package com.alnetia.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through create, start and resume by setup.
     */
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
        // Tabs are clicked from the last to the first. The first click therefore moves away from
        // the Quran page shown at start, and the Quran tab is clicked last, after its page has
        // been hidden.
        for (int t = tabs.length - 1; t >= 0; t--) {
            a.findViewById(tabs[t]).performClick();
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(i == t ? View.VISIBLE : View.GONE, a.findViewById(pages[i]).getVisibility());
                // After each click only the clicked tab's page is visible and the rest are GONE,
                // and only its label is opaque white; the other labels keep the same white at 0x99
                // alpha.
                assertEquals(i == t ? 0xFFFFFFFF : 0x99FFFFFF, ((TextView) a.findViewById(tabs[i])).getCurrentTextColor());
            }
        }
    }

    /**
     * Builds a row straight from the adapter with no view to reuse, so the test does not depend on
     * which rows the ListView has laid out.
     */
    private View row(int list, int i) {
        ListView l = a.findViewById(list);
        return l.getAdapter().getView(i, null, l);
    }

    @Test public void hadithRowShowsSourceAndCopiesTextWithSource() {
        assertEquals(Data.hadiths.length(), ((ListView) a.findViewById(R.id.list_hadith)).getAdapter().getCount());
        View r = row(R.id.list_hadith, 0);
        assertEquals("صحيح البخاري — حديث ١ · بدء الوحي", ((TextView) r.findViewById(R.id.h_src)).getText().toString());
        r.findViewById(R.id.h_copy).performClick();
        String text = ((TextView) r.findViewById(R.id.h_text)).getText().toString();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the hadith, then a blank line, then its source in parentheses,
        // without the book part that the row shows after the dot.
        assertEquals(text + "\n\n(صحيح البخاري — حديث ١)", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copy_done), ShadowToast.getTextOfLatestToast());
        // A hadith without a book gets no " · " part on its source line.
        String src = ((TextView) row(R.id.list_hadith, 7).findViewById(R.id.h_src)).getText().toString();
        assertEquals("سنن الترمذي — حديث ١٩٨٧", src);
    }

    @Test public void duaTabListsOnlyDuaCategoriesAndOpensThem() {
        // Category ids the dua list must show. There are 29 and none repeats, so a count of
        // exactly one below means the opened id is in this list.
        int[] dua = {34,35,41,28,96,95,69,70,26,32,61,63,98,53,49,44,43,42,40,92,119,122,129,130,107,132,2,3,27};
        int azkar = ((ListView) a.findViewById(R.id.list_azkar)).getAdapter().getCount();
        assertEquals(Data.azkarCats.length(), azkar);
        assertEquals(dua.length, ((ListView) a.findViewById(R.id.list_dua)).getAdapter().getCount());
        assertTrue(azkar > dua.length); // category 1 and 25 are azkar only
        // Every dua row must open ZikrActivity with dua set to true and a category from the list.
        for (int i = 0; i < dua.length; i++) {
            row(R.id.list_dua, i).performClick();
            Intent in = Shadows.shadowOf(a).getNextStartedActivity();
            assertEquals(ZikrActivity.class.getName(), in.getComponent().getClassName());
            assertTrue(in.getBooleanExtra("dua", false));
            int id = in.getIntExtra("cat", -1), n = 0;
            for (int d : dua) if (d == id) n++;
            assertEquals(1, n);
        }
        // The first azkar row opens category 1 with dua false, which shows that the azkar list
        // marks its rows differently from the dua list.
        row(R.id.list_azkar, 0).performClick();
        Intent in = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(1, in.getIntExtra("cat", -1));
        assertEquals(false, in.getBooleanExtra("dua", true));
    }
}
