/*
 * Shows a settings row with a button that tests a camera connection and a status label beside it.
 * The row's views are built once in the constructor and reattached on each onCreateView, and
 * onBindView wires the click handler. A click sets a "connecting" text and starts an AsyncTask
 * that queries CheckCameraConnection off the UI thread; onPostExecute then maps the returned
 * integer status to a colored message. setConnectionParams supplies the host part of the URL and
 * must be called before the button is pressed.
 */
package ru.jalsator.easycamera.camera_settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.jalsator.easycamera.CheckCameraConnection;
import ru.jalsator.easycamera.R;

public class CheckCameraConnectionPreference extends Preference {
	
	static final String LOG_TAG = "myLogs";
	
	/**
	 * The views are built once as fields, so onCreateView always returns this same layout rather
	 * than inflating a new one, taken from the parent it was added to before.
	 */
	RelativeLayout layout = new RelativeLayout(getContext());
	Button button = new Button(getContext());
	TextView tvCameraStatus = new TextView(getContext());
	
	String cameraConnection;
	Context context;
	
	CheckCameraConnection checkCameraConnection = new CheckCameraConnection();
	
	public CheckCameraConnectionPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
        
        // The button needs an explicit id because the label's RIGHT_OF rule below refers to it by
        // id; without one the label would not be placed beside the button.
        button.setId(10000);
        button.setText(R.string.menu_check_connection);
        
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        button.setLayoutParams(buttonParams);
        
        RelativeLayout.LayoutParams textviewParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT);
        textviewParams.addRule(RelativeLayout.RIGHT_OF, button.getId());
        textviewParams.addRule(RelativeLayout.CENTER_VERTICAL);
        tvCameraStatus.setLayoutParams(textviewParams);
        
        layout.addView(button);
        layout.addView(tvCameraStatus);
	}
	
	public void setConnectionParams(String cameraConnection){
		this.cameraConnection = cameraConnection;
	}
	
	/**
	 * Clears the label back to empty black bold text, the state shown before any check.
	 */
	public void setInitialStatus(){
		tvCameraStatus.setText("");
		tvCameraStatus.setTextColor(Color.BLACK);
		tvCameraStatus.setTypeface(null, Typeface.BOLD);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// A view can have only one parent, so the shared layout is detached from the list it was
		// last bound into before being returned again; adding it while still attached would raise
		// an IllegalStateException.
		if (layout.getParent() != null) ((ViewGroup) layout.getParent()).removeView(layout);
		return layout;
	}

	@Override
	protected void onBindView(View view) {
		
		// The listener is reset on every bind, replacing the earlier one. Each click creates a new
		// task because an AsyncTask instance can execute only once.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tvCameraStatus.setTextColor(Color.BLACK);
				tvCameraStatus.setText(R.string.menu_check_connection_connecting);
		        IsCameraConnectedHTTP isCameraConnectedHTTP = new IsCameraConnectedHTTP();
		        isCameraConnectedHTTP.execute("http://" + cameraConnection);
			}
		});
		
		super.onBindView(view);
	}
	
	class IsCameraConnectedHTTP extends AsyncTask<String, Void, Integer>{

		@Override
        protected Integer doInBackground(String... params) {
        	// -3 is kept when no checker is present and selects the red no-internet message below;
        	// otherwise the status is the second element of the array returned by
        	// getCameraResponse.
        	int logInStatus = -3;
        	if(checkCameraConnection != null){
        		logInStatus = checkCameraConnection.getCameraResponse(context, params[0], 3000, true)[1];
        	}
			return logInStatus;
		}
		
		@Override
        protected void onPostExecute(Integer logInStatus) {
            super.onPostExecute(logInStatus);
			// Runs on the UI thread, so the label can be updated directly. A value outside these
			// six cases leaves the "connecting" text in place. 0, 1 and 2 all report success and
			// differ only in the access-level text appended.
			switch(logInStatus){
            case -1:
            	tvCameraStatus.setTextColor(Color.RED);
            	tvCameraStatus.setText(R.string.camera_wrong_login_pass_text);
            	break;
            case -2:
            	tvCameraStatus.setTextColor(Color.RED);
            	tvCameraStatus.setText(R.string.menu_check_connection_failed);
            	break;
            case 0:
            	tvCameraStatus.setTextColor(0xFF009999);
            	tvCameraStatus.setText(context.getResources().getString(R.string.menu_check_connection_success) + " " + context.getResources().getString(R.string.camera_connected_text_visitor));
            	break;
            case 1:
            	tvCameraStatus.setTextColor(0xFF009999);
            	tvCameraStatus.setText(context.getResources().getString(R.string.menu_check_connection_success) + " " + context.getResources().getString(R.string.camera_connected_text_operator));
            	break;
            case 2:
            	tvCameraStatus.setTextColor(0xFF009999);
            	tvCameraStatus.setText(context.getResources().getString(R.string.menu_check_connection_success) + " " + context.getResources().getString(R.string.camera_connected_text_admin));
            	break;
            case -3:
            	tvCameraStatus.setTextColor(Color.RED);
            	tvCameraStatus.setText(R.string.menu_check_connection_no_inet);
            	break;
            }
		}
	}
}
