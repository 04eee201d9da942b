/*
 * Renders each launcher screen to a PNG under target/screens. Each test launches its screen
 * through a fresh Host and keeps delivering started services for about a second. It then draws the
 * decor view onto an ARGB bitmap and writes that bitmap out. Native graphics mode lets Canvas
 * drawing produce real pixels.
 */
package com.albetro.QosidahLengkap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start (mvn -B test -Pstart): launches each launcher screen as Android does and writes target/screens/<Activity>.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void audio370017() throws Exception { start(Audio370017.class); }
    @Test public void audio370018() throws Exception { start(Audio370018.class); }
    @Test public void audio370020() throws Exception { start(Audio370020.class); }
    @Test public void audio370021() throws Exception { start(Audio370021.class); }

    private void start(Class<? extends Activity> cls) throws Exception {
        Host host = new Host();
        Activity activity = host.launch(cls);
        // Four rounds of delivering and sleeping 250 ms give the playlist managers' threads about
        // a second to finish.
        for (int i = 0; i < 4; i++) { // the playlist managers work on their own threads
            host.deliverStartedServices();
            Thread.sleep(250);
        }
        // Applies the results that arrived during the last sleep before drawing.
        Host.idle();
        View screen = activity.getWindow().getDecorView();
        // Uses the view's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, cls.getSimpleName() + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
