package ru.jalsator.easycamera.app_settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.jalsator.easycamera.R;

// The app's settings: keep_screen_on ("0" never, "1" on Wi-Fi, "2" always) and record_video_audio
// ("0" with audio, "1" without), read by CamerasView.
public class AppSettingsFragmentsActivity extends AppCompatActivity {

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
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new AppSettingsFragments()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
