/*
 * Builds a settings screen in code for up to ten network cameras and keeps it in step with the
 * stored preferences. onCreate creates a root screen with a blue category heading and one nested
 * screen per camera. Each nested screen holds connection, video, flip/mirror, SSL and display
 * settings, stored under keys ending in a two-digit camera number such as "_01" or "_10". Once the
 * tree exists, the fragment listens to the default SharedPreferences: edits refresh summaries,
 * mask the password, switch settings on or off by protocol, rename the nested screen and rebuild
 * that camera's test-connection string. Opening a nested screen resets its connection check and
 * makes the dialog's up button close it. Leaving the fragment shows a toast listing named cameras
 * that lack an IP, port or user.
 */
package ru.jalsator.easycamera.camera_settings;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.jalsator.easycamera.R;

/**
 * The widget fields from cameraName through categorySubScreenScreen are overwritten on each pass
 * of the building loop, so after onCreate they point at camera 10's objects. Later handlers
 * therefore look preferences up by key rather than through these fields.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CamerasSettingsFragments extends PreferenceFragment implements
        OnSharedPreferenceChangeListener, OnPreferenceClickListener {

    /**
     * Default SharedPreferences, fetched after the screen is built; used for the change listener
     * and for the completeness check in onDestroy.
     */
    SharedPreferences settings;
    EditTextPreference cameraName;
    EditTextPreference cameraIP;
    ListPreference cameraListInterval;
    EditTextPreference cameraPort;
    EditTextPreference cameraUsr;
    EditTextPreference cameraPwd; 
    ListPreference cameraFlipMirror;
    ListPreference cameraStreamType;
    ListPreference cameraProtokol;
    ListPreference cameraSSL;
    ListPreference cameraAspectRatio;
    ListPreference cameraMatrixShow;
    EditTextPreference cameraSSLPort;
    PreferenceScreen screenRoot;
    PreferenceScreen screenNested;
    PreferenceCategory categorySubScreenConnection;
    PreferenceCategory categorySubScreenVideo;
    PreferenceCategory categorySubScreenFlipMirror;
    PreferenceCategory categorySubScreenSSL;
    PreferenceCategory categorySubScreenScreen;
    PreferenceCategory category;
    Spannable spannableCategory;
    /**
     * Root adapter of the most recently built nested screen, which is camera 10's after the loop.
     * onSharedPreferenceChanged calls notifyDataSetChanged on it after text edits.
     */
    BaseAdapter userScreenListAdapter;
    /**
     * One connection-check preference per camera, indexed by camera number minus one, so camera 07
     * lives at index 6.
     */
    CheckCameraConnectionPreference[] testConnection;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	screenRoot = getPreferenceManager().createPreferenceScreen(getActivity());
        category = new PreferenceCategory(getActivity());
        spannableCategory=new SpannableString(getResources().
		getString(R.string.menu_category_root));
        // Spans from index 0 to the full length, so the whole category title is drawn blue.
        spannableCategory.setSpan(new ForegroundColorSpan(Color.BLUE), 0,
        		spannableCategory.length(), 0);
        category.setTitle(spannableCategory);
        screenRoot.addPreference(category);
        // This must come before the screen is built, because createMyPreferenceScreen fills the
        // array, one slot per camera.
        testConnection=new CheckCameraConnectionPreference[10];
        setPreferenceScreen(createMyPreferenceScreen());
    	settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// The listener is registered only after the tree and the testConnection array exist,
    	// because the handler indexes that array and looks preferences up in the screen.
    	settings.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Runs once per camera, 1 to 10, building a nested screen and adding it to screenRoot. It
     * depends on testConnection already being allocated and returns the same screenRoot created in
     * onCreate.
     */
    private PreferenceScreen createMyPreferenceScreen() {
		for (int i = 1; i <= 10; i++) {
			String addZero;
			// Pads single digits so every key suffix has two characters: i = 7 gives "_07" and i =
			// 10 gives "_10". The change and click handlers rely on this by reading the last two
			// characters of a key.
			if (i < 10) {
				addZero = "0";
			} else {
				addZero = "";
			}
			screenNested= getPreferenceManager().
					createPreferenceScreen(getActivity());
        	// The screen key carries the camera number so onPreferenceClick can find the matching
        	// testConnection slot.
        	screenNested.setKey("screen_name_" + addZero+ i);
			screenNested.setTitle("Camera " + i);
			screenNested.setOnPreferenceClickListener(this);
			// Reassigned on each pass, so the field ends up holding the last screen's adapter.
			userScreenListAdapter = (BaseAdapter) screenNested
				.getRootAdapter();
			//Connection
			categorySubScreenConnection = new PreferenceCategory(getActivity());
			categorySubScreenConnection.setTitle(R.string.menu_category_connection);
			screenNested.addPreference(categorySubScreenConnection);
        	cameraName = new EditTextPreference(getActivity());
        	cameraName.setKey("camera_name_" + addZero + i);
        	cameraName.setTitle(R.string.menu_settings_name);
        	categorySubScreenConnection.addPreference(cameraName);
        	// Summaries are read after addPreference, when the preference has joined the hierarchy
        	// and its stored value has been loaded.
        	cameraName.setSummary(cameraName.getText());
        	// When no name is stored, the summary is null and equals throws; the empty catch
        	// absorbs this and leaves the default "Camera i" title. An empty name also keeps that
        	// title.
        	try{
        	if (!cameraName.getSummary().equals("")) {
				screenNested.setTitle(cameraName.getSummary());
			}
        	}catch(Exception e){}
			cameraIP = new EditTextPreference(getActivity());
			cameraIP.setKey("camera_ip_" + addZero + i);
			cameraIP.setTitle(R.string.menu_settings_ip);
			categorySubScreenConnection.addPreference(cameraIP);
			cameraIP.setSummary(cameraIP.getText());
			cameraPort = new EditTextPreference(getActivity());
			cameraPort.setKey("camera_port_" + addZero + i);
			cameraPort.setTitle(R.string.menu_settings_port);
			categorySubScreenConnection.addPreference(cameraPort);
			cameraPort.setSummary(cameraPort.getText());
			cameraUsr = new EditTextPreference(getActivity());
			cameraUsr.setKey("camera_usr_" + addZero + i);
			cameraUsr.setTitle(R.string.menu_settings_usr);
			categorySubScreenConnection.addPreference(cameraUsr);
			cameraUsr.setSummary(cameraUsr.getText());
			cameraPwd = new EditTextPreference(getActivity());
			cameraPwd.setKey("camera_pwd_" + addZero + i);
			cameraPwd.setTitle(R.string.menu_settings_pwd);
			categorySubScreenConnection.addPreference(cameraPwd);
			// Shows one asterisk per password character: a new char array is all '\0', which
			// replace turns into '*', so "abc" becomes "***". With no stored password the summary
			// stays unset.
			if (cameraPwd.getText()!= null) {
				String chars = new String(new char[cameraPwd.getText().length()]).
						replace("\0", "*");
				cameraPwd.setSummary(chars);
			}
			testConnection[i-1]=new CheckCameraConnectionPreference(getActivity(),
					null); 
			// The string is ip:port followed by the CGI path and query. The user name is sent as
			// both usr and usrName, user and password are escaped by Uri.encode, and the query
			// ends in "&cmd=" with no value.
			testConnection[i-1].setConnectionParams(
					cameraIP.getText() + ":" + cameraPort.getText()
					+ "/cgi-bin/CGIProxy.fcgi?usr=" + Uri.encode(cameraUsr.getText())
					+ "&usrName=" + Uri.encode(cameraUsr.getText()) + "&pwd="
					+ Uri.encode(cameraPwd.getText()) + "&cmd=");
			categorySubScreenConnection.addPreference(testConnection[i-1]);
			//Video
			categorySubScreenVideo = new PreferenceCategory(getActivity());
			categorySubScreenVideo.setTitle(R.string.menu_category_video);
			screenNested.addPreference(categorySubScreenVideo);
			cameraProtokol = new ListPreference(getActivity());
			cameraProtokol.setKey("camera_protokol_" + addZero + i);
			cameraProtokol.setTitle(R.string.menu_settings_protokol);
			cameraProtokol.setEntries(R.array.protokol_entries);
			cameraProtokol.setEntryValues(R.array.protokol_values);
			categorySubScreenVideo.addPreference(cameraProtokol);
			// getEntry is null when no matching value is stored; the first entry then becomes both
			// the summary and the stored value, so every list starts with a value. Each list below
			// repeats this pattern.
			if (cameraProtokol.getEntry() == null) {
				cameraProtokol.setSummary(cameraProtokol.getEntries()[0]);
				cameraProtokol.setValueIndex(0);
			} else {
				cameraProtokol.setSummary(cameraProtokol.getEntry());
			}
			cameraListInterval = new ListPreference(getActivity());
			cameraListInterval.setKey("camera_fps_" + addZero + i);
			cameraListInterval.setTitle(R.string.menu_settings_interval);
			cameraListInterval.setEntries(R.array.fps_entries);
			cameraListInterval.setEntryValues(R.array.fps_entry_values);
			categorySubScreenVideo.addPreference(cameraListInterval);
			if (cameraListInterval.getEntry() == null) {
				cameraListInterval.setSummary(cameraListInterval.getEntries()[0]);
				cameraListInterval.setValueIndex(0);
			} else {
				cameraListInterval.setSummary(cameraListInterval.getEntry());
			}
			cameraStreamType = new ListPreference(getActivity());
			cameraStreamType.setKey("camera_stream_type_" + addZero + i);
			cameraStreamType.setTitle(R.string.menu_settings_stream_type);
			cameraStreamType.setEntries(R.array.stream_type_entries);
			cameraStreamType.setEntryValues(R.array.stream_type_values);
			categorySubScreenVideo.addPreference(cameraStreamType);
			if (cameraStreamType.getEntry() == null) {
				cameraStreamType.setSummary(cameraStreamType.getEntries()[0]);
				cameraStreamType.setValueIndex(0);
			} else {
				cameraStreamType.setSummary(cameraStreamType.getEntry());
			}
			//Flip Mirror
			categorySubScreenFlipMirror = new PreferenceCategory(getActivity());
			categorySubScreenFlipMirror.setTitle(R.string.menu_category_flip_mirror);
			screenNested.addPreference(categorySubScreenFlipMirror);
			cameraFlipMirror = new ListPreference(getActivity());
			cameraFlipMirror.setKey("camera_flip_mirror_" + addZero + i);
			cameraFlipMirror.setTitle(R.string.menu_settings_flip_mirror);
			cameraFlipMirror.setEntries(R.array.flip_mirror_entries);
			cameraFlipMirror.setEntryValues(R.array.flip_mirror_values);
			categorySubScreenFlipMirror.addPreference(cameraFlipMirror);
			if (cameraFlipMirror.getEntry() == null) {
				cameraFlipMirror.setSummary(cameraFlipMirror.getEntries()[0]);
				cameraFlipMirror.setValueIndex(0);
			} else {
				cameraFlipMirror.setSummary(cameraFlipMirror.getEntry());
			}
			//SSL
			categorySubScreenSSL = new PreferenceCategory(getActivity());
			categorySubScreenSSL.setTitle(R.string.menu_category_ssl);
			screenNested.addPreference(categorySubScreenSSL);
			cameraSSL = new ListPreference(getActivity());
			cameraSSL.setKey("camera_ssl_" + addZero + i);
			cameraSSL.setTitle(R.string.menu_settings_ssl);
			cameraSSL.setEntries(R.array.ssl_entries);
			cameraSSL.setEntryValues(R.array.ssl_values);
			categorySubScreenSSL.addPreference(cameraSSL);
			if (cameraSSL.getEntry() == null) {
				cameraSSL.setSummary(cameraSSL.getEntries()[0]);
				cameraSSL.setValueIndex(0);
			} else {
				cameraSSL.setSummary(cameraSSL.getEntry());
			}
			cameraSSLPort = new EditTextPreference(getActivity());
			cameraSSLPort.setKey("camera_ssl_port_" + addZero + i);
			cameraSSLPort.setTitle(R.string.menu_settings_ssl_port);
			categorySubScreenSSL.addPreference(cameraSSLPort);
			// An unset SSL port is stored as "443" and shown as the summary.
			if (cameraSSLPort.getText() == null) {
				cameraSSLPort.setSummary("443");
				cameraSSLPort.setText("443");
			} else {
				cameraSSLPort.setSummary(cameraSSLPort.getText());
			}
			//Screen
			categorySubScreenScreen = new PreferenceCategory(getActivity());
			categorySubScreenScreen.setTitle(R.string.menu_category_screen);
			screenNested.addPreference(categorySubScreenScreen);
			cameraAspectRatio = new ListPreference(getActivity());
			cameraAspectRatio.setKey("camera_aspect_" + addZero + i);
			cameraAspectRatio.setTitle(R.string.menu_settings_aspect_ratio);
			cameraAspectRatio.setEntries(R.array.aspect_ratio_entries);
			cameraAspectRatio.setEntryValues(R.array.aspect_ratio_values);
			categorySubScreenScreen.addPreference(cameraAspectRatio);
			if (cameraAspectRatio.getEntry() == null) {
				cameraAspectRatio.setSummary(cameraAspectRatio.getEntries()[0]);
				cameraAspectRatio.setValueIndex(0);
			} else {
				cameraAspectRatio.setSummary(cameraAspectRatio.getEntry());
			}
			
			cameraMatrixShow = new ListPreference(getActivity());
			cameraMatrixShow.setKey("camera_matrix_show_" + addZero + i);
			cameraMatrixShow.setTitle(R.string.menu_settings_matrix_show);
			cameraMatrixShow.setEntries(R.array.camera_matrix_show_entries);
			cameraMatrixShow.setEntryValues(R.array.camera_matrix_show_values);
			categorySubScreenScreen.addPreference(cameraMatrixShow);
			if (cameraMatrixShow.getEntry() == null) {
				cameraMatrixShow.setSummary(cameraMatrixShow.getEntries()[0]);
				cameraMatrixShow.setValueIndex(0);
			} else {
				cameraMatrixShow.setSummary(cameraMatrixShow.getEntry());
			}
			//Другие настройки диалога
			EditText cameraPortEdit = cameraPort.getEditText();
			cameraPortEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			EditText cameraSSLPortEdit = cameraSSLPort.getEditText();
			cameraSSLPortEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			EditText cameraPwdEdit = cameraPwd.getEditText();
			cameraPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			//Включаем настроки в зависимости от протокола
			if (cameraProtokol.getValue().equals("h264")){
				cameraListInterval.setEnabled(false);
				cameraStreamType.setEnabled(true);
				cameraSSL.setEnabled(true);
				cameraSSLPort.setEnabled(true);
			}else{
				cameraListInterval.setEnabled(true);
				cameraStreamType.setEnabled(false);
				cameraSSL.setEnabled(false);
				cameraSSLPort.setEnabled(false);
			}
			// Added to the root only once fully populated.
			screenRoot.addPreference(screenNested);
		}
		return screenRoot;
    }
    
    
    
    
	
	//событие при изменении настроек
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Finds the changed preference anywhere in the tree by key. A key not built here gives
		// null, which fails every instanceof test below, so nothing happens.
		Preference pref = findPreference(key);
		// Three independent try blocks handle text summaries, list summaries with protocol
		// switching, and name and connection updates. Each swallows its own exceptions, so a
		// failure in one does not stop the next. A key shorter than the compared prefix makes
		// substring throw and silently ends that block.
		try {
			if (pref instanceof EditTextPreference) {
				if (key.substring(0, 10).equals("camera_pwd")) {
					String chars = new String(new char[((EditTextPreference) pref).
                                           getText().length()]).replace("\0", "*");
					pref.setSummary(chars);
				} else {
					pref.setSummary(((EditTextPreference) pref).getText());
				}
			}
		} catch (Exception e) {
		}
		try {
			if (pref instanceof ListPreference) {
				pref.setSummary(((ListPreference) pref).getEntry());

				// The camera number is the key's last two characters, so "camera_protokol_04"
				// toggles "camera_fps_04", "camera_stream_type_04", "camera_ssl_04" and
				// "camera_ssl_port_04".
				if (key.substring(0, 15).equals("camera_protokol")) {
					if (((ListPreference) pref).getValue().equals("h264")) {
						getPreferenceScreen()
								.findPreference(
										"camera_fps_"
												+ key.substring(key.length() - 2,
                                        key.length())).setEnabled(false);
						getPreferenceScreen()
							.findPreference(
									"camera_stream_type_"
											+ key.substring(key.length() - 2,
											key.length())).setEnabled(true);
						getPreferenceScreen()
							.findPreference(
									"camera_ssl_"
											+ key.substring(key.length() - 2,
											key.length())).setEnabled(true);
						getPreferenceScreen()
							.findPreference(
									"camera_ssl_port_"
											+ key.substring(key.length() - 2,
											key.length())).setEnabled(true);
					} else {
						getPreferenceScreen()
								.findPreference(
										"camera_fps_"
												+ key.substring(key.length() - 2,
                                        key.length())).setEnabled(true);
						getPreferenceScreen()
							.findPreference(
									"camera_stream_type_"
											+ key.substring(key.length() - 2,
											key.length())).setEnabled(false);
						getPreferenceScreen()
							.findPreference(
									"camera_ssl_"
									+ key.substring(key.length() - 2,
									key.length())).setEnabled(false);
						getPreferenceScreen()
							.findPreference(
									"camera_ssl_port_"
									+ key.substring(key.length() - 2,
									key.length())).setEnabled(false);
					}
				}


			}
		} catch (Exception e) {
		}
		try {
			if (pref instanceof EditTextPreference) {
				// "camera_name_" is twelve characters long, so substring(12,14) extracts the
				// two-digit number, e.g. "05" from "camera_name_05".
				if (key.substring(0, 11).equals("camera_name")) {
					Preference screenPref=findPreference("screen_name_" +
									key.substring(12,14));
					// A cleared name is replaced and saved as "Camera " plus the padded number,
					// e.g. "Camera 05". This differs from the unpadded "Camera 5" title set while
					// building.
					if (pref.getSummary().equals("")) {
						EditTextPreference myPrefText =(EditTextPreference)pref;
						myPrefText.setText("Camera " +
									key.substring(12,14));
						pref.setSummary("Camera " +
								key.substring(12,14));
						screenPref.setTitle("Camera " +
								key.substring(12,14));
					}else{
						screenPref.setTitle(((EditTextPreference) pref)
								.getText());
					}
				}
				
				// Any change to IP, port, user or password rebuilds that camera's connection
				// string from the stored values, in the same form used while building. For
				// example, "camera_ip_09" parses "09" to 9 and updates slot 8.
				if (key.substring(0, 9).equals("camera_ip") ||
						key.substring(0, 11).equals("camera_port") ||
						key.substring(0, 10).equals("camera_usr") ||
						key.substring(0, 10).equals("camera_pwd")	) {
						
					testConnection[Integer.parseInt(key.substring(key.length() - 2,
							key.length()))-1].setConnectionParams(
							sharedPreferences.getString("camera_ip_"
									+ key.substring(key.length() - 2,
                                    key.length()), null) + ":"
							+ sharedPreferences.getString("camera_port_"
									+ key.substring(key.length() - 2,
                                    key.length()), null)
							+ "/cgi-bin/CGIProxy.fcgi?usr="
							+ Uri.encode(sharedPreferences.getString("camera_usr_"
									+ key.substring(key.length() - 2,
                                    key.length()), null))
							+ "&usrName="
							+ Uri.encode(sharedPreferences.getString(
									"camera_usr_"
											+ key.substring(
                                            key.length() - 2, key.length()), null))
							+ "&pwd="
							+ Uri.encode(sharedPreferences.getString("camera_pwd_"
									+ key.substring(key.length() - 2,
                                    key.length()), null)) + "&cmd=");
				}
				// Refreshes the adapter held in userScreenListAdapter so changed titles and
				// summaries are redrawn; this runs for every text preference that reaches this
				// point.
				userScreenListAdapter.notifyDataSetChanged();

			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * After super, nested screens get their dialog's up button set up. A null action bar throws
	 * the NullPointerException caught below. The method always returns false.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);

		if (preference instanceof PreferenceScreen) {
			try {
				initializeActionBar((PreferenceScreen) preference);
			} catch (NullPointerException e) {
			}
		}
		return false;
	}

	/**
	 * Does nothing if the screen has no dialog; otherwise it shows the up arrow and makes clicking
	 * it dismiss the dialog. The listener goes on the LinearLayout above a FrameLayout parent,
	 * else on that FrameLayout, else on the home view itself.
	 */
	public void initializeActionBar(PreferenceScreen preferenceScreen)
			throws NullPointerException {
		final Dialog dialog = preferenceScreen.getDialog();
		if (dialog != null) {
			final ActionBar bar = dialog.getActionBar();
			// getActionBar can return null, which throws here; onPreferenceTreeClick catches it.
			bar.setDisplayHomeAsUpEnabled(true);
			View homeBtn = dialog.findViewById(android.R.id.home);
			if (homeBtn != null) {
				OnClickListener dismissDialogClickListener = 
						new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
				ViewParent homeBtnContainer = homeBtn.getParent();
				if (homeBtnContainer instanceof FrameLayout) {
					ViewGroup containerParent = (ViewGroup) homeBtnContainer
							.getParent();
					if (containerParent instanceof LinearLayout) {
						((LinearLayout) containerParent)
								.setOnClickListener(dismissDialogClickListener);
					} else {
						((FrameLayout) homeBtnContainer)
								.setOnClickListener(dismissDialogClickListener);
					}
				} else {
					homeBtn.setOnClickListener(dismissDialogClickListener);
				}
			}
		}
	}
	
	
	/**
	 * Unregisters the listener first, then checks only cameras whose name key has been stored. For
	 * each, it tests IP, port and user for emptiness and collects the gaps into one long toast.
	 */
	@Override
	public void onDestroy() {
		settings.unregisterOnSharedPreferenceChangeListener(this);
		//Проверяем заполненность настроек камер
		super.onDestroy();
		String errConfigMessage = "";
		for (int i = 1; i <= 10; i++) {
			String addZero;
			if (i < 10) {
				addZero = "0";
			} else {
				addZero = "";
			}
			if (settings.contains("camera_name_" + addZero + i)) {
				String errCurrentConfigMessage = "";
				if (settings.getString("camera_ip_" + addZero + i, "")
						.equals("")) {
					// Each missing field appends a space, its label and a comma, so a camera
					// missing port and user collects " Port, User,".
					errCurrentConfigMessage = errCurrentConfigMessage + " "
							+ getResources().getString(R.string.menu_settings_ip)
							+ ",";
				}
				if (settings.getString("camera_port_" + addZero + i, "")
						.equals("")) {
					errCurrentConfigMessage = errCurrentConfigMessage + " "
							+ getResources().getString(R.string.menu_settings_port)
							+ ",";
				}
				if (settings.getString("camera_usr_" + addZero + i, "")
						.equals("")) {
					errCurrentConfigMessage = errCurrentConfigMessage + " "
							+ getResources().getString(R.string.menu_settings_usr)
							+ ",";
				}
				// For a camera named Hall missing port and user, the line becomes the err_1 text,
				// "Hall", the err_2 text and " Port, User", with the trailing comma cut, followed
				// by a newline.
				if (!errCurrentConfigMessage.equals("")) {
					errConfigMessage = errConfigMessage
							+ getResources().getString(R.string.menu_settings_err_1)
							+ settings.getString("camera_name_" + addZero + i,
									"")
							+ getResources().getString(R.string.menu_settings_err_2)
							+ errCurrentConfigMessage;
					try {
						errConfigMessage = errConfigMessage.substring(0,
								errConfigMessage.length() - 1);
					} catch (Exception e) {

					}
					errConfigMessage = errConfigMessage + "\n";
				}
			}
		}
		// Drops the final newline; the toast appears only when at least one named camera was
		// incomplete.
		if (!errConfigMessage.equals("")) {
			try {
				errConfigMessage = errConfigMessage.substring(0,
						errConfigMessage.length() - 1);
			} catch (Exception e) {
		}
		Toast.makeText(getActivity(), errConfigMessage, Toast.LENGTH_LONG).
		show();
		}
	}

	//Перед открытием настроек камеры сбрасываем статус проверки соединения
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only nested camera screens have this listener. The key "screen_name_07" yields 7, so
		// slot 6 is reset. Returning false lets the click go on to open the screen as usual.
		if (preference instanceof PreferenceScreen){
			String camNum=preference.getKey();
			testConnection[Integer.parseInt(camNum.substring(camNum.length()-2,
					camNum.length()))-1].setInitialStatus();
		}
		
		return false;
	}
}
