/*
 * Holds the settings dialog's tuning, its current MIDI note (69 to start) and a tone generator
 * with 512-sample buffers. setNote retunes that generator to the note and stop halts it.
 */
package app.tuner.ui;

public class DialogState implements SettingsDialog.SettingsListener {
    public Tuning tuning;
    public WaveGenerator generator;
    public int note = 69;
    public int mode = 1;
    public SettingsDialog dialog;
    public boolean playing = false;
    public DialogState(Tuning tuning, int sampleRate) {
        super();
        this.tuning = tuning;
        generator = new WaveGenerator(sampleRate, 512);
    }

    @Override
    public int getNote() {
        return note;
    }

    // the generator plays the note at once
    @Override
    public void setNote(int midiNote) {
        note = midiNote;
        // A stretch of 0 cents is passed, so each partial's frequency comes only from the note
        // frequency and the partial's index.
        generator.setHarmonics(tuning.noteFrequency(note), 0.0d);
    }

    @Override
    public void stop() {
        playing = false;
        generator.stop();
    }

}
