package app.tuner.ui;

public class DialogState implements SettingsDialog.SettingsListener {
    public Tuning temperature;
    public WaveGenerator generator;
    public int defaultCt = 69;
    public int mode = 1;
    public SettingsDialog dialog;
    public boolean locked = false;
    public DialogState(Tuning temperature, int sampleRate) {
        super();
        this.temperature = temperature;
        generator = new WaveGenerator(sampleRate, 512);
    }

    @Override
    public int getNote() {
        return defaultCt;
    }

    // the generator plays the note at once
    @Override
    public void setNote(int midiNote) {
        defaultCt = midiNote;
        generator.setHarmonics(temperature.noteFrequency(defaultCt), 0.0d);
    }

    @Override
    public void stop() {
        locked = false;
        generator.stop();
    }

}
