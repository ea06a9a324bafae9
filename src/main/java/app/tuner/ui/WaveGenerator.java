/*
 * Additive tone synthesizer. fillBuffer writes bufferSize samples by summing cosine partials, one
 * per index across the amplitude, frequency, phase and phaseStep arrays, with partial 0 shaped by
 * the selected waveform. setHarmonics sets each partial's frequency from a base frequency and a
 * per-partial stretch. SynthLoop fills the buffer and writes it to the sink again and again while
 * running is true, fading in the first buffer and fading out one last buffer after running is
 * cleared. stop clears running, interrupts and joins the thread, then stops the sink.
 */
package app.tuner.ui;

import app.util.MathUtil;

public class WaveGenerator {
    public float[] amplitude;
    public float[] frequency;
    public double[] phase;
    public volatile boolean running = false;
    public int sampleRate;
    public int bufferSize;
    public AudioOutput sink;
    public float[] buffer;
    public float lastSample;
    public Thread thread;
    public boolean fadeActive = false;
    public int waveform = 0;
    /**
     * fillBuffer indexes this, phase and frequency by the same partial index up to
     * amplitude.length, so all four arrays must be the same length.
     */
    public double[] phaseStep = {0.0};

    /**
     * fillSize becomes the buffer length. The defaults give one partial at 440 Hz with amplitude
     * 0.7 and phase 0.
     */
    public WaveGenerator(int sampleRate, int fillSize) {
        this.sampleRate = sampleRate;
        bufferSize = fillSize;
        phase = new double[]{0.0};
        amplitude = new float[]{0.7f};
        frequency = new float[]{440};
        buffer = new float[fillSize];
    }

    public void fillBuffer() {
        for(int iHarm = 0; iHarm < amplitude.length; iHarm++) {
            // Radians per sample. For example, partial 0 at 441 Hz with a 44100 Hz sample rate
            // advances 2π·441/44100 = π/50 per sample.
            phaseStep[iHarm] = 2 * Math.PI * frequency[iHarm] * (iHarm + 1) / sampleRate;
            // Subtracts the nearest whole number of turns, so phase 7.0 becomes about 0.717. This
            // runs once per buffer, so the phase still grows within a buffer.
            if(phase[iHarm] > (2 * Math.PI))
                phase[iHarm] -= 2 * Math.PI * Math.round(phase[iHarm] / 2 / Math.PI);   //keep phase bounded
            // Partial 0 overwrites the buffer and the later partials add onto it, so partial 0
            // must be handled first.
            if(iHarm == 0) {
                float amp = amplitude[iHarm];
                switch (waveform) {
                    case 2:
                        // The cosine shifted by 0.75 peaks at 1.75 and is squared with its sign
                        // kept. Dividing by 3.0625 = 1.75² brings that peak back to the amplitude.
                        amp=amplitude[iHarm] / 3.0625f;
                        for (int i = 0; i < bufferSize; i++) {
                            double val = Math.cos(phase[iHarm] += phaseStep[iHarm]);
                            val = val + 0.75;
                            buffer[i] = (float)((val < 0 ? -1 : 1 ) * val * val) * amp;
                        }
                        break;
                    case 3:
                        // Same signed square with a 0.1 shift, scaled by 1.21 = 1.1².
                        amp = amplitude[iHarm] / 1.21f;
                        for (int i = 0; i < bufferSize; i++) {
                            double val = Math.cos(phase[iHarm] += phaseStep[iHarm]);
                            val = val + 0.1;
                            buffer[i] = (float)((val < 0 ? -1 : 1 ) * val * val) * amp;
                        }
                        break;
                    case 4 :
                        amp = amplitude[iHarm];
                        float r = 1.3f;
                        for (int i = 0; i < bufferSize; i++) {
                            double val = Math.cos(phase[iHarm] += phaseStep[iHarm]);
                            // 0.6/(cos + 1.3) - 1 runs from about -0.74 at cos = 1 up to 1 at cos
                            // = -1.
                            buffer[i] = (float)(0.5999999f / (val + r) - 1) * amp;
                        }
                        break;
                    case 10 :
                        for (int i = 0; i < bufferSize; i++) {
                            double val = Math.cos(phase[iHarm] += phaseStep[iHarm]);
                            // Signed square of the plain cosine, scaled by the unmodified
                            // amplitude.
                            buffer[i] = (float)((val < 0 ? -1 : 1) * val * val) * amp;
                        }
                        break;
                    case 0:
                    case 1:
                        for (int i = 0; i < bufferSize; i++) {
                            double val = Math.cos(phase[iHarm] += phaseStep[iHarm]);
                            buffer[i] = amplitude[iHarm] * (float)val;
                        }
                        break;
                    default:
                        for (int i = 0; i < bufferSize; i++) {
                            double val = Math.cos(phase[iHarm] += phaseStep[iHarm]);
                            buffer[i] = amplitude[iHarm] * (float)val;
                        }
                        break;
                }
            } else for (int i = 0; i < bufferSize; i++) {
                buffer[i] += amplitude[iHarm] * (float)Math.cos(phase[iHarm] += phaseStep[iHarm]);
            }
        }
    }

    /**
     * Partial i gets (i + 1)·f·r^i, where r = centsToRatio(s). For example, f = 220 with three
     * partials gives 220, 440·r and 660·r².
     */
    public void setHarmonics(double f, double s) {
        for(int i = 0; i < amplitude.length; i++){
            frequency[i] = (float)((double)(i + 1) * f * Math.pow(MathUtil.centsToRatio(s), i));
        }
    }

    /**
     * Clears running first, interrupts the thread, waits up to 499 ms for it to end, then drops
     * the reference even if the join is interrupted. The sink is stopped last.
     */
    public void stop() {
        running = false;
        if (thread != null) {
            try {
                thread.interrupt();
                thread.join(499);
            } catch (InterruptedException ignore) {
            }
            thread = null;
        }
        if (sink != null) {
            sink.stop();
        }
    }

    public class SynthLoop implements Runnable {
        @Override
        public void run() {
            try {
                // sink must be assigned before this runs, and it is started at the generator's
                // sample rate.
                sink.start(sampleRate);
                // Loops while running. Once running is cleared, it makes one more pass only if
                // fadeActive is true, that is, after a fade-in, so that last buffer can be faded
                // out.
                while (running || (!running && fadeActive)) {
                    fillBuffer();
                    // The fade-out covers the last sampleRate/10 samples, capped at bufferSize,
                    // with level 0 on the final sample and rising backwards. At 44100 Hz and a
                    // 512-sample buffer, 4410 is capped to 512 with step 1/512.
                    if (!running) {
                        fadeActive = false;
                        int fadeTimeSamples = sampleRate / 10;
                        if (fadeTimeSamples > bufferSize) {
                            fadeTimeSamples = bufferSize;
                        }
                        float fadeStep = 1f / fadeTimeSamples;
                        int i = bufferSize - 1;
                        for (float level = 0; level < 1; i--, level += fadeStep) {
                            buffer[i] *= level;
                        }
                    }
                    // Only the first pass gets here, because fadeActive then stays true until
                    // stop. The fade-in covers sampleRate/20 samples, capped at bufferSize,
                    // starting at level 0 on sample 0.
                    if (!fadeActive && running) {
                        fadeActive = true;
                        int fadeTimeSamples = sampleRate / 20;
                        if (fadeTimeSamples > bufferSize) {
                            fadeTimeSamples = bufferSize;
                        }
                        float fadeStep = 1f / fadeTimeSamples;
                        int i = 0;
                        for (float level = 0; level < 1; i++, level += fadeStep) {
                            buffer[i] *= level;
                        }
                    }
                    lastSample = buffer[bufferSize - 1];
                    sink.writeSamples(buffer, 0, bufferSize);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on every exit, including after an exception, which the empty catch
                // swallows.
                sink.stop();
            }
        }
    }

}
