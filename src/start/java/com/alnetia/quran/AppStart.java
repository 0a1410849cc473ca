/*
 * The start, not a test: opens MainActivity under Robolectric through its real lifecycle, lets the
 * main looper run, prints the text the screen shows and writes the window to target/screen.png.
 * It first starts the prayer-times stand-in (stubs/prayertimes) on loopback and points the
 * "prayer.api" setting at it, then waits for the prayer card to fill. It places the home-screen
 * widget, taps the first surah, hands the started intent to PlayerService as the system would
 * (the host's player, see MediaHost, plays it), lets half a minute pass and prints the widget too.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package com.alnetia.quran;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) throws Exception {
        int port = prayertimes.TimingsServer.start(0).getAddress().getPort();
        System.setProperty("prayer.api", "http://localhost:" + port);
        Result r = JUnitCore.runClasses(AppStart.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        MediaHost.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(a));
        int widget = widgets.createWidget(QuranWidget.class, R.layout.widget_quran);
        TextView card = a.findViewById(R.id.next_prayer);
        CharSequence loading = card.getText();
        for (int i = 0; i < 300 && card.getText().equals(loading); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((ListView) a.findViewById(R.id.list_surah)).getChildAt(0).performClick();
        Intent play = shadowOf(a.getApplication()).getNextStartedService();
        Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        View root = a.getWindow().getDecorView();
        print(root);
        System.out.println("widget:");
        print(widgets.getViewFor(widget));
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /** Prints the shown texts in screen order, the texts of one row on one line. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView && c.getVisibility() == View.VISIBLE) {
                line.append(((TextView) c).getText()).append("  ");
            } else {
                if (line.length() > 0) { System.out.println(line); line.setLength(0); }
                print(c);
            }
        }
        if (line.length() > 0) System.out.println(line);
    }
}
