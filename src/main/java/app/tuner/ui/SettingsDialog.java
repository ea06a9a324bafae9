/*
 * Shows the listener's current MIDI note as a note name, an octave and a frequency, with buttons
 * that step the note down or up by one or stop the generator. Each step reads the note from the
 * listener, writes back the clamped sum and redraws the text. Stop calls the listener and closes
 * the dialog.
 */
package app.tuner.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The signal generator's dialog: the note it plays and its frequency, note down/up, and stop. */
public class SettingsDialog extends Dialog {

    /** the signal generator that the dialog controls */
    public interface SettingsListener {
        int getNote();
        void setNote(int midiNote);
        void stop();
    }

    public final SettingsListener listener;
    public final Tuning tuning;
    public final TextView noteText;

    public SettingsDialog(Context context, SettingsListener listener, Tuning tuning) {
        super(context);
        this.listener = listener;
        this.tuning = tuning;
        setTitle("Signal Generator");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        noteText = new TextView(context);
        noteText.setTextSize(24);
        layout.addView(noteText);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button(context, "<", -1));
        buttons.addView(button(context, ">", 1));
        buttons.addView(button(context, "Stop", 0));
        layout.addView(buttons);
        setContentView(layout);
        // Must run after noteText is assigned, since updateText writes into it.
        updateText();
    }

    // a note step button, or the stop button for step 0
    public final Button button(Context context, String text, final int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 0) {
                    listener.stop();
                    dismiss();
                } else {
                    // Keeps the note in 0..127: at 127, ">" gives min(127, 128) = 127, so nothing
                    // moves; at 0, "<" stays 0.
                    listener.setNote(Math.max(0, Math.min(127, listener.getNote() + step)));
                    updateText();
                }
            }
        });
        return button;
    }

    public final void updateText() {
        int note = listener.getNote();
        // For note 60 this uses name index 60 % 12 = 0 and octave 60 / 12 - 1 = 4. A negative note
        // would give a negative index. Locale.US keeps a point as the decimal separator.
        noteText.setText(AppSettings.noteNames[note % 12] + (note / 12 - 1) + "   " + String.format(java.util.Locale.US, "%.1f", tuning.noteFrequency(note)) + " Hz");
    }
}
