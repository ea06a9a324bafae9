/*
 * Maps a page layout resource to its string resources and to the Page subclass that shows it. A
 * first switch builds a seven-entry id array: the layout, the two ids passed in, then title, help
 * title, help text and an unrestricted-label string. A second switch on the same layout picks the
 * class. Each result is a PageSpec that always carries the id array, but holds a page only when
 * unlocked is non-zero. An unknown layout falls back to the NN strings and a base Page.
 */
package app.tuner.ui;

import android.app.Activity;
import android.view.ViewGroup;

import de.prinelio.harmonictuner.MainActivity;
import de.prinelio.harmonictuner.free.R;

public class MainPageFactory extends PageFactory {
    /**
     * The case labels are R.layout constants, so they must be compile-time constants for the
     * switch to compile.
     */
    @Override
    public PageSpec createPage(MainActivity mainActivity, Activity showingActivity, ViewGroup parent, int styleRes, int firstId, int secondId, int unlocked) {

        // Stays null only when no case below matches, which is how an unknown layout is detected
        // at the check further down.
        int[] resIds = null;
        // Any non-zero value counts as unlocked; zero still yields the ids, so callers can show a
        // title and help for a page that has no view.
        boolean hasUnlocked = unlocked != 0;

        // Every array keeps the same order (layout, firstId, secondId, title, help title, help
        // text, unrestricted), so readers can index them by position.
        switch( styleRes) {

            case R.layout.mainpage_tuner_tempdetect:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleTempDetect, R.string.MsgHelpTempHistTitle,
                        R.string.MsgHelpTempHistText, R.string.unrestrictedTempHist
                }; break;

            // Shares the generic MsgHelpTitle and MsgHelpText pair, as do the dev and
            // protocol_tempdetect layouts and the fallback.
            case R.layout.mainpage_tuner_stretchhist:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleStretchHist, R.string.MsgHelpTitle,
                        R.string.MsgHelpText, R.string.unrestrictedStretchHist
                }; break;

            case R.layout.mainpage_tuner_simple:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleSimple, R.string.MsgHelpSimpleTitle,
                        R.string.MsgHelpSimpleText, R.string.unrestrictedSimple
                }; break;

            // Same help strings as stretchhist; only the title and unrestricted strings differ.
            case R.layout.mainpage_tuner_dev:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleDev, R.string.MsgHelpTitle,
                        R.string.MsgHelpText, R.string.unrestrictedDev
                }; break;

            case R.layout.mainpage_tuner_cthist:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleHist, R.string.MsgHelpSpectrumTitle,
                        R.string.MsgHelpSpectrumText, R.string.unrestrictedHist
                }; break;

            case R.layout.mainpage_tempeditor:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleTempEditor, R.string.MsgHelpTempEditTitle,
                        R.string.MsgHelpTempEditText, R.string.unrestrictedTempEditor
                }; break;

            // The help strings come from the RefPitch pair rather than a pair named after this
            // layout.
            case R.layout.mainpage_tuner_cthist_longtime:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleHistSlow, R.string.MsgHelpRefPitchTitle,
                        R.string.MsgHelpRefPitchText, R.string.unrestrictedHistSlow
                }; break;

            // Generic help strings again, paired with a layout-specific title.
            case R.layout.mainpage_protocol_tempdetect:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleProtocolTempDetect, R.string.MsgHelpTitle,
                        R.string.MsgHelpText, R.string.unrestrictedProtocolTemp
                }; break;

            case R.layout.mainpage_protocol_detune:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleProtocolTune, R.string.MsgHelpProtocolDetuneTitle,
                        R.string.MsgHelpProtocolDetuneText, R.string.unrestrictedProtocolTune
                }; break;

            case R.layout.mainpage_protocol_inharm:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleProtocolInharm, R.string.MsgHelpProtocolInharmTitle,
                        R.string.MsgHelpProtocolInharmText, R.string.unrestrictedProtocolInharm
                }; break;

            case R.layout.mainpage_protocol_guitsetup:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleGuitarSetup, R.string.MsgHelpGuitarSetupTitle,
                        R.string.MsgHelpGuitarSetupText, R.string.unrestrictedGuitarSetup
                }; break;

            case R.layout.mainpage_decay_bars:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleSustainBars, R.string.MsgHelpSustainBarsTitle,
                        R.string.MsgHelpSustainBarsText, R.string.unrestrictedSustainBars
                }; break;

            case R.layout.mainpage_decay_chart:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleSustainGraphs, R.string.MsgHelpSustainGraphsTitle,
                        R.string.MsgHelpSustainGraphsText, R.string.unrestrictedSustainGraphs
                }; break;

            case R.layout.mainpage_decay_protocol:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleSustainProtocol, R.string.MsgHelpSustainProtocolTitle,
                        R.string.MsgHelpSustainProtocolText, R.string.unrestrictedSustainProtocol
                }; break;

            case R.layout.mainpage_tuner_strobe:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleStrobe, R.string.MsgHelpStrobeTitle,
                        R.string.MsgHelpStrobeText, R.string.unrestrictedStrobe
                }; break;

            case R.layout.mainpage_harmbars_level:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleBarsLevel, R.string.MsgHelpLevelBarsTitle,
                        R.string.MsgHelpLevelBarsText, R.string.unrestrictedBarsLevel
                }; break;

            case R.layout.mainpage_harmbars_detune:
                resIds = new int[] { styleRes, firstId, secondId, R.string.titleBarsTune, R.string.MsgHelpDetuneBarsTitle,
                        R.string.MsgHelpDetuneBarsText, R.string.unrestrictedBarsTune
                }; break;

        }

        // Reached with null only for a layout outside all cases above. Such a layout gets the
        // generic NN title and help and a plain Page.
        if( resIds == null) {
            resIds = new int[]{ styleRes, firstId, secondId, R.string.titleNN, R.string.MsgHelpTitle, R.string.MsgHelpText, R.string.unrestrictedNN };
            // A page is built only when unlocked; otherwise the spec holds null with the fallback
            // ids.
            return new PageSpec( hasUnlocked ? new Page(mainActivity, showingActivity, parent, resIds) : null, resIds);
        }
        // Covers the same seventeen layouts as the first switch, so each layout that produced ids
        // returns from one of these cases.
        switch( styleRes) {

            case R.layout.mainpage_tuner_tempdetect:
                // The tempdetect tuner layout is shown by TunerDisplay. Each case passes the array
                // built above, so the page receives its own layout and strings.
                return new PageSpec( hasUnlocked ? new TunerDisplay(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tuner_stretchhist:
                return new PageSpec( hasUnlocked ? new StretchHistPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tuner_simple:
                // The simple and dev layouts both use SimplePage and differ only in the ids
                // passed.
                return new PageSpec( hasUnlocked ? new SimplePage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tuner_dev:
                return new PageSpec( hasUnlocked ? new SimplePage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tuner_cthist:
                return new PageSpec( hasUnlocked ? new HistPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tempeditor:
                return new PageSpec( hasUnlocked ? new TemperamentEditor(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tuner_cthist_longtime:
                // The long-time history layout uses CtHistPage, while the plain cthist layout
                // above uses HistPage.
                return new PageSpec( hasUnlocked ? new CtHistPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_protocol_tempdetect:
                // The protocol tempdetect layout is shown by ZoomPage, not by a protocol class.
                return new PageSpec( hasUnlocked ? new ZoomPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_protocol_detune:
                // Detune and inharm share ProtocolPage and differ only through resIds.
                return new PageSpec( hasUnlocked ? new ProtocolPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_protocol_inharm:
                return new PageSpec( hasUnlocked ? new ProtocolPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_protocol_guitsetup:
                // The guitar-setup protocol layout is shown by ScaleEditorPanel.
                return new PageSpec( hasUnlocked ? new ScaleEditorPanel(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_decay_bars:
                // The decay layouts map to three different classes: LevelPage, HarmonicsPage and
                // ProtocolPanel.
                return new PageSpec( hasUnlocked ? new LevelPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_decay_chart:
                return new PageSpec( hasUnlocked ? new HarmonicsPage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_decay_protocol:
                return new PageSpec( hasUnlocked ? new ProtocolPanel(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_tuner_strobe:
                return new PageSpec( hasUnlocked ? new StrobePage(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_harmbars_level:
                // The two harmbars layouts get separate panel classes.
                return new PageSpec( hasUnlocked ? new LevelBarsPanel(mainActivity, showingActivity, parent, resIds) : null, resIds);

            case R.layout.mainpage_harmbars_detune:
                return new PageSpec( hasUnlocked ? new DetuneBarsPanel(mainActivity, showingActivity, parent, resIds) : null, resIds);

        }

        // Same shape as the fallback: a base Page when unlocked, null otherwise, with the current
        // ids.
        return new PageSpec( hasUnlocked ? new Page(mainActivity, showingActivity, parent, resIds) : null, resIds);
    }
}
