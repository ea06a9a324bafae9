/*
 * Gives fixed answers for the two output properties, 48000 for the sample rate and 256 frames per
 * buffer, so audio setup gets numbers; any other key still returns null.
 */
package de.prinelio.harmonictuner;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Host stand-in: the device's output properties, which Robolectric's AudioManager answers with null. */
@Implements(AudioManager.class)
public class ShadowDeviceAudio extends ShadowAudioManager {
    @Implementation
    protected String getProperty(String key) {
        if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key)) return "48000";
        if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key)) return "256";
        return null;
    }
}
