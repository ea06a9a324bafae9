/*
 * Runs the app for a set time with a tone taken from system properties, lays the window out at
 * 1080 × 1920 pixels and draws it into a bitmap. It then walks the view tree, prints the visible
 * texts and the tuner's note and detune values, and writes the bitmap as a PNG. Each step needs
 * the one before: the views have sizes only after measure and layout, and print comes after
 * drawing.
 */
package de.prinelio.harmonictuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not in the test run): mvn test -Dtest=StartExample [-Dtone=440] [-Dseconds=4]
 * starts the app from MainActivity with the microphone stand-in playing the tone, prints what the
 * main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Without the system properties, the tone is 440 Hz and the run lasts 4 s.
        Tone.install(Double.parseDouble(System.getProperty("tone", "440")));
        TunerApp app = TunerApp.start().run(Double.parseDouble(System.getProperty("seconds", "4")));
        View screen = app.activity.getWindow().getDecorView();
        // EXACTLY specs give the decor view the full screen size, as no real display sizes it
        // here.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println("page: " + app.activity.pageFragment.getPageTitle(app.activity.pageFragment.getCurrentPageId()));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        print(screen); // after drawing: the note view works out its letter and octave when it draws
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
        // Takes the activity through pause, stop and destroy, ending the run.
        app.controller.pause().stop().destroy();
    }

    /**
     * Walks the tree depth first; an invisible view is skipped with all of its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only text views with text and an id are printed, as getResourceEntryName needs a valid
        // id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getId() != View.NO_ID) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        // A null letter means the note view has no note to show, so nothing is printed for it.
        if (view instanceof NoteTextView && ((NoteTextView) view).letter != null) {
            NoteTextView note = (NoteTextView) view;
            System.out.println("note: " + note.letter + (note.accidental == null ? "" : note.accidental) + note.octave);
        }
        if (view instanceof DetuneBarViewText) {
            DetuneBarViewText text = (DetuneBarViewText) view;
            System.out.printf("%.1f Hz, %.1f c, %.1f c/h%n", text.frequency, text.centsOff, text.harmonicCents);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
