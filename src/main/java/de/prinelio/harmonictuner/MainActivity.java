/*
 * Runs the tuner's single screen. On creation it reads saved settings and JSON-encoded protocols
 * from a private preferences file into the static AppSettings fields and the static protocol
 * lists, then builds the paging fragment, colours and controls, and creates the audio DSP and the
 * signal generator. The lifecycle drives audio: onStart, or the permission callback, starts
 * processing and runs the update loop built by setPendingAction, and onStop stops audio and the
 * generator and saves preferences. Each analysis result arrives through updateProtocols, which
 * fills the shared overlay slots, feeds the pages and animates the level bar. Settings changes
 * pass through reapplySettings, setTemperament and pushSettingsToDsp, which send values to
 * TunerAudioDsp by numeric parameter id.
 */
package de.prinelio.harmonictuner;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.BackStackRecord;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManagerImpl;
import android.support.v4.content.ContextCompat;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.util.MathUtil;
import app.text.StringUtil;
import app.tuner.ui.AppSettings;
import app.tuner.ui.AudioOutput;
import app.tuner.ui.DialogState;
import app.tuner.ui.GainSeekListener;
import app.tuner.ui.HelpDialog;
import app.tuner.ui.MainMenuListener;
import app.tuner.ui.OverlayProtocol;
import app.tuner.ui.Page;
import app.tuner.ui.PageLayouts;
import app.tuner.ui.PageMenuListener;
import app.tuner.ui.PagerFragment;
import app.tuner.ui.RefreshRunnable;
import app.tuner.ui.ShowSettingsDialog;
import app.tuner.ui.TemperamentLibrary;
import app.tuner.ui.TunerDspBridge;
import app.tuner.ui.TunerState;
import app.tuner.ui.Tuning;
import app.tuner.ui.TuningReference;
import app.tuner.ui.TuningReferenceDialog;
import app.tuner.ui.WaveGenerator;

import de.prinelio.harmonictuner.free.R;

import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives the microphone permission result and acts as the TuningReference callback. Most fields
 * are public and are handed, together with this activity, to listener and runnable classes such as
 * GainSeekListener, RefreshRunnable and UpdateLoop, which read and change them.
 */
public class MainActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, TuningReference.Callback {

    public AppSettings settings;
    /**
     * Signal generator state. It is built at the end of onCreate from the current tuning and the
     * DSP sample rate, retuned by updateSigGen, and stopped in onStop.
     */
    public DialogState signalGen;
    public TuningReference fRefPrefs;
    /**
     * Update loop that setPendingAction replaces whenever the period changes. It runs only after
     * audio processing has started, either in onStart or in the permission callback.
     */
    public Runnable pendingAction;
    /**
     * Moves the level bar's secondary progress from previousLevelDb to levelDb. setupLevelAnimator
     * rebuilds it, and updateProtocols restarts it for every analysis result.
     */
    public ValueAnimator levelAnimator;

    /**
     * Static and shared. Each onCreate replaces it and points its activity at the newest instance.
     */
    public static TemperamentLibrary temperament;
    public Handler handler;
    public Handler uiHandler;
    /**
     * Overlay slots read by the pages. Each onCreate replaces them with fresh objects before the
     * saved JSON is read, and updateProtocols fills and refreshes them.
     */
    public static OverlayProtocol protocols;
    public static OverlayProtocol decayProtocols;

    /**
     * Lists of saved protocols. They are restored entry by entry from JSON arrays of arrays in
     * onCreate.
     */
    public static ArrayList<OverlayProtocol> protocolDatabase;
    public static ArrayList<OverlayProtocol> decayProtocolDatabase;
    public static String lastMessage = "";
    // the temperament and root that the analysis suggests
    public int suggestedTemperament = 0;
    public int suggestedKey = 0;
    /**
     * Both levels start at -100 dB. toSeekProgress maps that to 0, so the bar starts empty.
     */
    public double previousLevelDb = -100.0d;
    public double levelDb = -100.0d;
    /**
     * Toggled only by toggleStartStop. While it is set, onStart leaves running false.
     */
    public boolean onHold = false;
    /**
     * activeColor is the theme attribute read in onCreate and idleColor is the third highlight
     * colour. The level animator switches the bar tint between them.
     */
    public int activeColor;
    public int idleColor;

    /**
     * Looked up in onCreate. updateTunerDisplay writes to all four, so it must not run before they
     * are found.
     */
    public TextView fRefButton;
    public TextView startStopButton;
    public TextView statusView;
    public TextView tuneLevelView;

    public SeekBar audioLevelSeekBar;
    /**
     * Created in onCreate. If its bufferValid is false at that point, the status line reports that
     * recording is unsupported.
     */
    public TunerAudioDsp audioDsp;

    // --------------- run state
    public boolean running = true;
    /**
     * onStart and onStop set these together. Only onHold decides whether onStart sets running back
     * to true.
     */
    public boolean visible = true;
    public boolean stopped = false;
    public boolean paused = false;

    /**
     * Always rebuilt in onCreate, because the field is still null at that point on a fresh
     * instance.
     */
    public PagerFragment pageFragment;

    /**
     * Shows the localised help title and text in a HelpDialog.
     */
    public static void showHelpDialog(MainActivity mainActivity) {
        String title = mainActivity.getString(R.string.MsgHelpTitle);
        String text = mainActivity.getString(R.string.MsgHelpText);
        new HelpDialog(mainActivity, title, text);
    }

    public static void showAboutDialog(MainActivity mainActivity) {
        // A fixed instant in milliseconds since the epoch. It is formatted in UTC as
        // yyyy-MM-dd-HHmmss, so the text does not depend on the device time zone.
        long buildDateTimeSecs = 1600252924271l;
        Date date = new Date(buildDateTimeSecs);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String buildDateTimeString = simpleDateFormat.format(date);

        String title = mainActivity.getString(R.string.MsgAboutTitle);
        String text = mainActivity.getString(R.string.MsgAboutText) +
                "\n\nVersion: 1.19-free\n" +
                "Build: " + buildDateTimeString +
                mainActivity.getString(R.string.CopyrightString) +
                "\n\n\n" + mainActivity.getString(R.string.MsgHelpPrivacyLicenseVersionsText);
        new HelpDialog(mainActivity, title, text);
    }

    /**
     * The order matters here. Static containers and preferences are loaded first, then the theme
     * overlay is chosen before the layout is inflated. The pager fragment is committed next, then
     * colours and views are set up, and the DSP and signal generator are created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUi();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Replacing the static containers on every creation drops protocols held from an earlier
        // instance before the saved JSON is read.
        protocols = new OverlayProtocol();
        decayProtocols = new OverlayProtocol();
        protocolDatabase = new ArrayList<>(0);
        decayProtocolDatabase = new ArrayList<>(0);

        // This reads the default shared preferences directly, with the static darkMode as
        // fallback, because the settings object does not exist yet.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darkMode_pref_key", AppSettings.darkMode))
            getTheme().applyStyle(android.R.style.ThemeOverlay_Material_Dark, true); // light text, before the views are made
        setContentView(R.layout.activity_main);
        settings = new AppSettings(this);
        AppSettings.noteNames = getResources().getStringArray(R.array.keynamesMaj);
        temperament = new TemperamentLibrary();
        temperament.activity = this;
        // Mode 0 opens a private file. Every read below falls back to the current static value
        // when its key is missing.
        SharedPreferences prefs = settings.context.getSharedPreferences("HarmonicTuner.cfg", 0);
        // a restricted start page opens page 4 instead
        AppSettings.screenPage = PageLayouts.centOffsets[AppSettings.screenPage] > 0 ? 4 : prefs.getInt("screenPage", AppSettings.screenPage);
        AppSettings.rmsDbThreshold = prefs.getFloat("rmsdbthresh", (float) AppSettings.rmsDbThreshold);
        AppSettings.temperament.referencePitch = prefs.getFloat("fRef", (float) AppSettings.temperament.referencePitch);
        AppSettings.zoomModeTune = prefs.getInt("zoomModeProtocolTune", AppSettings.zoomModeTune);
        AppSettings.zoomModeInharm = prefs.getInt("zoomModeProtocolInharm", AppSettings.zoomModeInharm);
        AppSettings.zoomModeTemphist = prefs.getInt("zoomModeProtocolTemphist", AppSettings.zoomModeTemphist);
        AppSettings.zoomCt = prefs.getInt("zoomModeProtocolTempEditor", AppSettings.zoomCt);
        AppSettings.zoomModeDecay = prefs.getInt("zoomModeProtocolDecay", AppSettings.zoomModeDecay);

        AppSettings.protocolOrder = prefs.getInt("protocolOrder", AppSettings.protocolOrder);
        AppSettings.protocolOverlayInharmonicity = prefs.getInt("protocolOverlayInharmonicity", AppSettings.protocolOverlayInharmonicity);
        AppSettings.protocolOverlayHarmonics = prefs.getInt("protocolOverlayHarmonics", AppSettings.protocolOverlayHarmonics);
        AppSettings.protocolOverlayHarmonicsAsNotes = prefs.getInt("protocolOverlayHarmonicsAsNotes", AppSettings.protocolOverlayHarmonicsAsNotes);

        // Stretch, temperament, root and ratio are restored from this file only while the
        // temperament detection page is not selectable.
        if (!AppSettings.isSelectable(R.layout.mainpage_tuner_tempdetect)) {
            AppSettings.temperament.baseCents = prefs.getFloat("fStretch", (float) AppSettings.temperament.baseCents);
            AppSettings.temperament.temperamentIndex = prefs.getInt("temperamentId", AppSettings.temperament.temperamentIndex);
            AppSettings.temperament.keyIndex = prefs.getInt("temperamentRoot", AppSettings.temperament.keyIndex);
            AppSettings.temperament.temperamentRatio = prefs.getFloat("temperamentRatio", (float) AppSettings.temperament.temperamentRatio);
        }
        AppSettings.temperamentTranspose = prefs.getInt("temperamentEstNTranspose", AppSettings.temperamentTranspose);
        AppSettings.temperamentEditorShowJust3 = prefs.getBoolean("temperamentEditorShowJust3", AppSettings.temperamentEditorShowJust3);
        AppSettings.temperamentEditorShowJust4 = prefs.getBoolean("temperamentEditorShowJust4", AppSettings.temperamentEditorShowJust4);
        AppSettings.temperamentEditorShowJust7 = prefs.getBoolean("temperamentEditorShowJust7", AppSettings.temperamentEditorShowJust7);
        AppSettings.guitSetupCustomLength = prefs.getFloat("guitSetupCustomLength", (float) AppSettings.guitSetupCustomLength);
        AppSettings.guitSetupScale = prefs.getInt("guitSetupScale", AppSettings.guitSetupScale);
        AppSettings.nHarmsDecayProtocol = prefs.getInt("nHarmsDecayProtocol", AppSettings.nHarmsDecayProtocol);

        // An empty or malformed string makes the JSONArray constructor throw a JSONException. The
        // catch ignores it, so the freshly created empty protocol stays in place.
        String dataString = prefs.getString("protocolData", "");
        try {
            JSONArray dataArray = new JSONArray(dataString);
            protocols.readProtocol(dataArray);
        } catch (JSONException e) {
         }
        dataString = prefs.getString("protocolDataDecay", "");
        try {
            JSONArray dataArray = new JSONArray(dataString);
            decayProtocols.readDecayProtocol(dataArray);
        } catch (JSONException e) {
         }
        // The list is cleared first. If a later entry fails to parse, the entries added before it
        // remain, including the one being read when the failure happened.
        dataString = prefs.getString("protocolDatabase", "");
        try {
            protocolDatabase.clear();
            JSONArray dataArray = new JSONArray(dataString);
            for (int i = 0; i < dataArray.length(); i++) {
                protocolDatabase.add(new OverlayProtocol());
                protocolDatabase.get(i).readProtocol(dataArray.getJSONArray(i));
            }
        } catch (JSONException e) {
         }
        dataString = prefs.getString("protocolDatabaseDecay", "");
        try {
            decayProtocolDatabase.clear();
            JSONArray dataArray = new JSONArray(dataString);
            for (int i = 0; i < dataArray.length(); i++) {
                decayProtocolDatabase.add(new OverlayProtocol());
                decayProtocolDatabase.get(i).readDecayProtocol(dataArray.getJSONArray(i));
            }
        } catch (JSONException e) {
        }
        dataString = prefs.getString("temperamentData", "");
        try {
            JSONArray dataArray = new JSONArray(dataString);
            temperament.loadFromJson(dataArray);
        } catch (JSONException e) {
         }
        // This runs after the raw file reads, so values loaded by loadPreferences are applied on
        // top of them.
        settings.loadPreferences();
        // The animator takes its duration from AppSettings.tuningPeriod as loaded above.
        setupLevelAnimator();
        if (savedInstanceState != null && pageFragment != null) {
            // don't set another fragment
        } else {
            // Commits the pager fragment by working directly on the support library's fragment
            // manager and transaction fields. It performs the public-static and container checks,
            // marks the transaction committed, queues it as a pending action and schedules
            // execution.
            FragmentManagerImpl fragmentManager = mFragments.mHost.mFragmentManager;
            BackStackRecord transaction = new BackStackRecord(fragmentManager);
            pageFragment = new PagerFragment();
            pageFragment.activity = this;
            pageFragment.pageIds = PageLayouts.layoutIds;
            // One null placeholder is added per page id. The pager fills these slots later, so
            // every reader of pages checks for null.
            for (int i = 0; i < pageFragment.pageIds.length; i++) {
                pageFragment.pages.add(null);
            }
            pageFragment.initialIndex = AppSettings.screenPage;
            // Page offsets above zero mark restricted pages. showPageMenu shows the same test as a
            // " (*)" suffix, and updateProtocols clears restrictions based on it.
            pageFragment.pageDelays = PageLayouts.centOffsets;

            // Every page starts unlocked, one flag per offset entry.
            pageFragment.pageUnlocked = new boolean[pageFragment.pageDelays.length];
            for (int index = 0; index < pageFragment.pageDelays.length; ++index) {
                pageFragment.pageUnlocked[index] = true;
            }
            Fragment fragment = pageFragment;
            // Anonymous classes, non-public classes and non-static member classes are rejected
            // because the fragment manager could not recreate them from saved state.
            if (fragment.getClass().isAnonymousClass()) {
                throw new IllegalStateException("Fragment " + fragment.getClass().getCanonicalName() + " must be a public static class to be  properly recreated from instance state.");
            }
            if (!Modifier.isPublic(fragment.getClass().getModifiers()) ||
                (fragment.getClass().isMemberClass() &&
                 !Modifier.isStatic(fragment.getClass().getModifiers()))) {
                throw new IllegalStateException("Fragment " + fragment.getClass().getCanonicalName() + " must be a public static class to be  properly recreated from instance state.");
            }
            fragment.mFragmentManager = transaction.mManager;
            // A fragment that already belongs to another container cannot be moved into the main
            // page container.
            if (fragment.mContainerId != 0 && fragment.mContainerId != R.id.mainpage_fragment) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment + ": was " + fragment.mContainerId + " now " + R.id.mainpage_fragment);
            }
            fragment.mContainerId = R.id.mainpage_fragment;
            fragment.mFragmentId = R.id.mainpage_fragment;
            // Queues a single operation of kind 2 for this fragment. Calling commit twice on the
            // same transaction fails.
            transaction.addOp(new BackStackRecord.Op(2, fragment));
            if (transaction.mCommitted) {
                throw new IllegalStateException("commit already called");
            }
            if (FragmentManagerImpl.DEBUG) {
             }
            transaction.mCommitted = true;
            // mAddToBackStack is never set on this new transaction, so the else branch gives it
            // index -1. Back-stack indices are handed out only under the manager's lock.
            if (transaction.mAddToBackStack) {
                FragmentManagerImpl caller = transaction.mManager;
                synchronized (caller) {
                    if (caller.mAvailBackStackIndices != null && caller.mAvailBackStackIndices.size() > 0) {
                        transaction.mIndex = caller.mAvailBackStackIndices.remove(caller.mAvailBackStackIndices.size() - 1).intValue();
                        caller.mBackStackIndices.set(transaction.mIndex, transaction);
                    } else {
                        if (caller.mBackStackIndices == null) {
                            caller.mBackStackIndices = new ArrayList<>();
                        }
                        transaction.mIndex = caller.mBackStackIndices.size();
                        caller.mBackStackIndices.add(transaction);
                    }
                }
            } else {
                transaction.mIndex = -1;
            }
            FragmentManagerImpl fragmentManager1 = transaction.mManager;
            // The state-loss check runs before the lock. A destroyed manager or one without a host
            // throws instead of queuing work.
            fragmentManager1.checkStateLoss();
            synchronized (fragmentManager1) {
                if (fragmentManager1.mDestroyed || fragmentManager1.mHost == null) {
                    throw new IllegalStateException("Activity has been destroyed");
                }
                if (fragmentManager1.mPendingActions == null) {
                    fragmentManager1.mPendingActions = new ArrayList<>();
                }
                fragmentManager1.mPendingActions.add(transaction);
                fragmentManager1.scheduleCommit();
            }
        }
        // --- setup colors
        int colorHl1, colorHl2, colorHl3Res;
        int primaryColorFg, primaryColorBg, primaryColorIa;
        Context appC = this.getApplicationContext();
        // Dark and light palettes differ only in which colour resources are read. Besides the
        // window background in dark mode, only the third highlight colour and the styled attribute
        // below are kept.
        if (AppSettings.darkMode) {
            primaryColorIa = ContextCompat.getColor(appC, R.color.iaB1);
            primaryColorFg = ContextCompat.getColor(appC, R.color.fgB1);
            primaryColorBg = ContextCompat.getColor(appC, R.color.bgB1);
            getWindow().getDecorView().setBackgroundColor(primaryColorBg); // the theme's window is light
            ContextCompat.getColor(appC, R.color.bgB2);

            colorHl1 = ContextCompat.getColor(appC, R.color.hlB1);
            colorHl2 = ContextCompat.getColor(appC, R.color.hlB2);
            colorHl3Res = R.color.hlB3;
        } else {
            primaryColorIa = ContextCompat.getColor(appC, R.color.iaA1);
            primaryColorFg = ContextCompat.getColor(appC, R.color.fgA1);
            ContextCompat.getColor(appC, R.color.fgA3);
            primaryColorBg = ContextCompat.getColor(appC, R.color.bgA1);
            ContextCompat.getColor(appC, R.color.bgA2);

            colorHl1 = ContextCompat.getColor(appC, R.color.hlA1);
            colorHl2 = ContextCompat.getColor(appC, R.color.hlA2);
            colorHl3Res = R.color.hlA3;
        }
        int colorHl3 = ContextCompat.getColor(appC, colorHl3Res);
        // Only index 2 of the style attribute array is kept, falling back to the second highlight
        // colour, and it becomes activeColor. The array is recycled, so it must not be read after
        // this point.
        TypedArray typedArray = appC.obtainStyledAttributes(null, R.styleable.StyleReader);
        typedArray.getColor(0, primaryColorFg);
        typedArray.getColor(3, primaryColorIa);
        typedArray.getColor(7, primaryColorFg);
        typedArray.getColor(8, primaryColorIa);
        typedArray.getColor(1, primaryColorBg);
        typedArray.getColor(2, colorHl1);
        int highlightColor = typedArray.getColor(2, colorHl2);

        // For configurable icons.
        typedArray.getBoolean(6, true);
        typedArray.getBoolean(5, false);

        typedArray.getInteger(4, 1);
        typedArray.recycle();
        this.idleColor = colorHl3;
        this.activeColor = highlightColor;
        // This Handler is created on the main thread, so RefreshRunnable runs on the main looper
        // after onCreate has returned.
        new Handler().post(new RefreshRunnable(this));

        statusView = (TextView) findViewById(R.id.statusView);
        audioLevelSeekBar = (SeekBar) findViewById(R.id.audioLevelThreshControl);
        // Threshold changes from the seek bar go to GainSeekListener, which receives this
        // activity.
        audioLevelSeekBar.setOnSeekBarChangeListener(new GainSeekListener(this));
        tuneLevelView = (TextView) findViewById(R.id.tuneLevelView);
        fRefButton = (TextView) findViewById(R.id.buttonSetFRef);
        startStopButton = (TextView) findViewById(R.id.buttonStartStopCapture);
        // The DSP is created after the views because the status line is written right after it.
        audioDsp = new TunerAudioDsp((AudioManager)this.getSystemService(Context.AUDIO_SERVICE), this);

        if (!audioDsp.bufferValid) {
            statusView.setText("Error: Audio recording is not supported");
        }
        // The display and the adapter refresh need the views found above and the pager fragment
        // committed earlier.
        updateTunerDisplay();
        pageFragment.refreshAdapter();
        handler = new Handler();
        uiHandler = new Handler();
        Tuning tuning = AppSettings.temperament;
        // The generator uses the DSP's sample rate, so it must be built after audioDsp. It gets
        // its own Tuning copy built from the current reference, stretch and temperament cents.
        signalGen = new DialogState(new Tuning(tuning.referencePitch, tuning.baseCents, temperament.temperamentCents), audioDsp.sampleRate);
        fRefPrefs = new TuningReference(this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes every loaded page whose layout id matches the page currently shown. Null slots are
     * skipped.
     */
    public void setFRefThis(View view) {
        PagerFragment pagerFragment = this.pageFragment;
        int pageId = pagerFragment.getCurrentPageId();
        for (int pageIndex = 0; pageIndex < pagerFragment.pages.size(); pageIndex++) {
            if ((pagerFragment.pages.get(pageIndex) != null) && (pageId == pagerFragment.pages.get(pageIndex).layoutId)) {
                pagerFragment.pages.get(pageIndex).refresh();
            }
        }
    }

    /**
     * Builds one menu item per page layout, using the page index as the item id. PageMenuListener
     * receives that id when an item is chosen.
     */
    public void showPageMenu(View view) {
        // get a wrapper so we can style menu differently
        final PagerFragment pagerProtocolStripped = this.pageFragment;
        Context context = MainActivity.this;
        Context wrapper = new ContextThemeWrapper(context, R.style.PageMenuStyle);
        PopupMenu popup = new PopupMenu(wrapper, view);
        final int currentPageIndex = pagerProtocolStripped.getCurrentIndex();
        for (int pageIndex = 0; pageIndex < PageLayouts.layoutIds.length; ++pageIndex) {
            String pageTitleString = pagerProtocolStripped.getPageTitle(PageLayouts.layoutIds[pageIndex]);
            // An offset above zero marks a restricted page, the same test used in onCreate.
            if (PageLayouts.centOffsets[pageIndex] > 0.0) {
                pageTitleString = StringUtil.concat(pageTitleString, " (*)");
            }
            popup.getMenu().add(0, pageIndex, 0, pageTitleString);
            // Only the item for the current page is made checkable and checked.
            if (pageIndex == currentPageIndex) {
                popup.getMenu().getItem(pageIndex).setChecked(true);
                popup.getMenu().getItem(pageIndex).setCheckable(true);
            }
        }
        popup.setOnMenuItemClickListener(new PageMenuListener(pagerProtocolStripped));
        popup.show();
    }

    /**
     * Starts audio when the microphone is already allowed and otherwise asks for it. It then
     * reapplies settings, refreshes the display and the DSP, and activates the saved page.
     */
    @Override
    public void onStart() {
        hideSystemUi();
        paused = false;
        // The loop is built before the permission check because both the immediate start below and
        // onRequestPermissionsResult run pendingAction.
        setPendingAction(AppSettings.tuningPeriod);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=  PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is the one onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 0);
            statusView.setText("Requesting Microphone Permission ...");
        } else {
            audioDsp.enabled = true;
            if (!audioDsp.startProcessing()) {
                statusView.setText("Error starting audio processing.");
                showToast("Error starting audio processing.");
            } else {
                // The update loop starts only when processing has started. On failure the status
                // line and a toast report it, and the loop does not run.
                pendingAction.run();
            }
        }

        // A hold set with toggleStartStop survives stop and start.
        if (!onHold) {
            running = true;
        }
        visible = true;
        stopped = false;
        reapplySettings();
        pageFragment.refreshAdapter();
        updateTunerDisplay();
        updateLevelDisplay();
        allTuningsApplied();
        pushSettingsToDsp();

        // The protocol order is sent after pushSettingsToDsp, which does not send it.
        TunerAudioDsp.setProtocolOrder(AppSettings.protocolOrder);
        pageFragment.refreshAdapter();
        PagerFragment pagerFragment = this.pageFragment;
        int screenPage = AppSettings.screenPage;
        // The page slot can still be null if the pager has not created that page yet. In that case
        // nothing is activated.
        if (pagerFragment.pages.get(screenPage) != null) {
            pagerFragment.pages.get(screenPage).activate();
        }
        super.onStart();
    }

    /**
     * Stops the signal generator and the audio DSP, records the current page and saves preferences
     * before the activity stops.
     */
    @Override
    public void onStop() {
        signalGen.playing = false;
        if (signalGen.generator != null) {
            signalGen.generator.stop();
        }
        audioDsp.stop();
        paused = true;
        running = false;
        visible = false;
        stopped = true;
        paused = true;
        // Saved here so the next onStart, and savePreferences just below, use the page that was
        // visible.
        AppSettings.screenPage = pageFragment.getCurrentIndex();
        if (settings != null) {
            settings.savePreferences();
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only a single granted result starts audio. It then follows the same start,
                    // error and loop sequence as onStart.
                    audioDsp.enabled = true;
                    if (!audioDsp.startProcessing()) {
                        statusView.setText("Error starting audio processing.");
                        showToast("Error starting audio processing.");
                    } else {
                        pendingAction.run();
                    }
                } else {
                    // Any other outcome, including a cancelled request with empty arrays, only
                    // updates the status line. audioDsp.enabled is left unchanged.
                    statusView.setText("Microphone access denied");
                }
                return;
            }
            default: {
                // Request codes other than 0 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns ulongA minus ulongB as a double. The activity argument is not read. For example, 5
     * and 2.5 give 2.5.
     */
    public static double diffAsDouble(MainActivity mainActivity, int ulongA, double ulongB) {
        double doubleA = (double) ulongA;
        return doubleA - ulongB;
    }

    /**
     * Shifts a dB value by the range d2, rounds it and clamps it to 0..d2. With d2 = 80, -30 dB
     * gives 50, -100 dB gives 0, and +5 dB gives 80.
     */
    public final int toSeekProgress(double d, double d2) {
        int i = (int) Math.round(d + d2);
        if (i < 0) {
            i = 0;
        }
        int i2 = (int) d2;
        return i > i2 ? i2 : i;
    }

    /**
     * Creates a 0-to-1 animator lasting one tuning period with a decelerating curve. Each frame it
     * interpolates the level between the previous and current result and writes it to the seek
     * bar's secondary progress.
     */
    public final void setupLevelAnimator() {
        levelAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        levelAnimator.setInterpolator(new DecelerateInterpolator(2.0f));
        levelAnimator.setDuration(AppSettings.tuningPeriod);
        // setFrameDelay is static, so the 20 ms frame delay applies to every animator in the
        // process, not only this one.
        ValueAnimator.setFrameDelay(20);
        levelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The bar uses activeColor only when the previous level was at or below -0.5 dB
                // and the current one is above it. Every other combination uses idleColor.
                audioLevelSeekBar.setSecondaryProgressTintList(ColorStateList.valueOf(previousLevelDb > -0.5d || levelDb <= -0.5d ? idleColor : activeColor));
                float fraction = (Float) valueAnimator.getAnimatedValue();
                MainActivity mainActivity2 = MainActivity.this;
                double lerp = MathUtil.lerp(mainActivity2.previousLevelDb, mainActivity2.levelDb, fraction);
                audioLevelSeekBar.setSecondaryProgress(toSeekProgress(lerp, 80.0d));
            }
        });
    }

    public void setPendingAction(int tuningPeriod) {
        // Each call builds a new UpdateLoop with the given period. Callers that change the period
        // also need to rebuild or re-time the animator, as setAnimationDuration and
        // reapplySettings do.
        pendingAction = new UpdateLoop(this, tuningPeriod);
    }

    public boolean setReferenceFreq(double frequency) {
        // Keeps the current stretch and changes only the reference.
        return setReferenceAndStretch(frequency, AppSettings.temperament.baseCents);
    }

    /**
     * Clamps the stretch to 0..maxStretch and stores it. The frequency argument is then read
     * either as an absolute pitch or as a cents offset. A value outside both ranges returns false,
     * but the stretch stored here is kept.
     */
    public boolean setReferenceAndStretch(double frequency, double stretchFactorInHarmonicCents) {
        double semiTones;
        double frequencyToUse;
        StringBuilder sb;
        double stretchHarmonic = stretchFactorInHarmonicCents > AppSettings.maxStretch ? AppSettings.maxStretch : stretchFactorInHarmonicCents;
        if (stretchHarmonic < 0.0d) {
            stretchHarmonic = 0.0d;
        }
        // tiny stretch values are stored as zero
        AppSettings.temperament.baseCents = Math.abs(stretchHarmonic) < 0.05d ? 0.0d : stretchHarmonic;
        // The current reference's cents distance from 440 Hz, divided by 100 and rounded. For
        // example, 130 cents gives 1 and -60 cents gives -1.
        semiTones = Math.round(MathUtil.ratioToCents(AppSettings.temperament.referencePitch / 440.0d) / 100.0d);
        // 200 to 700 Hz is taken as an absolute reference. It is sent to the DSP, stored, applied
        // to the generator and display, and announced in a toast.
        if (frequency <= 700.0d && frequency >= 200.0d) {
            frequencyToUse = frequency;
            TunerDspBridge.setFrequency(frequencyToUse, stretchHarmonic, 0.0d);
            AppSettings.temperament.referencePitch = frequencyToUse;
            updateSigGen();
            updateTunerDisplay();
            sb = new StringBuilder();
            sb.append("Reference: ");
            StringUtil.appendFormatted(AppSettings.temperament.referencePitch, 1.0, sb, " Hz (Stretch: ");
            StringUtil.appendFormatted(AppSettings.temperament.baseCents, 1.0, sb, " c/h)");
            showToast(sb.toString());
            return true;
        } else if (frequency <= 50.0 && frequency  >= -50.0) {
            frequencyToUse = MathUtil.centsToRatio((frequency + (semiTones * 100.0d))) * 440.0d;
            TunerDspBridge.setFrequency(frequencyToUse, stretchHarmonic, 0.0d);
            AppSettings.temperament.referencePitch = frequencyToUse;
            updateSigGen();
            updateTunerDisplay();
            sb = new StringBuilder();
            sb.append("Reference: ");
            StringUtil.appendFormatted(AppSettings.temperament.referencePitch, 1.0, sb, " Hz (Stretch: ");
            StringUtil.appendFormatted(AppSettings.temperament.baseCents, 1.0, sb, " c/h)");
            showToast(sb.toString());
            return true;
        }

        return false;
    }

    public void setFRef440(View view) {
        // Resets the reference to 440 Hz and keeps the current stretch.
        setReferenceFreq(440.0d);
    }

    /**
     * The work is posted so it runs after the current click is handled. The current tuning is
     * copied into TuningReference's static fields and the derived values are refreshed before the
     * dialog opens on them.
     */
    public void showFRefDialog(View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Tuning tuning = AppSettings.temperament;
                TuningReference.temperamentRatio = tuning.temperamentRatio;
                TuningReference.temperamentIndex = tuning.temperamentIndex;
                TuningReference.keyIndex = tuning.keyIndex;
                TuningReference.baseCents = tuning.baseCents;
                TuningReference.frequency = tuning.referencePitch;
                fRefPrefs.updateFromFrequency();
                new TuningReferenceDialog(MainActivity.this, fRefPrefs);
            }
        });
    }

    public void showMenuMain(View view) {
        Context wrapper = new ContextThemeWrapper(this, R.style.PageMenuStyle);
        // OverflowMenu inflates, wires and shows itself in its constructor, so constructing it is
        // enough.
        new OverflowMenu(this, wrapper, view);
    }

    /**
     * Lists every temperament name with its index as the item id. MainMenuListener handles the
     * choice.
     */
    public void showMenuTempSelect(final View anchor) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // get a wrapper so we can style menu differently
                Context mainC = MainActivity.this;
                Context wrapper = new ContextThemeWrapper(mainC, R.style.PageMenuStyle);
                PopupMenu popup = new PopupMenu(wrapper, anchor);
                for (int i = 0; i < temperament.allNames.size(); i++) {
                    String title;
                    title = temperament.allNames.get(i);
                    popup.getMenu().add(0, i, 0, title);
                    // The current temperament is checked only when the root key index is 0.
                    if ((i == AppSettings.temperament.temperamentIndex) && (0 == AppSettings.temperament.keyIndex)) {
                        popup.getMenu().getItem(i).setChecked(true);
                        popup.getMenu().getItem(i).setCheckable(true);
                    }
                }
                popup.setOnMenuItemClickListener(new MainMenuListener(MainActivity.this));
                popup.show();
            }
        });
    }

    /**
     * Does nothing unless both indices pass the range checks. keyIndex must be 0..11. The new
     * values are stored, sent to the DSP, applied to the library, and then the display, generator
     * and editor are refreshed.
     */
    public void setTemperament(int temperamentIndex, double temperamentRatio, int keyIndex) {
        if (temperamentIndex >= 0 && temperamentIndex <= temperament.allTemperaments.size()
            && keyIndex >= 0 && keyIndex <= 11) {
            AppSettings.temperament.temperamentIndex = temperamentIndex;
            AppSettings.temperament.keyIndex = keyIndex;
            AppSettings.temperament.temperamentRatio = temperamentRatio;
            // The DSP is updated before applyTemperament. The library's temperamentCents is copied
            // only after applyTemperament, so updateSigGen below sees the new cents.
            TunerAudioDsp.setValDouble3(74, temperamentIndex, temperamentRatio, keyIndex);
            temperament.applyTemperament(temperamentIndex, keyIndex, temperamentRatio);
            AppSettings.temperament.semitoneCents = temperament.temperamentCents;
            updateTunerDisplay();
            updateSigGen();
            pageFragment.refreshTempEditor();
        }
    }

    /**
     * Keeps the animator duration and the update loop period equal. The animator part is skipped
     * until setupLevelAnimator has run.
     */
    public void setAnimationDuration(int duration) {
        if (levelAnimator != null) {
            levelAnimator.setDuration(duration);
        }
        setPendingAction(duration);
    }

    /**
     * Writes 0 to parameter 83 and uploads each temperament array to it. It returns true only if
     * every call succeeds and the count read back equals the number of temperaments, and stops at
     * the first failure.
     */
    public boolean allTuningsApplied() {
        if (!TunerAudioDsp.setValUInt(83, 0x00)) {
            return false;
        }
        for (int index = 0; index < temperament.allTemperaments.size(); index++) {
            if (!TunerAudioDsp.setArrayDouble(83, temperament.allTemperaments.get(index))) {
                return false;
            }
        }
        return TunerAudioDsp.getValUInt(83) == temperament.allTemperaments.size();
    }

    public void refreshTemperament() {
        // Re-sends the stored temperament through the same validation and update path.
        setTemperament(AppSettings.temperament.temperamentIndex, AppSettings.temperament.temperamentRatio, AppSettings.temperament.keyIndex);
    }

    /**
     * Switches between hold and run. Only entering hold shows a toast, and the button colours are
     * refreshed in both cases.
     */
    public void toggleStartStop(View view) {
        if (!onHold) {
            running = false;
            onHold = true;
            showToast("Status: Hold");
        } else {
            running = true;
            onHold = false;
        }
        updateTunerDisplay();
    }

    /**
     * Draws the start/stop and reference buttons with the light palette in either theme. While on
     * hold, or when the reference label differs from plain 440, foreground and background are
     * swapped.
     */
    public void updateTunerDisplay() {
        boolean differentRef;
        int high = ContextCompat.getColor(getApplicationContext(), R.color.hlA1);
        int low = ContextCompat.getColor(getApplicationContext(), R.color.bgA1);
        startStopButton.setTextColor(onHold ? low : high);
        startStopButton.setBackgroundColor(onHold ? high : low);

        String refNoteName;
        double refPitch;
        double refCentsActual;
        double refOffset;
        refPitch = AppSettings.temperament.referencePitch;
        // The reference's cents distance from 440 Hz, rounded to whole hundreds. For example, 130
        // cents gives an offset of 1 and 250 cents gives an offset of 3.
        refCentsActual = MathUtil.ratioToCents(refPitch / 440.0d);
        refOffset = Math.round(refCentsActual / 100.0d);
        String offsetText = " ";
        // The number is shown only when the offset is larger than 1. An offset of 1 becomes " #"
        // and an offset of 3 becomes " 3#".
        if (Math.abs(refOffset) > 1.0) {
            offsetText = StringUtil.newBuilder(" ").append(MathUtil.formatNumber(Math.abs(refOffset), 0.0d)).toString();
        }
        String sign = "";
        if (refOffset < 0) {
            sign = StringUtil.newBuilder(offsetText).append("b").toString();
        } else if (refOffset > 0) {
            sign = StringUtil.newBuilder(offsetText).append("#").toString();
        }

        // The label is the pitch with one decimal, then "T" if a temperament other than index 0 is
        // set, "*" if the stretch is nonzero, and then the semitone sign.
        refNoteName = StringUtil.newBuilder(MathUtil.formatNumber(refPitch, 1.0))
                .append((AppSettings.temperament.temperamentIndex > 0 ? "T" : ""))
                .append((AppSettings.temperament.baseCents != 0.0d ? "*" : "")).append(sign).toString();

        // Any suffix, or any pitch other than 440, makes the label differ and highlights the
        // button.
        differentRef = !refNoteName.equals(MathUtil.formatNumber(440.0d, 1.0d));
        fRefButton.setText(refNoteName);
        fRefButton.setTextColor(differentRef ? low : high);
        fRefButton.setBackgroundColor(differentRef ? high : low);

        // The threshold is placed on the seek bar with the same +80 mapping, and its value is
        // shown in whole dB.
        audioLevelSeekBar.setProgress(toSeekProgress(AppSettings.rmsDbThreshold, 80.0d));
        tuneLevelView.setText(StringUtil.newBuilder(MathUtil.formatNumber(AppSettings.rmsDbThreshold, 0.0d)).append(" dB").toString());
    }

    public final void updateLevelDisplay() {
        // Nothing is updated until the tuner reports that it is ready. The threshold is then shown
        // and sent to the DSP.
        if (TunerAudioDsp.tunerIsReady()) {
            tuneLevelView.setText(StringUtil.newBuilder(MathUtil.formatNumber(AppSettings.rmsDbThreshold, 0.0d)).append(" dB").toString());
            TunerDspBridge.setLevelThreshold(AppSettings.rmsDbThreshold);
        }
    }

    // fills the protocol overlays from a new analysis result and refreshes the pages
    public static void updateProtocols(MainActivity mainActivity, TunerState analysis) {
        // Stores the suggested root and temperament and hands the whole result to the pager for
        // feedPages.
        mainActivity.suggestedKey = analysis.suggestedRoot;
        mainActivity.suggestedTemperament = analysis.suggestedTemperament;
        mainActivity.pageFragment.analysis = analysis;
        boolean tuningUpdated = false;
        // the slots: inharmonicity first, then the harmonics from slot first, then the harmonics as notes from slot notes
        int first = AppSettings.protocolOverlayInharmonicity > 0 ? 1 : 0;
        // For example, with inharmonicity on, 2 harmonics and 3 notes, first is 1 and notes is 3.
        // That gives slot 0, slots 1-2 and slots 3-5.
        int notes = first + AppSettings.protocolOverlayHarmonics;
        // Runs only while the overlay list is empty. The slots are created from the DSP's current
        // data, and the harmonics and notes are both filled from harmonicProtocol, which must hold
        // enough entries for both.
        if (!(MainActivity.protocols.stretchOverlay.size() > 0)) {
            if (AppSettings.protocolOverlayInharmonicity > 0) {
                MainActivity.protocols.stretchOverlay.add(TunerAudioDsp.tunerData.protocolNotes);
                MainActivity.protocols.ratioOverlay.add(TunerAudioDsp.tunerData.protocolInharmonicity);
                tuningUpdated = true;
            }
            if ((AppSettings.protocolOverlayHarmonics > 0) || (AppSettings.protocolOverlayHarmonicsAsNotes > 0)) {
                OverlayProtocol harmonicsProtocol = TunerAudioDsp.tunerData.harmonicProtocol;
                if ((harmonicsProtocol != null) && harmonicsProtocol.ratioOverlay.size() >= AppSettings.protocolOverlayHarmonics + AppSettings.protocolOverlayHarmonicsAsNotes) {
                    for (int i = 0; i < AppSettings.protocolOverlayHarmonics + AppSettings.protocolOverlayHarmonicsAsNotes; ++i) {
                        MainActivity.protocols.stretchOverlay.add(TunerAudioDsp.tunerData.protocolNotes);
                        MainActivity.protocols.ratioOverlay.add(TunerAudioDsp.tunerData.harmonicProtocol.ratioOverlay.get(i));
                    }
                    tuningUpdated = true;
                }
            }
        }
        // Refreshes existing slots in place using the layout above. Each block is updated only
        // when its source protocol exists and holds enough entries.
        if (MainActivity.protocols.ratioOverlay.size() > 0) {
            if (AppSettings.protocolOverlayInharmonicity > 0) {
                MainActivity.protocols.stretchOverlay.set(0, analysis.protocolNotes);
                MainActivity.protocols.ratioOverlay.set(0, analysis.protocolInharmonicity);
            }
            if (AppSettings.protocolOverlayHarmonics > 0) {
                OverlayProtocol harmonicsProtocol = TunerAudioDsp.tunerData.harmonicProtocol;
                if ((harmonicsProtocol != null) && harmonicsProtocol.ratioOverlay.size() >= AppSettings.protocolOverlayHarmonics) {
                    for (int i = 0; i < AppSettings.protocolOverlayHarmonics; ++i) {
                        MainActivity.protocols.stretchOverlay.set(first + i, analysis.protocolNotes);
                        MainActivity.protocols.ratioOverlay.set(first + i, TunerAudioDsp.tunerData.harmonicProtocol.ratioOverlay.get(i));
                    }
                }
            }
            if (AppSettings.protocolOverlayHarmonicsAsNotes > 0) {
                OverlayProtocol noteProtocol = TunerAudioDsp.tunerData.noteProtocol;
                if ((noteProtocol != null) && noteProtocol.ratioOverlay.size() >= AppSettings.protocolOverlayHarmonicsAsNotes) {
                    for (int i = 0; i < AppSettings.protocolOverlayHarmonicsAsNotes; ++i) {
                        MainActivity.protocols.stretchOverlay.set(notes + i, TunerAudioDsp.tunerData.noteProtocol.stretchOverlay.get(i));
                        MainActivity.protocols.ratioOverlay.set(notes + i, TunerAudioDsp.tunerData.noteProtocol.ratioOverlay.get(i));
                    }
                    tuningUpdated = true;
                }
            }
        }
        // Two fixed 16-entry tables indexed by note slot number i. protocolOverlayHarmonicsAsNotes
        // must therefore not exceed 16.
        double[] semiTones = new double[]{ 0.0, 12.0, 19.0, 24.0, 28.0, 31.0, 34.0, 36.0, 38.0, 40.0, 42.0, 43.0, 44.0, 46.0, 47.0, 48.0 };
        double[] detuneCents = new double[]{ 0.0, 0.0, 2.0, 0.0, -13.7, 2.0, -31.2, 0.0, 3.9, -13.7, -48.7, 2.0, 40.5, -31.2, -11.7, 0.0 };

        for (int i = 0; i < AppSettings.protocolOverlayHarmonicsAsNotes; ++i) {
            // Applies only when slots were filled or updated in this call. Note slot 0 keeps its
            // values, and every later note slot has its table entries added in place to each
            // element, over the length of slot 0's stretch array.
            if (tuningUpdated && (AppSettings.protocolOverlayHarmonicsAsNotes > 0) && i > 0) {
                for (int iv = 0; iv < MainActivity.protocols.stretchOverlay.get(0).length; ++iv) {
                    MainActivity.protocols.stretchOverlay.get(notes + i)[iv] += semiTones[i];
                    MainActivity.protocols.ratioOverlay.get(notes + i)[iv] += detuneCents[i];
                }
            }
        }

        // Pages are fed only after the overlays are complete.
        mainActivity.pageFragment.feedPages();

        int currentPageIndex = mainActivity.pageFragment.getCurrentIndex();
        // Restrictions are cleared only while a restricted page is showing and the result holds
        // enough notes: more than 2 for the three protocol pages, and more than 1 for the guitar
        // setup page. The buffers are cleared first, and the tuner is also reset on the protocol
        // pages.
        if (mainActivity.pageFragment.pageDelays[currentPageIndex] != 0) {
            int currentPageId = mainActivity.pageFragment.getCurrentPageId();
            boolean protocolPage =
                    currentPageId == R.layout.mainpage_protocol_inharm ||
                            currentPageId == R.layout.mainpage_decay_protocol ||
                            currentPageId == R.layout.mainpage_protocol_detune;
            if (protocolPage && analysis.protocolNotes.length > 2) {
                TunerAudioDsp.clearBuffers();
                TunerAudioDsp.resetTuner();
                mainActivity.pageFragment.clearRestriction(R.layout.mainpage_protocol_detune);
                mainActivity.pageFragment.clearRestriction(R.layout.mainpage_protocol_inharm);
                mainActivity.pageFragment.clearRestriction(R.layout.mainpage_decay_protocol);
            } else if (currentPageId == R.layout.mainpage_protocol_guitsetup) {
                if (analysis.protocolNotes.length > 1) {
                    TunerAudioDsp.clearBuffers();
                    mainActivity.pageFragment.clearRestriction(R.layout.mainpage_protocol_guitsetup);
                }
            }
        }
        if (mainActivity.tuneLevelView != null) {
            // A temperament other than index 0 puts its summary on the level view with inverted
            // colours. Otherwise the colours are restored and the text is left as it is.
            if (AppSettings.temperament.temperamentIndex > 0) {
                mainActivity.tuneLevelView.setText(MainActivity.temperament.getSummary());
                mainActivity.tuneLevelView.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.bgA1));
                mainActivity.tuneLevelView.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.hlA1));
            } else {
                mainActivity.tuneLevelView.setTextColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.hlA1));
                mainActivity.tuneLevelView.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.bgA1));
            }
        }
        // The old level becomes the animation's start. When peakDb is below -0.5 dB the level is
        // taken from rms instead; for example, rms 0.01 gives 20·log10(0.01) = -40 dB.
        mainActivity.previousLevelDb = mainActivity.levelDb;
        mainActivity.levelDb = analysis.peakDb < -0.5d ? 20.0d * Math.log10(analysis.rms) : analysis.peakDb;
        if (mainActivity.levelAnimator != null) {
            mainActivity.levelAnimator.start();
        }
    }

    public final void updateSigGen() {
        DialogState dialogState = signalGen;
        if (dialogState != null) {
            // Rebuilds the generator's tuning from the current reference, stretch and temperament
            // cents, then retunes the generator to its current note with that tuning.
            dialogState.tuning = new Tuning(AppSettings.temperament.referencePitch, AppSettings.temperament.baseCents, temperament.temperamentCents);
            dialogState.generator.setHarmonics(dialogState.tuning.noteFrequency(dialogState.note), 0.0d);
        }
    }

    /**
     * Sends the timing values, the f0 range, the temperament, the reference and stretch, the level
     * threshold and the transpose value to the DSP by parameter id, then retunes the generator.
     */
    public final void pushSettingsToDsp() {
        double sensitivity = AppSettings.ttune;
        double smoothing = AppSettings.thist;
        double averaging = AppSettings.thistSlow;
        double hold = AppSettings.tempHist;
        // Parameter 41 is sent only if all three earlier writes succeed. The later writes are sent
        // regardless.
        if (TunerAudioDsp.setValDouble(33, sensitivity) && TunerAudioDsp.setValDouble(34, smoothing)
                && TunerAudioDsp.setValDouble(35, averaging)) {
            TunerAudioDsp.setValDouble(41, hold);
        }
        TunerAudioDsp.setValDouble2(23, AppSettings.f0RangeLow, AppSettings.f0RangeHigh);
        Tuning tuning = AppSettings.temperament;
        TunerAudioDsp.setValDouble3(74, tuning.temperamentIndex, tuning.temperamentRatio, tuning.keyIndex);
        TunerDspBridge.setFrequency(tuning.referencePitch, tuning.baseCents, 0.0d);
        TunerDspBridge.setLevelThreshold(AppSettings.rmsDbThreshold);
        TunerAudioDsp.setValUInt(82, AppSettings.temperamentTranspose);
        updateSigGen();
    }

    /**
     * Re-reads preferences and reapplies everything that depends on them: window flags,
     * orientation, temperament, DSP values, loop period, pages and the animator. The animator is
     * rebuilt last so it picks up the period just loaded.
     */
    public final void reapplySettings() {
        settings.loadPreferences();
        if (AppSettings.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Portrait is kept either way. The preference only chooses the upside-down variant.
        setRequestedOrientation(AppSettings.rotateScreen180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Tuning tuning = AppSettings.temperament;
        setTemperament(tuning.temperamentIndex, tuning.temperamentRatio, tuning.keyIndex);
        pushSettingsToDsp();
        setPendingAction(AppSettings.tuningPeriod);
        pageFragment.refreshAdapter();
        pageFragment.refreshTempEditor();
        setupLevelAnimator();
    }

    public final void hideSystemUi() {
        // Immersive full screen with a stable layout. The bars return only temporarily, which is
        // why onStart and onWindowFocusChanged call this again.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Inflates the overflow menu and shows it when constructed. Every choice is handled by the
     * listener below, which always reports the click as consumed.
     */
    public class OverflowMenu extends PopupMenu {
        public MainActivity activity;
        public Context wrappedContext;

        public OverflowMenu(MainActivity mainActivity, Context context, View view) {
            super(context, view);
            this.activity = mainActivity;
            wrappedContext = context;
            getMenuInflater().inflate(R.menu.menu_popup, this.getMenu());
            MenuItem sigGenMenuItem = this.getMenu().findItem(R.id.menuSigGen);
            if (sigGenMenuItem != null) {
                // The signal generator item's check mark mirrors whether the generator is
                // currently playing.
                sigGenMenuItem.setChecked(MainActivity.this.signalGen.playing);
            }
            setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.menuAbout: {
                            showAboutDialog(MainActivity.this);
                        }
                        break;
                        case R.id.menuAudio: {
                            MainActivity mainActivity = MainActivity.this;
                            TunerAudioDsp audioDsp = mainActivity.audioDsp;
                            String audioConfigText;
                            if (audioDsp.enabled) {
                                // Runtime figures are shown only when audio is enabled. Otherwise
                                // the dialog just says that microphone access was denied.
                                double elapsedMillis = System.currentTimeMillis() - audioDsp.startTimeMillis;
                                double processedSeconds = elapsedMillis / 1000.0d;
                                int bufferCount = TunerAudioDsp.getValUInt(24);

                                double[] inCutoffs = TunerAudioDsp.getArrayDouble(84);
                                String inCutoffValues = "";
                                for (int i = 0; i < inCutoffs.length; i++) {
                                    inCutoffValues = StringUtil.newBuilder(inCutoffValues).append(MathUtil.formatNumber(inCutoffs[i])).append(" ").toString();
                                }

                                StringBuilder sb = StringUtil.newBuilderWith("", "Audio System Ready: ");
                                sb.append(audioDsp.bufferValid ? "Yes" : "No");
                                sb.append("\nAudio Engine Status: ");
                                sb.append(audioDsp.recorderCreated ? "OK" : "Error");
                                sb.append("\nAudio Recorder Status: ");
                                sb.append(!audioDsp.recorderOk ? "Error" : "OK");
                                sb.append("\nRunning: ");
                                sb.append(!audioDsp.running.booleanValue() ? "No" : "Yes");
                                sb.append("\n\nSample Rate (Hz): ");
                                sb.append(audioDsp.sampleRate);
                                sb.append("\nAudio Input Mode / Channel: ");
                                sb.append(AppSettings.audioChannelMode);
                                sb.append(" / ");
                                sb.append(AppSettings.audioChannel);
                                sb.append("\nBuffer Size: ");
                                sb.append(audioDsp.framesPerBuffer);
                                sb.append("\nBuffer rate calc. (B/s): ");
                                // The expected buffer rate is the sample rate divided by the
                                // buffer size. For example, 44100 Hz with 1024 frames gives about
                                // 43.07 buffers per second.
                                double processedSampleCount = audioDsp.sampleRate;
                                double framesPerBufferD = audioDsp.framesPerBuffer;
                                sb.append(MathUtil.formatNumber(processedSampleCount / framesPerBufferD, 2.0d));
                                sb.append("\nProcessed Buffers: ");
                                sb.append(bufferCount);
                                sb.append("\nProcessing Time (s): ");
                                StringUtil.appendFormatted(processedSeconds, 1.0, sb, "\nBuffer rate (B/s): ");
                                double bufferCountD = bufferCount;
                                // The measured rate divides the processed buffer count by the
                                // seconds since the start time. The expected and measured figures
                                // can be compared to spot dropped buffers.
                                audioConfigText = sb.append(MathUtil.formatNumber(bufferCountD / processedSeconds, 2.0d)).append("\n\n").toString();
                            } else {
                                audioConfigText = "Microphone access denied.";
                            }
                            new HelpDialog(mainActivity, "Audio Status", audioConfigText);
                        }
                        break;
                        case R.id.menuHelp: {
                            showHelpDialog(MainActivity.this);
                        }
                        break;
                        case R.id.menuHelpThis: {
                            MainActivity mainActivity;
                            int currentPageIndex;
                            mainActivity = MainActivity.this;
                            currentPageIndex = mainActivity.pageFragment.getCurrentIndex();
                            // Help is shown only for a page that has been created. Restricted
                            // pages get an extra paragraph first, naming the variants where the
                            // feature is unrestricted.
                            if ((mainActivity.pageFragment.pages.get(currentPageIndex) != null)) {
                                Page p = mainActivity.pageFragment.pages.get(currentPageIndex);
                                String restrictText = p.restrictLevel > 0 ? StringUtil.newBuilder("(Feature is unrestricted in Harmonic Tuner app variants: ").append(p.activity.getString(p.unrestrictedTextId)).append(")\n\n").toString() : "";
                                new HelpDialog(p.activity, p.activity.getString(p.helpTitleId), StringUtil.newBuilder(restrictText).append(p.activity.getString(p.helpTextId)).toString());
                            }
                        }
                        break;
                        case R.id.menuQuit: {
                            // Finishing runs the normal stop path, which saves preferences.
                            activity.finish();
                        }
                        break;
                        case R.id.menuSettingsDefault: {
                            MainActivity mainActivity = activity;
                            // Clears the default shared preferences and commits synchronously. It
                            // then rewrites every preference screen's defaults with readAgain set
                            // to true and reapplies them. The private config file read in onCreate
                            // is not cleared.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.settings.context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.clear();
                            editor.commit();
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_harmbars, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_strobe, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_spectrum, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_guitarsetup, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_tempdetect, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_sustain, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_advanced, true);
                            PreferenceManager.setDefaultValues(mainActivity.settings.context, R.xml.preferences_intonation, true);
                            mainActivity.reapplySettings();
                        }
                        break;
                        case R.id.menuSettings: {
                            // Opens the preferences screen. Changes take effect through
                            // reapplySettings on the next onStart.
                            startActivity(new Intent(wrappedContext, PreferencesActivity.class));
                        }
                        break;
                        case R.id.menuSigGen: {
                            DialogState sigGen = activity.signalGen;
                            MainActivity mainActivity = MainActivity.this;
                            // Both branches post the generator settings dialog. Only when the
                            // generator is not playing is it also retuned, given a new output, and
                            // restarted on a new synth thread, with stop called before the thread
                            // is replaced.
                            if (sigGen.playing) {
                                new Handler().post(new ShowSettingsDialog(sigGen, mainActivity));
                            } else {
                                new Handler().post(new ShowSettingsDialog(sigGen, mainActivity));
                                WaveGenerator generator = sigGen.generator;
                                if (generator != null) {
                                    sigGen.playing = true;
                                    generator.setHarmonics(sigGen.tuning.noteFrequency(sigGen.note), 0.0d);
                                    generator.sink = new AudioOutput();
                                    generator.stop();
                                    generator.running = true;
                                    generator.thread = new Thread(generator.new SynthLoop());
                                    generator.thread.start();
                                }
                            }
                        }
                        break;
                        case R.id.menuUpgrade: {
                            // Opens a fixed store listing link in a viewer.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
                        }
                        break;
                        case R.id.menuWWW: {
                            // The app name is URL-encoded into the link. If encoding throws, the
                            // name parameter is simply left out.
                            String shortName = "";
                            try {
                                shortName = "&name=" + URLEncoder.encode(MainActivity.this.getString(R.string.app_name), "utf-8");
                            }
                            catch (Exception ex) {
                            }
                            MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-site.example/?ref=app" + shortName)));
                        }
                        break;
                        default: {
                            // Any item without a case above only shows its title in a toast.
                            showToast(StringUtil.newBuilder("Unimplemented : ").append(menuItem.getTitle()).toString());
                        }
                    }
                    return true;
                }
            });
            show();
        }
    }

    public void showToast(String msg) {
        // Short toast shown on this activity's context.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
