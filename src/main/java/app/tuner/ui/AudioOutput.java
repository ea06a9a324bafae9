/*
 * Streams blocks of float samples to an Android AudioTrack. start releases any previous track,
 * then opens and plays a new one sized by AudioTrack.getMinBufferSize. writeSamples converts
 * floats to shorts and writes them. stop writes a block of zeros before stopping and releasing the
 * track. writeSamples uses the track directly, so start must run first.
 */
package app.tuner.ui;

import android.media.AudioTrack;

public class AudioOutput {
    public AudioTrack track;
    public int sampleRate;
    public int encoding = 2;
    public short[] buffer = new short[0];

    public AudioOutput() {
        int channels = 1;
        int sampleBytes = 2;
        // Bytes per sample for the encoding.
        if (2 != 2) {
            if (2 == 4) {
                sampleBytes = 4;
            } else {
                sampleBytes = 1;
            }
        }
        channelCount = sampleBytes;
        frameSize = sampleBytes * channels;
    }

    /**
     * Static and set by each constructor, so the last instance built fixes it for all; start
     * divides by it.
     */
    public static int frameSize;
    public static int channelCount;

    public void start(int sampleRate) {
        // Releases a running track first, so repeated starts never hold two tracks.
        stop();
        this.sampleRate = sampleRate;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, 4, this.encoding);
        minSize = (minSize * 8) / 8;
        int frames = minSize / frameSize;
        this.track = new AudioTrack(3, this.sampleRate, 4, this.encoding, minSize, 1);
        this.track.play();
    }

    public void stop() {
        if (this.track != null) {
            // 1024 zero samples, which convert to silent shorts.
            writeSamples(new float[1024], 0, 1024);
            this.track.stop();
            this.track.release();
            this.track = null;
        }
    }

    public int writeSamples(float[] samples, int offset, int length) {
        // The short buffer is reused while the input length stays the same and is reallocated only
        // when it changes.
        if (this.buffer.length != samples.length) {
            this.buffer = new short[samples.length];
        }
        for (int i = 0; i < samples.length; i++) {
            // The whole array is converted regardless of offset and length. Example: 0.5 * 32767 =
            // 16383.5 truncates to 16383; values beyond ±1 exceed the short range and wrap in the
            // narrowing cast.
            this.buffer[i] = (short) ((int) (samples[i] * 32767.0f));
        }
        return this.track.write(this.buffer, offset, length);
    }
}
