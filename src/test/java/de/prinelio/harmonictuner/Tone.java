/*
 * Synthesises a tone of summed partials for Robolectric's AudioRecord as 16-bit little-endian PCM,
 * with one sample copied to every channel. get adopts each new recorder's rate and channel count.
 * readInByteArray fills the buffer from next under the object's lock, then sleeps until those
 * frames are due in real time. Tests set the volatile fields from another thread.
 */
package de.prinelio.harmonictuner;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Host stand-in for the microphone: a tone of partials written as 16-bit PCM, paced at real time.
 * Partial n (1-based) sounds at n f sqrt(1 + B n^2), shifted by cents[n-1], with level levels[n-1]
 * falling by decay[n-1] dB/s from the last onset.
 */
public class Tone implements ShadowAudioRecord.AudioRecordSource, ShadowAudioRecord.AudioRecordSourceProvider {
    public volatile double frequency;
    public volatile double amplitude = 0.3;
    public volatile double[] levels = {1, .5, .33, .25, .2, .17};
    public volatile double[] cents = new double[0];
    public volatile double inharmonicity;
    public volatile double[] decay;
    private int rate = 48000, channels = 1;
    private long onset, written, started;
    /**
     * Indexed by partial number from 1, so levels may hold at most 31 entries.
     */
    private final double[] phases = new double[32];
    private AudioRecord recorder;

    public Tone(double frequency) {
        this.frequency = frequency;
    }

    public static Tone install(double frequency) {
        Tone tone = new Tone(frequency);
        ShadowAudioRecord.setSourceProvider(tone);
        return tone;
    }

    /** A new note: its decay starts again. */
    public synchronized void play(double f) {
        frequency = f;
        // Waits for the lock that a buffer fill holds, so the decay restarts between buffers.
        onset = written;
    }

    public void silence() {
        amplitude = 0;
    }

    @Override
    public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord recorder) {
        if (recorder != this.recorder) {
            this.recorder = recorder;
            rate = recorder.getSampleRate();
            channels = recorder.getChannelCount();
            // Counts the frames already written as past: 48000 written at 48000 Hz puts started
            // one second back, so the next read is not delayed.
            started = System.nanoTime() - written * 1000000000L / rate;
        }
        return this;
    }

    @Override
    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        int frames = size / (2 * channels);
        synchronized (this) {
            for (int i = 0; i < frames; i++) {
                // Clamped because a negative decay can push the sum past full scale.
                short v = (short) Math.max(-32768, Math.min(32767, Math.round(32767 * next())));
                for (int c = 0; c < channels; c++) {
                    int at = offset + 2 * (i * channels + c);
                    data[at] = (byte) v;
                    data[at + 1] = (byte) (v >> 8);
                }
            }
        }
        // Nanoseconds until the written frames have played: 4800 frames at 48000 Hz are due 100 ms
        // after started.
        long due = started + written * 1000000000L / rate - System.nanoTime();
        if (due > 0) {
            try {
                Thread.sleep(due / 1000000, (int) (due % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return frames * 2 * channels;
    }

    private double next() {
        double t = (written++ - onset) / (double) rate, sum = 0, norm = 0;
        double[] lv = levels, ct = cents, dc = decay;
        for (int n = 1; n <= lv.length; n++) {
            double f = n * frequency * Math.sqrt(1 + inharmonicity * n * n);
            if (n <= ct.length) f *= Math.pow(2, ct[n - 1] / 1200);
            phases[n] = (phases[n] + 2 * Math.PI * f / rate) % (2 * Math.PI);
            double a = lv[n - 1] * (dc != null && n <= dc.length ? Math.pow(10, -dc[n - 1] * t / 20) : 1);
            sum += a * Math.sin(phases[n]);
            // norm sums the undecayed levels, so the mix peaks at amplitude at most while decay is
            // non-negative; the default levels sum to 2.45.
            norm += lv[n - 1];
        }
        return norm > 0 ? amplitude * sum / norm : 0;
    }
}
