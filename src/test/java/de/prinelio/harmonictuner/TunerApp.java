package de.prinelio.harmonictuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import app.tuner.ui.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Starts the app as Android does, from MainActivity, and lets it run with the microphone stand-in. */
public class TunerApp {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private TunerApp(boolean microphoneGranted) {
        // frames come only when run() lets time pass: the app's animations would otherwise advance the clock
        // without end while the update loop keeps starting them, and the start would never return
        ShadowChoreographer.setPaused(true);
        Application application = RuntimeEnvironment.getApplication();
        // Without the grant, start(false) lets a test see the app run without microphone access.
        if (microphoneGranted) shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup() runs create, start and resume before the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public static TunerApp start() {
        return new TunerApp(true);
    }

    public static TunerApp start(boolean microphoneGranted) {
        return new TunerApp(microphoneGranted);
    }

    /** Lets the given seconds pass: audio arrives in real time and the main looper runs its messages. */
    public TunerApp run(double seconds) {
        // 50 ms steps: 0.5 s gives 10 steps, and 0.12 s gives 3 steps, rounded up.
        for (long ms = 0; ms < seconds * 1000; ms += 50) {
            try {
                // Real sleeping lets Tone deliver audio at its real-time pace before the looper
                // catches up by the same time.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return this;
    }

    /** Leaves the app; the settings that tests change are static: back to their defaults for the next test. */
    public static void leave(TunerApp app) {
        // A null app is allowed, so the settings are still reset when the start failed.
        if (app != null) app.controller.pause().stop().destroy();
        AppSettings.temperament.referencePitch = 440;
        AppSettings.temperament.baseCents = 0;
        AppSettings.rmsDbThreshold = -50;
    }
}
