/*
 * Hosts the app's settings screen: the activity puts a PreferenceFragment built from the
 * app_settings XML into the content area, and the up arrow it inherits closes the screen.
 */
package ru.jalsator.easycamera.app_settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ru.jalsator.easycamera.R;
import ru.jalsator.easycamera.UpArrowActivity;

// The app's settings: keep_screen_on ("0" never, "1" on Wi-Fi, "2" always) and record_video_audio
// ("0" with audio, "1" without), read by CamerasView.
public class AppSettingsFragmentsActivity extends UpArrowActivity {

	public static class AppSettingsFragments extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.app_settings);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, because after a restore the fragment manager has already put the
		// fragment back, and replacing it again would build a new one.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new AppSettingsFragments()).commit();
	}
}
