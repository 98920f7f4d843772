/*
 * Shows the help text in a padded TextView inside a ScrollView, so text longer than the screen
 * scrolls.
 */
package ru.jalsator.easycamera.camera_misc;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.jalsator.easycamera.R;
import ru.jalsator.easycamera.UpArrowActivity;

// How to add a camera and use the views.
public class CamerasHelp extends UpArrowActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		helpText.setPadding(24, 24, 24, 24);
		helpText.setText(R.string.help_text);
		// A ScrollView takes one direct child, here the TextView.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
