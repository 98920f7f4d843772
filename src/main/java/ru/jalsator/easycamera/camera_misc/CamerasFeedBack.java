/*
 * Builds a feedback form in code: a text field of at least five lines above a send button. A tap
 * puts the app name as subject and the typed text as body into a plain-text ACTION_SEND intent,
 * and the user picks the receiving app from a chooser titled with the feedback menu label.
 */
package ru.jalsator.easycamera.camera_misc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.jalsator.easycamera.R;
import ru.jalsator.easycamera.UpArrowActivity;

// The user writes a message and sends it through the system's share.
public class CamerasFeedBack extends UpArrowActivity implements View.OnClickListener {

	/**
	 * Kept as a field so onClick reads the text as it is at the moment of the tap.
	 */
	EditText feedbackText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		feedbackText = new EditText(this);
		feedbackText.setHint(R.string.feedback_hint);
		feedbackText.setMinLines(5);
		layout.addView(feedbackText);
		Button send = new Button(this);
		send.setText(R.string.feedback_send);
		send.setOnClickListener(this);
		layout.addView(send);
		setContentView(layout);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
		// No check on the text, so an empty message is handed on too.
		startActivity(Intent.createChooser(intent, getString(R.string.menu_feedback)));
	}
}
