/*
 * Shows the app name, its installed version name and the about text in one padded TextView built
 * in code, with no layout file.
 */
package ru.jalsator.easycamera.camera_misc;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ru.jalsator.easycamera.R;
import ru.jalsator.easycamera.UpArrowActivity;

// The app's name and version.
public class CamerasAbout extends UpArrowActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		// If the lookup throws, version stays empty and the line shows the name followed by a
		// space.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		TextView aboutText = new TextView(this);
		aboutText.setPadding(24, 24, 24, 24);
		aboutText.setText(getString(R.string.app_name) + " " + version + "\n" + getString(R.string.about_text));
		setContentView(aboutText);
	}
}
