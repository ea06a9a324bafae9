package de.prinelio.harmonictuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.tuner.ui.Page;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonScratchTest {
    @Test
    public void drawEveryPage() throws Exception {
        Tone tone = Tone.install(442.0);
        TunerApp app = TunerApp.start();
        for (int index = 0; index < 13; index++) {
            try {
                app.activity.pageFragment.selectPage(index);
                app.run(1.5);
                Page page = app.activity.pageFragment.pages.get(index);
                View v = app.activity.getWindow().getDecorView();
                v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, 720, 1280);
                Bitmap b = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                v.draw(new Canvas(b));
                try (FileOutputStream out = new FileOutputStream("/tmp/common-page" + index + ".png")) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("PAGE " + index + " ok " + (page == null ? "null" : page.getClass().getSimpleName()));
            } catch (Throwable t) {
                System.out.println("PAGE " + index + " FAILED " + t);
                t.printStackTrace(System.out);
            }
        }
        app.controller.pause().stop().destroy();
    }
}
