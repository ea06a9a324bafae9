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

}
