/*
 * Reads six JSON asset files into static arrays that the rest of the app shares. It also offers
 * lookups by index or by id that return a default instead of throwing. load must run before the
 * lookups are useful. Until it succeeds, every array is empty and each lookup falls back to "",
 * true or null.
 */
package com.alnetia.quran;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loaded once from assets/. */
public final class Data {
    /**
     * Each array starts empty, so callers that run before load see a length of zero rather than
     * null.
     */
    public static JSONArray surahs = new JSONArray();
    public static JSONArray reciters = new JSONArray();
    public static JSONArray hadiths = new JSONArray();
    public static JSONArray azkarCats = new JSONArray();
    public static JSONArray radios = new JSONArray();
    public static JSONArray locations = new JSONArray();

    /**
     * This is set only after all six files parse. A failure on any file leaves it false, so the
     * next call to load retries all of them.
     */
    private static boolean loaded = false;

    private Data() {}

    /**
     * It is synchronized so that two first callers cannot parse the files at the same time. A
     * missing key in a file keeps the previous array. If a later file fails, the arrays already
     * replaced keep their new values.
     */
    public static synchronized void load(Context ctx) {
        if (loaded) return;
        try {
            JSONArray s = new JSONObject(read(ctx, "surahs.json")).optJSONArray("surahs");
            if (s != null) surahs = s;
            JSONArray rec = new JSONObject(read(ctx, "reciters.json")).optJSONArray("reciters");
            if (rec != null) reciters = rec;
            JSONArray h = new JSONObject(read(ctx, "hadith.json")).optJSONArray("hadiths");
            if (h != null) hadiths = h;
            JSONArray c = new JSONObject(read(ctx, "azkar.json")).optJSONArray("categories");
            if (c != null) azkarCats = c;
            JSONArray r = new JSONObject(read(ctx, "radios.json")).optJSONArray("radios");
            if (r != null) radios = r;
            JSONArray l = new JSONObject(read(ctx, "locations.json")).optJSONArray("locations");
            if (l != null) locations = l;
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
    }

    /**
     * Copies the asset into memory in 8 KB chunks and decodes the whole byte array as UTF-8 in one
     * step. Decoding at the end means a multi-byte character is never split across chunk
     * boundaries.
     */
    static String read(Context ctx, String name) throws Exception {
        InputStream is = ctx.getAssets().open(name);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = is.read(b)) > 0) o.write(b, 0, n);
        is.close();
        return new String(o.toByteArray(), "UTF-8");
    }

    public static String surahName(int id) {
        try {
            // The index is zero-based, so 0 is the first entry. A negative or too-large id returns
            // "" rather than throwing.
            if (id < 0 || id >= surahs.length()) return "";
            return surahs.getJSONObject(id).optString("name", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * There is no range check here. An out-of-range id makes getJSONObject throw, and the catch
     * returns true. A missing "makki" key also gives true.
     */
    public static boolean surahMakki(int id) {
        try { return surahs.getJSONObject(id).optBoolean("makki", true); }
        catch (Exception e) { return true; }
    }

    public static String reciterName(int id) {
        try {
            if (id < 0 || id >= reciters.length()) return "";
            return reciters.getJSONObject(id).optString("name", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Find a category by its "id" field, not by position. */
    public static JSONObject category(int id) {
        // Scans linearly and returns the first match. Entries that are not objects are skipped. An
        // entry with no "id" reads as -1, so it never matches a real id.
        for (int i = 0; i < azkarCats.length(); i++) {
            JSONObject c = azkarCats.optJSONObject(i);
            if (c != null && c.optInt("id", -1) == id) return c;
        }
        return null;
    }
}
