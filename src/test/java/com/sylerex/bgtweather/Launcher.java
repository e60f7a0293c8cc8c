/*
 * A single JUnit run under Robolectric with native graphics. It builds AppHost, launches
 * MainActivity and runs the looper until the first stored city has data or 60 s pass. It then
 * settles for 10 s, draws the decor view into a bitmap and writes it out as a PNG. Nothing is
 * asserted; the outcome is only printed.
 */
package com.sylerex.bgtweather;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sylerex.bgtweather.service.database.WeatherStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric, with the weather server's stand-in, until its
 * first page shows fetched weather, and writes a screenshot to target/screenshots/.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        // AppHost has to exist before the activity does: it resets the providers' database, sets
        // the proxy and the location, and binds the service that the activity reaches for at
        // start.
        AppHost host = new AppHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WeatherStore store = new WeatherStore(activity);
        // The condition checks the count first, so getWeatherAtId(0) is called only when a row
        // exists.
        boolean shown = host.runUntil(() -> store.getWeatherCount() > 0 && store.getWeatherAtId(0).hasData(), 60000);
        // The extra 10 s of looper time lets page updates and scene animations reach a steady
        // frame before the drawing.
        host.settle(10000);
        File file = screenshot(activity, "main");
        System.out.println("weather " + (shown ? "shown" : "not fetched") + "; screenshot: " + file);
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the window that setup() laid out. A width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
