package ru.jalsator.easycamera.camera_settings;

import android.os.Bundle;

import ru.jalsator.easycamera.UpArrowActivity;

// Shows the ten cameras' settings screens; the up arrow goes back.
public class CamerasSettingsFragmentsActivity extends UpArrowActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new CamerasSettingsFragments()).commit();
	}
}
