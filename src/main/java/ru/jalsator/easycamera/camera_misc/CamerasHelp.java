package ru.jalsator.easycamera.camera_misc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.jalsator.easycamera.R;

// How to add a camera and use the views.
public class CamerasHelp extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TextView helpText = new TextView(this);
		helpText.setPadding(24, 24, 24, 24);
		helpText.setText(R.string.help_text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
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
