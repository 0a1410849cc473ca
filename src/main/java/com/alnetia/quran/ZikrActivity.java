/*
 * Shows one category of remembrance texts, chosen by the "cat" extra (default 1), as a list of
 * cards that count taps toward each item's target. Counts live in the "zikr_counts" preferences,
 * keyed by category and item index and stamped with the current day, so a value saved on an
 * earlier day reads as zero. Each card tap re-reads the stored count, increments or resets it, and
 * redraws the list. The play button sends PLAY_ZIKR or TOGGLE intents to PlayerService and marks
 * the playing row in playingIndex.
 */
package com.alnetia.quran;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// A dhikr category: tap a card to count it (counts reset daily);
// the play button sends the item's audio to PlayerService.
public class ZikrActivity extends Activity {

    /**
     * Part of every preference key, so each category keeps separate counts for the same item
     * index.
     */
    private int catId;
    private String catTitle = "";
    private JSONArray items = new JSONArray();
    private ListView list;
    private Adapter adapter;
    /**
     * Row shown with a pause icon, or -1 for none; only the play button handler changes it.
     */
    private int playingIndex = -1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Data.load(this);
        setContentView(R.layout.activity_zikr);

        catId = getIntent().getIntExtra("cat", 1);
        JSONObject cat = Data.category(catId);
        // If the category or its "items" array is missing, the title stays empty and the list
        // shows no rows.
        if (cat != null) { catTitle = cat.optString("title", ""); JSONArray a = cat.optJSONArray("items"); if (a != null) items = a; }

        TextView title = findViewById(R.id.z_title);
        title.setTypeface(Util.amiriBold(this)); title.setText(catTitle);
        TextView back = findViewById(R.id.z_back);
        back.setTypeface(Util.amiri(this));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });

        list = findViewById(R.id.z_list);
        adapter = new Adapter(); list.setAdapter(adapter);
    }

    // ---- daily counter storage ----
    private String today() { return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()); }
    /**
     * The stored value has the form "day|count", so "<today>|7" yields 7. A missing key, a value
     * that doesn't split into exactly two parts, another day's stamp or a non-numeric count all
     * yield 0.
     */
    private int countOf(int idx) {
        String v = getSharedPreferences("zikr_counts", MODE_PRIVATE).getString("c_" + catId + "_" + idx, "");
        if (v == null || v.length() == 0) return 0;
        String[] p = v.split("\\|");
        if (p.length != 2) return 0;
        if (!today().equals(p[0])) return 0;
        try { return Integer.parseInt(p[1]); } catch (Exception e) { return 0; }
    }
    /**
     * Always writes today's stamp, so a reset is stored as "<today>|0".
     */
    private void setCount(int idx, int n) {
        getSharedPreferences("zikr_counts", MODE_PRIVATE).edit().putString("c_" + catId + "_" + idx, today() + "|" + n).apply();
    }

    private void buzz() { try { Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE); if (v != null) v.vibrate(35); } catch (Throwable ignored) {} }

    private void send(String action, String url, String title) {
        Intent i = new Intent(this, PlayerService.class).setAction(action);
        if (url != null) i.putExtra("url", url);
        if (title != null) i.putExtra("title", title);
        // From API 26 the service is started with startForegroundService. Any exception is
        // swallowed, and the caller still updates playingIndex.
        try { if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i); } catch (Throwable ignored) {}
    }

    private class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.length(); }
        @Override public Object getItem(int p) { return null; }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(final int pos, View cv, ViewGroup parent) {
            if (cv == null) cv = getLayoutInflater().inflate(R.layout.item_zikr, parent, false);
            final TextView text = cv.findViewById(R.id.z_text);
            final TextView count = cv.findViewById(R.id.z_count);
            ImageView play = cv.findViewById(R.id.z_play);
            final LinearLayout card = cv.findViewById(R.id.z_card);
            text.setTypeface(Util.amiri(ZikrActivity.this));
            count.setTypeface(Util.amiri(ZikrActivity.this));

            JSONObject o = items.optJSONObject(pos);
            String t = (o == null) ? "" : o.optString("t", "");
            // A missing, zero or negative "c" gives a target of 1, so the item completes after one
            // tap.
            final int target = (o == null) ? 1 : Math.max(1, o.optInt("c", 1));
            final String url = (o == null) ? "" : o.optString("a", "");
            text.setText(t);

            // The shown count is capped at the target, so a stored 5 with target 3 shows 3 / 3.
            int n = Math.min(countOf(pos), target);
            count.setText(Util.ar(n) + " / " + Util.ar(target));
            if (n >= target) { count.setTextColor(0xFF34C76E); card.setAlpha(0.65f); } else { count.setTextColor(0xFFF5D98B); card.setAlpha(1f); }
            play.setImageResource(playingIndex == pos ? R.drawable.ic_pause : R.drawable.ic_play);
            play.setColorFilter(0xFFFFFFFF);

            card.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    JSONObject q = items.optJSONObject(pos);
                    int tg = (q == null) ? 1 : Math.max(1, q.optInt("c", 1));
                    int cur = countOf(pos);
                    // With target 3, taps store 1, 2 and then 3, which vibrates and shows the done
                    // toast. A fourth tap finds cur >= tg and resets the count to 0 without
                    // vibrating.
                    if (cur >= tg) { setCount(pos, 0); } else { cur++; setCount(pos, cur); buzz(); if (cur >= tg) Toast.makeText(ZikrActivity.this, getString(R.string.zikr_done), Toast.LENGTH_SHORT).show(); }
                    adapter.notifyDataSetChanged();
                }
            });
            play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the playing row sends TOGGLE without a url and clears the mark. Any
                    // other row sends PLAY_ZIKR with a title such as "<category> — " followed by
                    // the one-based row number from Util.ar.
                    if (playingIndex == pos) { send("com.alnetia.quran.TOGGLE", null, null); playingIndex = -1; }
                    else { String tt = catTitle + " — " + Util.ar(pos + 1); send("com.alnetia.quran.PLAY_ZIKR", url, tt); playingIndex = pos; }
                    adapter.notifyDataSetChanged();
                }
            });
            return cv;
        }
    }
}
