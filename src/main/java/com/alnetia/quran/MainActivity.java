/*
 * Builds a five-tab home screen with lists of surahs, hadiths, azkar categories, dua categories
 * and radio stations, plus a player panel and a prayer-times card. Audio is never played here:
 * every control builds an Intent with a custom action and starts PlayerService. The panel is then
 * repainted from the "quran_state" SharedPreferences whenever a STATE broadcast arrives or the
 * activity resumes. The fields reciter, currentSurah and playing cache the last values read, and
 * the reciter chips and surah rows use them. Data.load runs before setContentView and every setup
 * step, and those steps take their counts and labels from Data's arrays.
 */
package com.alnetia.quran;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    // جسم الصفحات والتابات
    private LinearLayout pageQuran, pageHadith, pageAzkar, pageDua, pageRadio;
    private TextView tabQ, tabH, tabA, tabD, tabR;

    // لوحة الصلاة
    private LinearLayout locChips, prayerRow;
    private TextView nextPrayer;

    // واجهة المشغّل + وعي الحالة
    private TextView heroSurah, heroReciter, heroPos, heroDur;
    private ProgressBar heroProgress;
    private ImageView btnPlay, btnPrev, btnNext, btnShuffle, btnRepeat;
    /**
     * Cached copies of the last values read from prefs by updatePlayer. A reciter chip tap also
     * sets reciter directly, so reciter can be ahead of prefs only until the next read.
     */
    private int reciter = 0, currentSurah = 0;
    private boolean playing = false;

    /**
     * The broadcast carries no payload that is used; any delivery triggers a full re-read of
     * prefs. The receiver is registered in onStart and removed in onStop, so the panel only
     * follows the player while the activity is visible.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { updatePlayer(); }
    };

    /**
     * Every findViewById must finish before the setup calls below, because those methods
     * dereference the view fields without null checks. setupSurahs runs after setupChips, which is
     * why updatePlayer guards against a null surahAdapter rather than relying on order.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Data.load(this);
        setContentView(R.layout.activity_main);

        pageQuran = findViewById(R.id.page_quran);
        pageHadith = findViewById(R.id.page_hadith);
        pageAzkar = findViewById(R.id.page_azkar);
        pageDua = findViewById(R.id.page_dua);
        pageRadio = findViewById(R.id.page_radio);
        LinearLayout chips = findViewById(R.id.chips);
        locChips = findViewById(R.id.loc_chips);
        prayerRow = findViewById(R.id.prayer_row);
        nextPrayer = findViewById(R.id.next_prayer);

        tabQ = findViewById(R.id.tab_quran); tabH = findViewById(R.id.tab_hadith);
        tabA = findViewById(R.id.tab_azkar); tabD = findViewById(R.id.tab_dua);
        tabR = findViewById(R.id.tab_radio);

        heroSurah = findViewById(R.id.hero_surah); heroReciter = findViewById(R.id.hero_reciter);
        heroPos = findViewById(R.id.hero_pos); heroDur = findViewById(R.id.hero_dur);
        heroProgress = findViewById(R.id.hero_progress);
        btnPlay = findViewById(R.id.btn_play); btnPrev = findViewById(R.id.btn_prev); btnNext = findViewById(R.id.btn_next);
        btnShuffle = findViewById(R.id.btn_shuffle); btnRepeat = findViewById(R.id.btn_repeat);

        heroSurah.setTypeface(Util.amiriBold(this));
        heroReciter.setTypeface(Util.amiri(this));

        setupTabs();
        setupPlayerButtons();
        setupChips(chips);
        setupSurahs();
        setupHadiths();
        setupCategories();
        setupRadios();
        setupPrayerCard();

        findViewById(R.id.brand).setOnClickListener(v ->
                new AlertDialog.Builder(this)
                        .setTitle("المصادر")
                        .setMessage(getString(R.string.about_sources))
                        .setPositiveButton("تمام", null).show());

        askNotificationPermission();
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
     * request. Any exception is swallowed and the result is not awaited, so startup continues
     * either way.
     */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 7);
            } catch (Throwable ignored) {}
        }
    }

    // ===== التابات =====
    private void setupTabs() {
        // One listener serves all five tabs and picks the page by the clicked view's id. Each
        // click leaves exactly one page VISIBLE and the other four GONE.
        View.OnClickListener l = v -> {
            int id = v.getId();
            pageQuran.setVisibility(id == R.id.tab_quran ? View.VISIBLE : View.GONE);
            pageHadith.setVisibility(id == R.id.tab_hadith ? View.VISIBLE : View.GONE);
            pageAzkar.setVisibility(id == R.id.tab_azkar ? View.VISIBLE : View.GONE);
            pageDua.setVisibility(id == R.id.tab_dua ? View.VISIBLE : View.GONE);
            pageRadio.setVisibility(id == R.id.tab_radio ? View.VISIBLE : View.GONE);
            paintTabs(id);
        };
        tabQ.setOnClickListener(l); tabH.setOnClickListener(l);
        tabA.setOnClickListener(l); tabD.setOnClickListener(l); tabR.setOnClickListener(l);
        paintTabs(R.id.tab_quran);
    }

    /**
     * tabs and ids are parallel arrays in the same order, so index i pairs a TextView with its id.
     * The active tab gets opaque white text, and inactive tabs get white at alpha 0x99.
     */
    private void paintTabs(int activeId) {
        TextView[] tabs = {tabQ, tabH, tabA, tabD, tabR};
        int[] ids = {R.id.tab_quran, R.id.tab_hadith, R.id.tab_azkar, R.id.tab_dua, R.id.tab_radio};
        for (int i = 0; i < tabs.length; i++) {
            boolean on = ids[i] == activeId;
            tabs[i].setBackgroundResource(on ? R.drawable.tab_bg_on : R.drawable.tab_bg_off);
            tabs[i].setTextColor(on ? 0xFFFFFFFF : 0x99FFFFFF);
            tabs[i].setTypeface(Util.amiriBold(this), on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    // ===== المشغّل =====
    private void setupPlayerButtons() {
        btnPlay.setOnClickListener(v -> send("com.alnetia.quran.TOGGLE"));
        btnPrev.setOnClickListener(v -> send("com.alnetia.quran.PREV"));
        btnNext.setOnClickListener(v -> send("com.alnetia.quran.NEXT"));
        btnShuffle.setOnClickListener(v -> send("com.alnetia.quran.SHUFFLE"));
        btnRepeat.setOnClickListener(v -> send("com.alnetia.quran.REPEAT"));
    }

    /**
     * From API 26 a background start must go through startForegroundService. Any failure is
     * swallowed, so a failed start just leaves the tap without effect and no error is shown.
     */
    private void send(String action) {
        Intent i = new Intent(this, PlayerService.class).setAction(action);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Throwable ignored) {}
    }

    /**
     * Opens the same "quran_state" file that updatePlayer reads and that the reciter chips write
     * the "reciter" key into.
     */
    private SharedPreferences prefs() { return getSharedPreferences("quran_state", MODE_PRIVATE); }

    /**
     * The "mode" value selects the labels: "zikr" and "radio" show zikrTitle, and any other value,
     * including the default "quran", shows the surah and reciter names. For the zikr and radio
     * modes, an empty or null zikrTitle falls back to the app name.
     */
    private void updatePlayer() {
        SharedPreferences p = prefs();
        reciter = p.getInt("reciter", 0);
        currentSurah = p.getInt("surah", 0);
        playing = p.getBoolean("playing", false);
        String mode = p.getString("mode", "quran");
        String zikrTitle = p.getString("zikrTitle", "");
        int pos = p.getInt("pos", 0), dur = p.getInt("dur", 0);

        if ("zikr".equals(mode)) {
            heroSurah.setText(zikrTitle != null && zikrTitle.length() > 0 ? zikrTitle : getString(R.string.app_name));
            heroReciter.setText("أذكار وأدعية");
        } else if ("radio".equals(mode)) {
            heroSurah.setText(zikrTitle != null && zikrTitle.length() > 0 ? zikrTitle : getString(R.string.app_name));
            heroReciter.setText(getString(R.string.live));
        } else {
            heroSurah.setText("سورة " + Data.surahName(currentSurah));
            heroReciter.setText(Data.reciterName(reciter));
        }
        // pos and dur are divided by 1000 before formatting, so 95000 becomes 95 seconds passed to
        // Util.time.
        heroPos.setText(Util.time(pos / 1000));
        heroDur.setText(Util.time(dur / 1000));
        // Scales position to per-mille of duration. For example, pos 30000 and dur 120000 give
        // 250. The long cast keeps pos*1000 from overflowing int once pos passes about 2,147,483
        // ms. A zero dur gives 0 instead of dividing by zero.
        if (dur > 0) heroProgress.setProgress((int) (((long) pos * 1000) / dur)); else heroProgress.setProgress(0);
        btnPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        btnShuffle.setImageResource(p.getBoolean("shuffle", false) ? R.drawable.ic_shuffle_green : R.drawable.ic_shuffle_grey);
        btnRepeat.setImageResource(p.getBoolean("repeat", false) ? R.drawable.ic_repeat_green : R.drawable.ic_repeat_grey);
        // setCurrent only redraws the list when the surah index or the playing state changes.
        if (surahAdapter != null) surahAdapter.setCurrent(currentSurah);
        paintChips();
    }

    @Override protected void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter("com.alnetia.quran.STATE");
        // From API 33 a receiver must declare its export flag. RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering STATE to it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(stateReceiver, f);
    }
    /**
     * unregisterReceiver throws if the receiver is not registered, so that case is caught rather
     * than crashing onStop.
     */
    @Override protected void onStop() { try { unregisterReceiver(stateReceiver); } catch (Throwable ignored) {} super.onStop(); }
    /**
     * updatePlayer catches up on anything the service changed while the receiver was unregistered.
     * The async refresh callback repaints both the prayer card and the widget once new times
     * arrive.
     */
    @Override protected void onResume() {
        super.onResume(); updatePlayer();
        PrayerJobService.schedule(this);
        PrayerTimes.refreshAsync(this, () -> { paintPrayer(); QuranWidget.refresh(this); });
    }

    // ===== القراء =====
    private void setupChips(LinearLayout chips) {
        chips.removeAllViews();
        for (int i = 0; i < Data.reciters.length(); i++) {
            TextView c = new TextView(this);
            c.setText(Data.reciterName(i));
            c.setTextSize(12); c.setTypeface(Util.amiri(this));
            c.setGravity(Gravity.CENTER); c.setPadding(dp(14), dp(8), dp(14), dp(8));
            final int idx = i;
            c.setOnClickListener(v -> {
                reciter = idx;
                prefs().edit().putInt("reciter", idx).apply();
                if (playing) {
                    Intent in = new Intent(this, PlayerService.class)
                            .setAction("com.alnetia.quran.PLAY_SURAH")
                            .putExtra("reciter", idx).putExtra("surah", currentSurah);
                    try {
                        if (Build.VERSION.SDK_INT >= 26) startForegroundService(in); else startService(in);
                    } catch (Throwable ignored) {}
                }
                paintChips();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(6));
            chips.addView(c, lp);
        }
        paintChips();
    }

    /**
     * The active chip is read from prefs, with the reciter field as the default when the key is
     * absent. It is matched to a chip purely by child position.
     */
    private void paintChips() {
        LinearLayout chips = findViewById(R.id.chips);
        int active = prefs().getInt("reciter", reciter);
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView c = (TextView) chips.getChildAt(i);
            boolean on = i == active;
            c.setBackgroundResource(on ? R.drawable.chip_bg_on : R.drawable.chip_bg_off);
            c.setTextColor(on ? 0xFFF5D98B : 0xCCFFFFFF);
        }
    }
    /**
     * Converts dp to pixels with round-half-up. At density 2.75, 14 dp gives 38.5 + 0.5, which
     * truncates to 39 px.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    // ===== السور =====
    private ListView listSurah;
    private SurahAdapter surahAdapter;
    private void setupSurahs() {
        listSurah = findViewById(R.id.list_surah);
        surahAdapter = new SurahAdapter();
        listSurah.setAdapter(surahAdapter);
    }
    /**
     * current is the highlighted surah index, fed from updatePlayer. Rows compare against it and
     * against the activity's playing flag to choose the icon and colour.
     */
    private class SurahAdapter extends BaseAdapter {
        private int current = 0;
        private boolean drawnPlaying = false;
        void setCurrent(int c) {
            if (c != current || playing != drawnPlaying) { current = c; drawnPlaying = playing; notifyDataSetChanged(); }
        }
        @Override public int getCount() { return Data.surahs.length(); }
        @Override public Object getItem(int i) { return null; }
        @Override public long getItemId(int i) { return i; }
        /**
         * Recycled views get their click listener replaced on every bind, so the captured idx
         * always matches the row shown. The reciter is read from prefs at click time rather than
         * at bind time.
         */
        @Override public View getView(int idx, View v, ViewGroup p) {
            if (v == null) v = getLayoutInflater().inflate(R.layout.item_surah, p, false);
            TextView num = v.findViewById(R.id.s_num), name = v.findViewById(R.id.s_name), sub = v.findViewById(R.id.s_sub);
            ImageView play = v.findViewById(R.id.s_play);
            name.setTypeface(Util.amiriBold(MainActivity.this));
            num.setTypeface(Util.amiriBold(MainActivity.this));
            sub.setTypeface(Util.amiri(MainActivity.this));
            // The displayed number is 1-based, so row 0 shows 1.
            num.setText(Util.ar(idx + 1));
            name.setText(Data.surahName(idx));
            sub.setText(Data.surahMakki(idx) ? "مكية" : "مدنية");
            boolean on = idx == current;
            name.setTextColor(on ? 0xFFF5D98B : 0xFFFFFFFF);
            // Only the current row can show the pause icon, and only while playing is true.
            play.setImageResource(on && playing ? R.drawable.ic_pause : R.drawable.ic_play);
            play.setColorFilter(on ? 0xFFF5D98B : 0xFFFFFFFF);
            v.setOnClickListener(view -> {
                Intent in = new Intent(MainActivity.this, PlayerService.class)
                        .setAction("com.alnetia.quran.PLAY_SURAH")
                        .putExtra("reciter", prefs().getInt("reciter", reciter))
                        .putExtra("surah", idx);
                try {
                    if (Build.VERSION.SDK_INT >= 26) startForegroundService(in); else startService(in);
                } catch (Throwable ignored) {}
            });
            return v;
        }
    }

    // ===== الأحاديث =====
    private void setupHadiths() {
        ListView list = findViewById(R.id.list_hadith);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return Data.hadiths.length(); }
            @Override public Object getItem(int i) { return null; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_hadith, p, false);
                TextView t = v.findViewById(R.id.h_text), s = v.findViewById(R.id.h_src);
                ImageView copy = v.findViewById(R.id.h_copy);
                t.setTypeface(Util.amiri(MainActivity.this));
                s.setTypeface(Util.amiri(MainActivity.this));
                JSONObject o = Data.hadiths.optJSONObject(i);
                String text = o == null ? "" : o.optString("t", "");
                String c = o == null ? "" : o.optString("c", "");
                int n = o == null ? 0 : o.optInt("n", 0);
                String book = o == null ? "" : o.optString("b", "");
                t.setText(text);
                // The source line reads c, then " — حديث ", then the number, with " · " and the
                // book added only when b is non-empty. The copied text uses the same c and number
                // but never includes the book.
                String src = c + " — حديث " + Util.ar(n);
                if (book.length() > 0) src += " · " + book;
                s.setText(src);
                copy.setOnClickListener(w -> {
                    String payload = text + "\n\n(" + c + " — حديث " + Util.ar(n) + ")";
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The toast is shown only when a clipboard service was obtained and the copy
                    // was made.
                    if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("حديث", payload));
                        Toast.makeText(MainActivity.this, getString(R.string.copy_done), Toast.LENGTH_SHORT).show(); }
                });
                return v;
            }
        });
    }

    // ===== لوحة مواقيت الصلاة =====
    private void setupPrayerCard() { paintPrayer(); }

    /**
     * Rebuilds the location chips and the prayer row from scratch on every call. It is called at
     * setup, on a location tap and from refresh callbacks. It returns early if either container
     * view was not found.
     */
    private void paintPrayer() {
        if (locChips == null || prayerRow == null) return;
        String locId = PrayerTimes.locId(this);

        // مدن للاختيار (chips قابلة للنقر)
        locChips.removeAllViews();
        for (int i = 0; i < Data.locations.length(); i++) {
            JSONObject o = Data.locations.optJSONObject(i);
            if (o == null) continue;
            final String id = o.optString("id");
            boolean on = id.equals(locId);
            TextView c = new TextView(this);
            c.setText(o.optString("name", ""));
            c.setTextSize(11); c.setTypeface(Util.amiri(this));
            c.setGravity(Gravity.CENTER);
            c.setPadding(dp(12), dp(5), dp(12), dp(5));
            c.setBackgroundResource(on ? R.drawable.chip_bg_on : R.drawable.chip_bg_off);
            c.setTextColor(on ? 0xFFF5D98B : 0xCCFFFFFF);
            // After saving the new location, the card repaints at once from whatever is cached for
            // it. It then repaints again when the async refresh completes.
            c.setOnClickListener(v -> {
                PrayerTimes.setLoc(this, id);
                paintPrayer();
                PrayerTimes.refreshAsync(this, () -> { paintPrayer(); QuranWidget.refresh(this); });
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(6));
            locChips.addView(c, lp);
        }

        prayerRow.removeAllViews();
        JSONObject day = PrayerTimes.cached(this, locId);
        // next[0] is read as the Integer index into KEYS of the highlighted prayer. A null result
        // maps to -2, which matches no cell index, so nothing is highlighted.
        Object[] next = PrayerTimes.next(this, locId);
        int nextIdx = next == null ? -2 : (Integer) next[0];
        for (int i = 0; i < PrayerTimes.KEYS.length; i++) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            TextView nm = new TextView(this);
            nm.setText(PrayerTimes.AR[i]);
            nm.setTextSize(11); nm.setTypeface(Util.amiri(this));
            TextView tm = new TextView(this);
            tm.setTextSize(12); tm.setTypeface(Util.amiriBold(this));
            boolean on = (i == nextIdx);
            nm.setTextColor(on ? 0xFFF5D98B : 0x99FFFFFF);
            tm.setTextColor(on ? 0xFFF5D98B : 0xFFFFFFFF);
            // Without a cached day every cell shows the "--:--" placeholder. A missing key inside
            // a cached day is also passed to Util.clock12 as "--:--".
            String raw = day == null ? "--:--" : day.optString(PrayerTimes.KEYS[i], "--:--");
            tm.setText(day == null ? "--:--" : Util.clock12(raw));
            cell.addView(nm); cell.addView(tm);
            // Zero width with weight 1 gives every prayer cell an equal share of the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            prayerRow.addView(cell, lp);
        }
        // Three outcomes are possible. No cached day shows the loading message. A known next
        // prayer shows the remaining time, its name and the location. Otherwise only the location
        // name is shown.
        if (day == null) nextPrayer.setText("المواقيت بتتحمل… محتاجة نت أول مرة");
        else if (next != null) nextPrayer.setText("باقي " + PrayerTimes.remaining(next) + " على " + PrayerTimes.nextName(this, next)
                + " · " + PrayerTimes.locName(this, locId));
        else nextPrayer.setText(PrayerTimes.locName(this, locId));
    }

    // ===== الراديو =====
    private void setupRadios() {
        ListView list = findViewById(R.id.list_radio);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return Data.radios.length(); }
            @Override public Object getItem(int i) { return null; }
            @Override public long getItemId(int i) { return i; }
            @Override public View getView(int i, View v, ViewGroup p) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.item_cat, p, false);
                TextView t = v.findViewById(R.id.c_title), c = v.findViewById(R.id.c_count);
                t.setTypeface(Util.amiriBold(MainActivity.this));
                c.setTypeface(Util.amiri(MainActivity.this));
                JSONObject o = Data.radios.optJSONObject(i);
                String name = o == null ? "" : o.optString("name", "");
                String url  = o == null ? "" : o.optString("url", "");
                String fb   = o == null ? "" : o.optString("fallback", "");
                String sub  = o == null ? "" : o.optString("sub", "");
                t.setText(name);
                c.setText(getString(R.string.live) + " · " + sub);
                v.setOnClickListener(w -> {
                    Intent in = new Intent(MainActivity.this, PlayerService.class)
                            .setAction("com.alnetia.quran.PLAY_RADIO")
                            .putExtra("url", url).putExtra("title", name).putExtra("fallback", fb);
                    try {
                        if (Build.VERSION.SDK_INT >= 26) startForegroundService(in); else startService(in);
                    } catch (Throwable ignored) {}
                });
                return v;
            }
        });
    }

    // ===== الأذكار والأدعية =====
    private void setupCategories() {
        ListView az = findViewById(R.id.list_azkar);
        az.setAdapter(new CatAdapter(false));
        ListView dd = findViewById(R.id.list_dua);
        dd.setAdapter(new CatAdapter(true));
    }

    /**
     * Category ids that the dua tab keeps. The order here does not affect display, since
     * CatAdapter keeps the order of Data.azkarCats. Ids with no matching category simply produce
     * no row.
     */
    private static final int[] DUA_IDS = {34,35,41,28,96,95,69,70,26,32,61,63,98,53,49,44,43,42,40,92,119,122,129,130,107,132,2,3,27};

    /**
     * Copies the wanted categories into its own array once, in the constructor. Later changes to
     * Data.azkarCats are not seen by an existing adapter.
     */
    private class CatAdapter extends BaseAdapter {
        private final boolean duaOnly;
        private final JSONArray cats = new JSONArray();
        CatAdapter(boolean duaOnly) {
            this.duaOnly = duaOnly;
            for (int i = 0; i < Data.azkarCats.length(); i++) {
                JSONObject o = Data.azkarCats.optJSONObject(i);
                if (o == null) continue;
                int id = o.optInt("id", -1);
                if (duaOnly) {
                    // A category without an "id" gets -1, which is not in DUA_IDS, so it appears
                    // only in the azkar tab.
                    if (contains(DUA_IDS, id)) cats.put(o);
                } else {
                    cats.put(o); // كل الأقسام في تبويب الأذكار
                }
            }
        }
        private boolean contains(int[] arr, int v) {
            for (int a : arr) if (a == v) return true;
            return false;
        }
        @Override public int getCount() { return cats.length(); }
        @Override public Object getItem(int i) { return null; }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View v, ViewGroup p) {
            if (v == null) v = getLayoutInflater().inflate(R.layout.item_cat, p, false);
            TextView t = v.findViewById(R.id.c_title), c = v.findViewById(R.id.c_count);
            t.setTypeface(Util.amiriBold(MainActivity.this));
            c.setTypeface(Util.amiri(MainActivity.this));
            JSONObject o = cats.optJSONObject(i);
            int id = o == null ? 0 : o.optInt("id", 0);
            String title = o == null ? "" : o.optString("title", "");
            // The count is the length of the category's "items" array, or 0 when the object or
            // array is absent.
            int count = (o == null || o.optJSONArray("items") == null) ? 0 : o.optJSONArray("items").length();
            t.setText(title);
            c.setText(Util.ar(count) + " ذكر");
            // ZikrActivity receives the category id and whether the list came from the dua tab. A
            // null category sends id 0.
            v.setOnClickListener(w -> {
                Intent in = new Intent(MainActivity.this, ZikrActivity.class);
                in.putExtra("cat", id).putExtra("dua", duaOnly);
                startActivity(in);
            });
            return v;
        }
    }
}
