/*
 * Shows up to ten saved cameras as rows, each with a label, a connect button and a delete button,
 * followed by an add/help panel. The camera records come from the default SharedPreferences, keyed
 * by a two-digit camera number. onCreate builds every row once and gives each view an id that
 * encodes its camera number, and onClick decodes those ids back into camera numbers. onResume, a
 * configuration change and a delete each call getCameraSettings, which shows or hides rows to
 * match the stored records. FSApi is initialised in onCreate and uninitialised in onDestroy while
 * the application flag set here is still true.
 */
package ru.jalsator.easycamera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ipc.sdk.FSApi;

import java.util.Map;

import ru.jalsator.easycamera.app_settings.AppSettingsFragmentsActivity;
import ru.jalsator.easycamera.camera_misc.CamerasAbout;
import ru.jalsator.easycamera.camera_misc.CamerasFeedBack;
import ru.jalsator.easycamera.camera_misc.CamerasHelp;
import ru.jalsator.easycamera.camera_settings.CamerasSettingsFragmentsActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	final static String LOG_TAG = "myLogs";
	/**
	 * Number of rows built in onCreate; the view arrays below are sized by it, and camera n lives
	 * at index n-1.
	 */
	final static int CAMERA_NUMBERS = 10;
	/**
	 * One params object is shared and reused for the scroll view; setLayoutWeight changes only its
	 * weight.
	 */
	LinearLayout.LayoutParams params;
	/**
	 * Guard against starting CamerasView twice from repeated taps; set by connect and the matrix
	 * item, cleared in onResume.
	 */
	boolean buttonCameraConnectClicked;

	SharedPreferences spCameraSettings;

	LinearLayout llArray[] = new LinearLayout[CAMERA_NUMBERS];
	TextView cameraSettingsTextArray[] = new TextView[CAMERA_NUMBERS];
	Button cameraConnectArray[] = new Button[CAMERA_NUMBERS];
	Button cameraDeleteArray[] = new Button[CAMERA_NUMBERS];

	ScrollView cameraSettingsScrollView;
	RelativeLayout mainAddEditHelp;
	/**
	 * Refreshed on every configuration change, while screenSize is read only once in onCreate.
	 */
	int orientation;
	int screenSize;
	/**
	 * Paddings in pixels, chosen once by API level and applied to every inflated row and the
	 * add/help panel.
	 */
	int checkAPIForPaddingTopAddEditHelp, checkAPIForPaddingBottomAddEditHelp, checkAPIForPaddingTopConnDelRepeat;

	/**
	 * Left empty on normal or smaller screens so the connect and delete buttons show no text
	 * there.
	 */
	String buttonConnectText;
	String buttonDeleteText;


	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Init comes before the flag is set in the application object, because onDestroy calls
        // Uninit only while that flag is true.
        FSApi.Init();
        ((CameraAnalytics) this.getApplicationContext()).setFSApiUninitState(true);

        spCameraSettings = PreferenceManager.getDefaultSharedPreferences(this);
        
        LayoutInflater inflater = getLayoutInflater();

        LinearLayout cameraSettingsLLOuter = (LinearLayout) findViewById(R.id.cameraSettingsLLOuter);
        cameraSettingsScrollView = (ScrollView) findViewById(R.id.cameraSettingsScrollView);

        orientation = getResources().getConfiguration().orientation;
        // Masking keeps only the size class; for example a large screen compares greater than
        // NORMAL and gets the button captions.
        screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        
        if(screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        	buttonConnectText = "";
        	buttonDeleteText = "";
        }
        else {
        	buttonConnectText = getResources().getString(R.string.camera_connect);
        	buttonDeleteText = getResources().getString(R.string.camera_delete);
        }
        
    	// Width 0 lets the weight set in setLayoutWeight size the scroll view inside a horizontal
    	// LinearLayout.
    	params = new LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	setLayoutWeight();

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)    // for 2.3
        {
            checkAPIForPaddingTopConnDelRepeat = 4;

            checkAPIForPaddingTopAddEditHelp = 4;
            checkAPIForPaddingBottomAddEditHelp = 0;
        }
        else
        {
            checkAPIForPaddingTopConnDelRepeat = 0;

            checkAPIForPaddingTopAddEditHelp = 2;
            checkAPIForPaddingBottomAddEditHelp = 2;
        }

        // Runs for cameras 1 to 10 inclusive, so the array slots used are 0 to 9.
        for (int cameraIndex=1; cameraIndex<=CAMERA_NUMBERS; cameraIndex++) {
        	
        	LinearLayout mainConnDelRepeat = (LinearLayout) inflater.inflate(R.layout.main_conn_del_repeat, cameraSettingsLLOuter, false);

        	// The row id equals the camera number, which lets findViewById(n) below return the row
        	// for camera n.
        	mainConnDelRepeat.setId(cameraIndex);
            mainConnDelRepeat.setPadding(0, checkAPIForPaddingTopConnDelRepeat, 0, 0);

            TextView cameraSettingsText = (TextView) mainConnDelRepeat.findViewById(R.id.cameraSettingsText);
            cameraSettingsText.setPadding(0, 0, 0, checkAPIForPaddingTopConnDelRepeat);
            // Offsets of 100, 200 and 300 keep the ids distinct; for camera 7 the label is 107,
            // connect is 207 and delete is 307, and onClick subtracts the same offsets.
            cameraSettingsText.setId(cameraIndex+100);
            cameraSettingsText.setText(Integer.toString(cameraIndex));
            
            Button cameraSettingsButtonConnect = (Button) mainConnDelRepeat.findViewById(R.id.cameraSettingsButtonConnect);
            cameraSettingsButtonConnect.setId(cameraIndex+200);
            cameraSettingsButtonConnect.setText(buttonConnectText);

            Button cameraSettingsButtonDelete = (Button) mainConnDelRepeat.findViewById(R.id.cameraSettingsButtonDelete);
            cameraSettingsButtonDelete.setId(cameraIndex+300);
            cameraSettingsButtonDelete.setText(buttonDeleteText);

        	cameraSettingsLLOuter.addView(mainConnDelRepeat);

        	// The lookups by id run after addView, so each returns the view that was just attached
        	// for this camera.
        	llArray[cameraIndex-1] = (LinearLayout) findViewById(cameraIndex);
        	cameraSettingsTextArray[cameraIndex-1] = (TextView) findViewById(cameraIndex+100);
        	cameraConnectArray[cameraIndex-1] = (Button) findViewById(cameraIndex+200);
        	cameraConnectArray[cameraIndex-1].setOnClickListener(this);
        	cameraDeleteArray[cameraIndex-1] = (Button) findViewById(cameraIndex+300);
        	cameraDeleteArray[cameraIndex-1].setOnClickListener(this);
        }
        
        // The panel is appended after the ten rows; getCameraSettings shows it only when no camera
        // record is complete.
        mainAddEditHelp = (RelativeLayout) inflater.inflate(R.layout.main_add_edit_help, cameraSettingsLLOuter, false);
        mainAddEditHelp.setPadding(2, checkAPIForPaddingTopAddEditHelp, 2, checkAPIForPaddingBottomAddEditHelp);


        Button cameraHelp = (Button) mainAddEditHelp.findViewById(R.id.cameraHelp);
        // Ids 1001 and 1002 fall outside the 201–399 ranges that onClick reserves for camera
        // buttons.
        cameraHelp.setId(1002);
        cameraHelp.setOnClickListener(this);

        Button cameraAddEdit = (Button) mainAddEditHelp.findViewById(R.id.cameraAddEdit);
        cameraAddEdit.setId(1001);
        cameraSettingsLLOuter.addView(mainAddEditHelp);
        cameraAddEdit.setOnClickListener(this);

    }

	@Override
    protected void onResume() {
		super.onResume();
		// Clears the guard so that, after returning from CamerasView, connect works again; the
		// rows are then reread from preferences.
		buttonCameraConnectClicked = false;
        getCameraSettings();
	}
    
	@Override
	protected void onDestroy()
	{
		// Uninit runs only if the application flag that onCreate set to true is still true.
		if(((CameraAnalytics) this.getApplicationContext()).getFSApiUninitState())
			FSApi.Uninit();

		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1–6 are matched in onOptionsItemSelected; the order values place multicamera
		// (1) before add/edit (2) and the overflow items.
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 2, R.string.menu_category_root).setIcon(R.drawable.icon_add_edit_action_bar),
	    		 MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 3, R.string.menu_settings_app);
		menu.add(0, 3, 4, R.string.menu_help);
		menu.add(0, 4, 5, R.string.menu_about);
		menu.add(0, 5, 6, R.string.menu_feedback);

		MenuItemCompat.setShowAsAction(menu.add(0, 6, 1, R.string.menu_multicamera).setIcon(R.drawable.icon_multiscreen_action_bar),
	    		 MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		    case 1:
		    	// Items 1–5 only attach an intent; the framework starts an item's attached intent
		    	// when the selection is not consumed, which is the case when super is returned for
		    	// these ids.
		    	item.setIntent(new Intent(this, CamerasSettingsFragmentsActivity.class));        	
			    break;
		    case 2:
		    	item.setIntent(new Intent(this, AppSettingsFragmentsActivity.class));
		    	break;
		    case 3:
		    	item.setIntent(new Intent(this, CamerasHelp.class));
		    	break;
		    case 4:
		    	item.setIntent(new Intent(this, CamerasAbout.class));
		    	break;
		    case 5:
		    	item.setIntent(new Intent(this, CamerasFeedBack.class));
		    	break;
		    case 6:
		    	// Item 6 opens CamerasView with "matrix" in place of a camera number, behind the
		    	// same double-tap guard as the connect buttons.
		    	if(!buttonCameraConnectClicked) {
		    		buttonCameraConnectClicked = true;
			    	Intent intent = new Intent(MainActivity.this, CamerasView.class);
			    	intent.putExtra("cam_num", "matrix");
			        startActivity(intent);
		    		}
		    	break;
		    }
		return super.onOptionsItemSelected(item);
	}

	void addEditCameraSettings() {
		Intent intent = new Intent(this, CamerasSettingsFragmentsActivity.class);
	    startActivity(intent);
	}

	void cameraHelp() {
		Intent intent = new Intent(this, CamerasHelp.class);
	    startActivity(intent);
	}

    void deleteCameraSettings(int camNum) {

    	// Keys use a two-digit suffix, so camera 3 gives "camera_ip_03" and camera 10 gives
    	// "camera_ip_10".
    	String addZero     = "";
    	if(camNum < 10)    addZero     = "0";         	

		try {
			// Each key is removed through its own editor and committed synchronously before the
			// next removal.
			spCameraSettings.edit().remove("camera_name_"       +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_ip_"         +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_port_"       +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_usr_"        +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_pwd_"        +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_protokol_"   +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_fps_"   	    +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_stream_type_"+addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_flip_mirror_"+addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_ssl_"        +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_ssl_port_"   +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_aspect_"     +addZero+camNum).commit();
		    spCameraSettings.edit().remove("camera_matrix_show_"+addZero+camNum).commit();


		    // The row is hidden and the list is then rebuilt, which shows the add/help panel if
		    // this was the last complete camera.
		    llArray[camNum-1].setVisibility(View.GONE);
		    getCameraSettings();
	    }
		
		catch (Exception e) {}
    }
    
    void getCameraSettings() {
    	String camNum;
    	Boolean isCamerasExists = false;
    	// The panel is hidden up front and shown again at the end only if no complete camera is
    	// found.
    	mainAddEditHelp.setVisibility(View.GONE);

		try {
			Map<String, ?> allSettings = spCameraSettings.getAll();

			for (Map.Entry<String, ?> entry : allSettings.entrySet()) {
				if (entry.getKey().substring(0,11).equals("camera_name")) {
					// For a key such as "camera_name_04", characters 12–14 give "04"; that suffix
					// builds the related keys, and parseInt gives 4, which is slot 3.
					camNum = entry.getKey().substring(12,14);
					// A row is shown only when its ip, port and user values are all present and
					// non-empty; otherwise it is hidden.
					if(allSettings.containsKey("camera_ip_" + camNum)
					&& !allSettings.get("camera_ip_" + camNum).equals("")
					&& allSettings.containsKey("camera_port_" + camNum)
					&& !allSettings.get("camera_port_" + camNum).equals("")
					&& allSettings.containsKey("camera_usr_" + camNum)
					&& !allSettings.get("camera_usr_" + camNum).equals("")){
						// Small or normal portrait screens show only the bold name. Other screens
						// append "[ip:port]", using the SSL port when camera_ssl_ is "1" and an
						// SSL port is set. For example, name "Yard", ip "host", port 80, SSL "1"
						// and SSL port 443 display "Yard [host:443]".
						if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL && orientation == Configuration.ORIENTATION_PORTRAIT) {
							cameraSettingsTextArray[Integer.parseInt(camNum)-1].setText(Html.fromHtml("<b>" + spCameraSettings.getString("camera_name_" + camNum, "") + "</b>"));
						}
						else if(spCameraSettings.getString("camera_ssl_"+camNum, "").equals("1") && !spCameraSettings.getString("camera_ssl_port_"+camNum, "").equals("")) {
							cameraSettingsTextArray[Integer.parseInt(camNum)-1].setText(Html.fromHtml("<b>" + spCameraSettings.getString("camera_name_" + camNum, "") + "</b>" + " [" + spCameraSettings.getString("camera_ip_" + camNum, "") + ":" + spCameraSettings.getString("camera_ssl_port_"+camNum, "") + "]"));
						}
						else {
							cameraSettingsTextArray[Integer.parseInt(camNum)-1].setText(Html.fromHtml("<b>" + spCameraSettings.getString("camera_name_" + camNum, "") + "</b>" + " [" + spCameraSettings.getString("camera_ip_" + camNum, "") + ":" + spCameraSettings.getString("camera_port_"+camNum, "") + "]"));
						}
						
						isCamerasExists = true;
						llArray[Integer.parseInt(camNum)-1].setVisibility(View.VISIBLE);
					}
					else {
						llArray[Integer.parseInt(camNum)-1].setVisibility(View.GONE);
					}
				} 
			}
			
			if(!isCamerasExists)
				mainAddEditHelp.setVisibility(View.VISIBLE);
		} 
		catch (Exception e) {}
    }

	@Override
	public void onClick(final View v) {

            // Ids 201–299 are connect buttons; id 207 sends "7" as cam_num, which is not
            // zero-padded, unlike the preference keys.
            if (v.getId() >= 201 && v.getId() < 300) {
                if (!buttonCameraConnectClicked) {
                    buttonCameraConnectClicked = true;
                    Intent intent = new Intent(this, CamerasView.class);
                    intent.putExtra("cam_num", String.valueOf(v.getId() - 200));
                    startActivity(intent);
                }
            } else if (v.getId() >= 301 && v.getId() < 400) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);

                adb.setTitle(R.string.camera_delete_promt);
                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // v is final, so the dialog listener reads the clicked button's id when
                        // Yes is pressed; id 307 deletes camera 7.
                        deleteCameraSettings(v.getId() - 300);
                    }
                });

                adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                adb.show();

            } else if (v.getId() == 1001) {
                addEditCameraSettings();
            } else if (v.getId() == 1002) {
                cameraHelp();
            }
        }

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		  super.onConfigurationChanged(newConfig);
		  // Only orientation is updated here; screenSize keeps its onCreate value.
		  orientation = getResources().getConfiguration().orientation;
		  // Labels are rebuilt because small portrait screens drop the address that other layouts
		  // show.
		  getCameraSettings();
		  setLayoutWeight();
	}

	void setLayoutWeight() {
	     // The weight is 75 on larger-than-normal screens in landscape and 95 otherwise. The
	     // params are reassigned each time so that the new weight takes effect.
	     if(orientation == Configuration.ORIENTATION_LANDSCAPE && screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
	    	 params.weight = 75;
	    	 cameraSettingsScrollView.setLayoutParams(params);
	    }
	    else {
	    	params.weight = 95;
	   	 	cameraSettingsScrollView.setLayoutParams(params);
	    }
	}

}
