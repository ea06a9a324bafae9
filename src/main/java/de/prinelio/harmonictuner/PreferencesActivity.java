/*
 * Shows the settings screen in a portrait-locked activity whose action bar offers an up button,
 * hosting a preference fragment that fills the content area. The fragment builds its list from XML
 * preference resources, always loading the base set first and the advanced set last. Page-specific
 * groups go between them only when AppSettings reports a matching main page enabled.
 */
package de.prinelio.harmonictuner;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import app.tuner.ui.AppSettings;

import de.prinelio.harmonictuner.free.R;

public class PreferencesActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The static rotate flag is read only here, so a change to it shows only after the
		// activity is created again.
		setRequestedOrientation(AppSettings.rotateScreen180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The action bar can be absent under some themes, so both calls are guarded.
		if(getActionBar() != null){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button simply finishes this activity, returning to whichever one is below it on
		// the task's back stack.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public static class PreferencesFragment extends PreferenceFragment {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Each call appends its preferences after the earlier ones, so the order of these
			// calls is the order on screen.
			addPreferencesFromResource(R.xml.preferences);
			
			// only add the settings of pages that are in use
			if(AppSettings.isPageEnabled(R.layout.mainpage_decay_bars) || AppSettings.isPageEnabled(R.layout.mainpage_harmbars_level)
					|| AppSettings.isPageEnabled(R.layout.mainpage_harmbars_detune)){
				addPreferencesFromResource(R.xml.preferences_harmbars);
			}
			if(AppSettings.isPageEnabled(R.layout.mainpage_tuner_strobe)){
				addPreferencesFromResource(R.xml.preferences_strobe);
			}
			if(AppSettings.isPageEnabled(R.layout.mainpage_tuner_cthist) || AppSettings.isPageEnabled(R.layout.mainpage_tuner_cthist_longtime)){
				addPreferencesFromResource(R.xml.preferences_spectrum);
			}
			if(AppSettings.isPageEnabled(R.layout.mainpage_protocol_detune) || AppSettings.isPageEnabled(R.layout.mainpage_protocol_inharm)
					|| AppSettings.isPageEnabled(R.layout.mainpage_protocol_guitsetup)){
				addPreferencesFromResource(R.xml.preferences_intonation);
			}
			// The guitar setup page enables both the intonation group and this one, and the decay
			// bars page likewise enables both the harmonic bars and sustain groups.
			if(AppSettings.isPageEnabled(R.layout.mainpage_protocol_guitsetup)){
				addPreferencesFromResource(R.xml.preferences_guitarsetup);
			}
			if(AppSettings.isPageEnabled(R.layout.mainpage_tuner_tempdetect)){
				addPreferencesFromResource(R.xml.preferences_tempdetect);
			}
			if(AppSettings.isPageEnabled(R.layout.mainpage_decay_chart) || AppSettings.isPageEnabled(R.layout.mainpage_decay_bars)
					|| AppSettings.isPageEnabled(R.layout.mainpage_decay_protocol)){
				addPreferencesFromResource(R.xml.preferences_sustain);
			}
			
			addPreferencesFromResource(R.xml.preferences_advanced);
		}
	}

}
