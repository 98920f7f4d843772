/*
 * Shows and controls up to four network cameras, held in the camerasData slots 0–3, either one at
 * a time or as a four-tile "matrix" view. H264 cameras and the matrix stream through VideoView,
 * Audio and Talk after FSApi logins. Other cameras show a JPEG-polling HTML page in a WebView
 * whose script reports status back through a JavaScript bridge. Commands and settings queries are
 * CGI URLs loaded into hidden WebViews; cameraGetSettings parses each XML reply, stores it per
 * slot and loads the next query in a fixed chain until the slot reads "loaded" and the control
 * panel appears. Per-slot HTTP probes repeat every few seconds to detect connects and drops.
 * onResume builds this per-session state and onPause tears it down, with isRun making late
 * callbacks do nothing.
 */
package ru.jalsator.easycamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ipc.H264.H264Decoder;
import com.ipc.sdk.FSApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.jalsator.easycamera.app_settings.AppSettingsFragmentsActivity;
import ru.jalsator.easycamera.camera_misc.CamerasAbout;
import ru.jalsator.easycamera.camera_misc.CamerasFeedBack;
import ru.jalsator.easycamera.camera_misc.CamerasHelp;
import ru.jalsator.easycamera.camera_settings.CamerasSettingsFragmentsActivity;
import ru.jalsator.easycamera.camera_stream.Audio;
import ru.jalsator.easycamera.camera_stream.Talk;
import ru.jalsator.easycamera.camera_stream.VideoView;
import ru.jalsator.easycamera.util.IabHelper;
import ru.jalsator.easycamera.util.IabResult;
import ru.jalsator.easycamera.util.Inventory;
import ru.jalsator.easycamera.util.Purchase;

/**
 * The activity is itself the click, touch and seek-bar listener for its controls, so onClick,
 * onTouch and the seek-bar callbacks switch on the view id to tell the sources apart.
 */
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
public class CamerasView extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
	// Set to this activity in onCreate; used for toasts and handed to helpers that need a Context.
	Context context;
	// Two-digit camera number such as "01" (padded in onCreate) for single view, or "matrix" for
	// the four-tile view; switchSingleMultiCamerasView returns the replacement whenever the mode
	// changes.
	String camNum;
	RelativeLayout layoutControl;
	
	TableLayout layoutButtonCameraControl;
	RelativeLayout layoutSeekBarCameraControl;
	TableLayout layoutButtonCameraPTZ;
	TableLayout layoutButtonsChangeControl;
	TableLayout layoutButtonsShowHide;
	TableRow btnCameraPtzPresetButtonsOne;
	TableRow btnCameraPtzPresetButtonsTwo;
	
	ImageButton btnCameraMainSettings;
	ImageButton btnCameraPTZSettings;
	ImageButton btnCameraVideoSettings;
	ImageButton btnCameraShowHide;
	TextView btnCameraMainSettingsText;
	TextView btnCameraPTZSettingsText;
	TextView btnCameraVideoSettingsText;
	TextView btnCameraShowHideText;
	
	ImageButton btnCameraImageOnOff;
	ImageButton btnCameraIR;
	ImageButton btnCameraIRAuto;
	ImageButton btnCameraMD;
	
	ImageButton btnCameraSnap;
	ImageButton btnCameraRecordVideo;
	ImageButton btnCameraAudioOnOff;
	ImageButton btnCameraTalkOnOff;
	
	ImageButton btnCameraZoomIn;
	ImageButton btnCameraZoomOut;
	ImageButton btnCameraMotionUp;
	ImageButton btnCameraMotionDown;
	ImageButton btnCameraMotionLeft;
	ImageButton btnCameraMotionRight;
	ImageButton btnCameraMotionTopLeft;
	ImageButton btnCameraMotionTopRight;
	ImageButton btnCameraMotionBottomLeft;
	ImageButton btnCameraMotionBottomRight;
	ImageButton btnCameraMotionReset;
	ImageButton btnCameraChangePresetButtons;
	
	ImageButton btnCameraPresetPont01;
	ImageButton btnCameraPresetPont02;
	ImageButton btnCameraPresetPont03;
	ImageButton btnCameraPresetPont04;
	ImageButton btnCameraPresetPont05;
	ImageButton btnCameraPresetPont06;
	ImageButton btnCameraPresetPont07;
	ImageButton btnCameraPresetPont08;
	
	SeekBar sbCameraBrightness;
	SeekBar sbCameraContrast;
	SeekBar sbCameraHue;
	SeekBar sbCameraSaturation;
	SeekBar sbCameraSharpness;
	TextView sbCameraBrightnessValue;
	TextView sbCameraContrastValue;
	TextView sbCameraHueValue;
	TextView sbCameraSaturationValue;
	TextView sbCameraSharpnessValue;
	
	TextView userStatus;
	TextView sslStatus;
	TextView recordStatus;
	ImageView adRemove;
	RelativeLayout advertView;
	RelativeLayout cameraView;
	
	// Performs the HTTP probe used by IsCameraConnectedHTTP; created at the end of onCreate, and
	// probes skip the request while it is still null.
	CheckCameraConnection checkCameraConnection;
	// Schedules the repeating connection probes; created only on the H264/matrix path of onResume,
	// and onPause drops all of its pending callbacks.
	Handler isCameraConnectedHandler;
	// One video surface per slot, matching camerasData by index; filled on the H264/matrix path of
	// onResume and left null on the JPEG path.
	VideoView[] vv = new VideoView[4];
	Audio mAudio;
	Talk mTalk;
	// A single decoder shared by all four video views; onPause frees it per channel with
	// Destory(i) once that slot's thread has ended.
	H264Decoder h264Decoder;
	// JPEG-polling page used only when the current camera is neither H264 nor matrix; created in
	// onResume and destroyed in onPause.
	WebView webViewCamera;
	// Three hidden WebViews that only fire CGI commands: control1 carries toggles that need a
	// settings re-read afterwards, control2 carries stops and secondary commands, control3 carries
	// PTZ moves, presets and slider values, so a command on one does not replace a load running on
	// another.
	WebView webViewCameraControl1;
	WebView webViewCameraControl2;
	WebView webViewCameraControl3;
	// One settings WebView per slot; each runs that slot's query chain and passes replies to
	// cameraGetSettings through the AndroidGetSettings bridge.
	WebView[] webViewCameraGetSettings = new WebView[4];
	
	// Per-slot status labels filled by setConnectionMsg; at most the current slot's label is
	// visible, and only in single view.
	TextView[] cameraGetSettingsText = new TextView[4];
	// Preference value read in onResume: "0" never keeps the screen on, "1" keeps it on only on
	// Wi-Fi, "2" always keeps it on (see keepScreenOnOff).
	String keepScreenOn;
	
	// Created in onResume, so randInt and every command URL depend on onResume having run.
	Random rand;
	
	SharedPreferences sPref;
	ConnectivityManager manager;
	GestureDetector gestureDetector;
	
	// Tracks whether the action bar is visible; onResume hides the bar and sets this false, and
	// showHideActionBar flips both together.
	Boolean showActionBar;
	// True while the control buttons are shown; the show/hide button flips it after choosing the
	// opposite setControls mode.
	Boolean showHideButtons;
	// True while the first row of preset buttons is visible; the change-preset button swaps the
	// rows and flips it.
	Boolean ptzShow14PresetButtons;
	
	// Consecutive failed loads for each control WebView; every retry adds one and a clean page
	// finish resets it to 0, so one command gets at most NUMBER_TRY_GET_XML retries.
	int onReceivedErrorControl1;
	int onReceivedErrorControl2;
	int onReceivedErrorControl3;
	// Set by onReceivedError and cleared by onLoadResource, so onPageFinished can tell whether the
	// load that just finished had failed.
	Boolean onReceivedErrorControlState1;
	Boolean onReceivedErrorControlState2;
	Boolean onReceivedErrorControlState3;
	// Retry limit for the control WebViews, also passed to each CameraWebViewClient for the
	// settings WebViews.
	final int NUMBER_TRY_GET_XML = 30;
	// Per-slot camera state rebuilt by getCamerasNumbers in every onResume; every array of four in
	// this class is indexed by the same slot number.
	CamerasData[] camerasData = new CamerasData[4];
	// Slot shown in single view; onResume resets it to 0 (where getCamerasNumbers puts camNum) and
	// a double tap in the matrix changes it.
	int camCurrentIndex = 0;
	
	// Last orientation read by onResume, setVVMetric, setAdRemove or switchSingleMultiCamerasView;
	// getMatrixCamIndex uses this cached value rather than reading the configuration again.
	int orientation;
	// True from onResume until onPause, so a configuration change only re-lays out video views
	// that still belong to a running session.
	boolean useOnConfigurationChanged;
	// True between onResume and onPause; UI-thread callbacks from the bridges and the probe
	// scheduler check it and do nothing once the screen has paused.
	boolean isRun;
	// Screen size class from the configuration; compared with SCREENLAYOUT_SIZE_NORMAL to decide
	// whether the preset-row switch is wired.
	int screenSize;
	// Pixels that getDisplayRealWidthHeight subtracts for the banner: dpToPx(50) while a banner is
	// shown, 0 in matrix view or when ads are disabled.
	int showAdHeight;
	
	// Plays the shutter click after a snapshot; music holds the id returned by load, and onDestroy
	// releases the pool.
	SoundPool sp;
	int music;
	AudioAttributes attributes;
	
	// Mirrors the "DISABLED_ADS" preference; read in onCreate and rewritten by adViewDestroy after
	// a billing query or purchase.
	boolean isAdsDisabled = false;
	// Whether the ad-removal icon may be shown; buy clears it while the purchase flow is open and
	// onActivityResult sets it again.
	boolean setAdRemoveShow = true;
	// Armed by each button command so that control1's next clean page finish triggers exactly one
	// settings re-read, after which it is cleared.
	boolean setCommandEnable;
	
	AdView mAdView;
	AdRequest.Builder adRequestBuilder;
	// Blinking recording indicator drawn above recordStatus; started by startVideoRecord and
	// stopped by stopVideoRecord.
	AnimationDrawable recordAnim;
	
	IabHelper mHelper;
	// Product id of the purchase that removes ads; checked both in the inventory query and in the
	// purchase result.
	static final String SKU_ADS_DISABLE = "ru.jalsator.ads.disable";
	// Latest probe task per slot; each finished probe replaces its own entry with the next one,
	// and onPause cancels them.
	IsCameraConnectedHTTP[] isCameraConnectedHTTP = new IsCameraConnectedHTTP[4];
	// Becomes true only after billing setup succeeds; buy does nothing until then.
	boolean onIabSetupFinishedStatus;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	static final String LOG_TAG = "myLogs";
	// Request code passed to the purchase flow; onActivityResult hands results to the billing
	// helper to match.
	static final int RC_REQUEST = 10001;
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Delay in milliseconds between probes in single view; the matrix view uses 500 ms instead.
	static final int IS_CAMERA_CONNECTED_INTERVAL = 5000;
	
	// Builds both billing callbacks before onCreate runs, so billingInit and buy can hand them to
	// the helper; both end in adViewDestroy, which stores the result.
	public CamerasView() {
		// A failed query leaves the ad state as it was; a successful one sets it from whether the
		// ad-removal purchase is owned, so adViewDestroy(false) stores false when it is not.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				if (result.isFailure()) {
					Log.d(LOG_TAG, "Failed to query inventory: " + result);
				} else {
					Purchase adsDisablePurchase = inventory.getPurchase(SKU_ADS_DISABLE);
					if ((adsDisablePurchase != null) && verifyDeveloperPayload(adsDisablePurchase)) adViewDestroy(true);
					else adViewDestroy(false);
				}
			}
		};
		// Only a successful purchase of SKU_ADS_DISABLE disables ads; failures, cancellations and
		// other products change nothing here.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (!result.isFailure() && verifyDeveloperPayload(purchase))
					if (purchase.getSku().equals(SKU_ADS_DISABLE)) adViewDestroy(true);
			}
		};
	}

	// Sets up what lives for the whole activity: view references, hidden command WebViews, the
	// recording animation, the click sound, the banner and billing. Per-session camera state is
	// left to onResume, which always runs after this.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = this;
		((CameraAnalytics)this.getApplicationContext()).setFSApiUninitState(false);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA009999")));
		getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#AA009999")));
		
		setContentView(R.layout.camera);
		
    	sPref = PreferenceManager.getDefaultSharedPreferences(this);
		manager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		// Keeps only the size bits of screenLayout, so the value compares directly with the
		// SCREENLAYOUT_SIZE_* constants.
		screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		
		btnCameraMainSettings = (ImageButton)findViewById(R.id.btnCameraMainSettings);
		btnCameraMainSettings.setOnClickListener(this);
		btnCameraPTZSettings = (ImageButton)findViewById(R.id.btnCameraPTZSettings);
		btnCameraPTZSettings.setOnClickListener(this);
		btnCameraVideoSettings = (ImageButton)findViewById(R.id.btnCameraVideoSettings);
		btnCameraVideoSettings.setOnClickListener(this);
		btnCameraShowHide = (ImageButton)findViewById(R.id.btnCameraShowHide);
		btnCameraShowHide.setOnClickListener(this);
		
		btnCameraAudioOnOff = (ImageButton)findViewById(R.id.btnCameraAudioOnOff);
		btnCameraAudioOnOff.setOnClickListener(this);
		btnCameraTalkOnOff = (ImageButton)findViewById(R.id.btnCameraTalkOnOff);
		// Talk and the PTZ and zoom buttons take touch events instead of clicks, because press and
		// release start and stop the action (push-to-talk, move until released).
		btnCameraTalkOnOff.setOnTouchListener(this);
		btnCameraImageOnOff = (ImageButton)findViewById(R.id.btnCameraImageOnOff);
		btnCameraImageOnOff.setOnClickListener(this);
		btnCameraIR = (ImageButton)findViewById(R.id.btnCameraIR);
		btnCameraIR.setOnClickListener(this);
		btnCameraIRAuto = (ImageButton)findViewById(R.id.btnCameraIRAuto);
		btnCameraIRAuto.setOnClickListener(this);
		btnCameraMD = (ImageButton)findViewById(R.id.btnCameraMD);
		btnCameraMD.setOnClickListener(this);
		
		btnCameraSnap = (ImageButton)findViewById(R.id.btnCameraSnap);
		btnCameraSnap.setOnClickListener(this);
		btnCameraRecordVideo = (ImageButton)findViewById(R.id.btnCameraRecordVideo);
		btnCameraRecordVideo.setOnClickListener(this);
		btnCameraZoomIn = (ImageButton)findViewById(R.id.btnCameraZoomIn);
		btnCameraZoomIn.setOnTouchListener(this);
		btnCameraZoomOut = (ImageButton)findViewById(R.id.btnCameraZoomOut);
		btnCameraZoomOut.setOnTouchListener(this);
		btnCameraMotionUp = (ImageButton)findViewById(R.id.btnCameraPtzUp);
		btnCameraMotionUp.setOnTouchListener(this);
		btnCameraMotionDown = (ImageButton)findViewById(R.id.btnCameraPtzDown);
		btnCameraMotionDown.setOnTouchListener(this);
		btnCameraMotionLeft = (ImageButton)findViewById(R.id.btnCameraPtzLeft);
		btnCameraMotionLeft.setOnTouchListener(this);
		btnCameraMotionRight = (ImageButton)findViewById(R.id.btnCameraPtzRight);
		btnCameraMotionRight.setOnTouchListener(this);
		btnCameraMotionTopLeft = (ImageButton)findViewById(R.id.btnCameraPtzTopLeft);
		btnCameraMotionTopLeft.setOnTouchListener(this);
		btnCameraMotionTopRight = (ImageButton)findViewById(R.id.btnCameraPtzTopRight);
		btnCameraMotionTopRight.setOnTouchListener(this);
		btnCameraMotionBottomLeft = (ImageButton)findViewById(R.id.btnCameraPtzBottomLeft);
		btnCameraMotionBottomLeft.setOnTouchListener(this);
		btnCameraMotionBottomRight = (ImageButton)findViewById(R.id.btnCameraPtzBottomRight);
		btnCameraMotionBottomRight.setOnTouchListener(this);
		btnCameraMotionReset = (ImageButton)findViewById(R.id.btnCameraPtzReset);
		btnCameraMotionReset.setOnClickListener(this);
		btnCameraChangePresetButtons = (ImageButton)findViewById(R.id.btnCameraPtzChangePresetButtons);
		// The switch between the two preset rows is wired only on small and normal screens; on
		// larger screens the button gets no click listener.
		if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) btnCameraChangePresetButtons.setOnClickListener(this);
		
		sbCameraBrightness = (SeekBar)findViewById(R.id.sbCameraBrightness);
		sbCameraBrightness.setOnSeekBarChangeListener(this);
		sbCameraContrast = (SeekBar)findViewById(R.id.sbCameraContrast);
		sbCameraContrast.setOnSeekBarChangeListener(this);
		sbCameraHue = (SeekBar)findViewById(R.id.sbCameraHue);
		sbCameraHue.setOnSeekBarChangeListener(this);
		sbCameraSaturation = (SeekBar)findViewById(R.id.sbCameraSaturation);
		sbCameraSaturation.setOnSeekBarChangeListener(this);
		sbCameraSharpness = (SeekBar)findViewById(R.id.sbCameraSharpness);
		sbCameraSharpness.setOnSeekBarChangeListener(this);
		
		btnCameraPresetPont01 = (ImageButton)findViewById(R.id.btnCameraPresetPont01);
		btnCameraPresetPont01.setOnClickListener(this);
		btnCameraPresetPont02 = (ImageButton)findViewById(R.id.btnCameraPresetPont02);
		btnCameraPresetPont02.setOnClickListener(this);
		btnCameraPresetPont03 = (ImageButton)findViewById(R.id.btnCameraPresetPont03);
		btnCameraPresetPont03.setOnClickListener(this);
		btnCameraPresetPont04 = (ImageButton)findViewById(R.id.btnCameraPresetPont04);
		btnCameraPresetPont04.setOnClickListener(this);
		btnCameraPresetPont05 = (ImageButton)findViewById(R.id.btnCameraPresetPont05);
		btnCameraPresetPont05.setOnClickListener(this);
		btnCameraPresetPont06 = (ImageButton)findViewById(R.id.btnCameraPresetPont06);
		btnCameraPresetPont06.setOnClickListener(this);
		btnCameraPresetPont07 = (ImageButton)findViewById(R.id.btnCameraPresetPont07);
		btnCameraPresetPont07.setOnClickListener(this);
		btnCameraPresetPont08 = (ImageButton)findViewById(R.id.btnCameraPresetPont08);
		btnCameraPresetPont08.setOnClickListener(this);

		layoutButtonCameraControl = (TableLayout)findViewById(R.id.layoutButtonCameraControl);
		layoutControl = (RelativeLayout)findViewById(R.id.layoutControl);
		layoutButtonCameraPTZ = (TableLayout)findViewById(R.id.layoutButtonCameraPTZ);
		layoutSeekBarCameraControl = (RelativeLayout)findViewById(R.id.layoutSeekBarCameraControl);
		layoutButtonsChangeControl = (TableLayout)findViewById(R.id.layoutButtonsChangeControl);
		layoutButtonsShowHide = (TableLayout)findViewById(R.id.layoutButtonsShowHide);
		btnCameraPtzPresetButtonsOne = (TableRow)findViewById(R.id.btnCameraPtzPresetButtonsOne);
		btnCameraPtzPresetButtonsTwo = (TableRow)findViewById(R.id.btnCameraPtzPresetButtonsTwo);

		btnCameraMainSettingsText = (TextView)findViewById(R.id.btnCameraMainSettingsText);
		btnCameraPTZSettingsText = (TextView)findViewById(R.id.btnCameraPTZSettingsText);
		btnCameraVideoSettingsText = (TextView)findViewById(R.id.btnCameraVideoSettingsText);
		btnCameraShowHideText = (TextView)findViewById(R.id.btnCameraShowHideText);
		
		sbCameraBrightnessValue = (TextView)findViewById(R.id.sbCameraBrightnessValue);
		sbCameraContrastValue = (TextView)findViewById(R.id.sbCameraContrastValue);
		sbCameraHueValue = (TextView)findViewById(R.id.sbCameraHueValue);
		sbCameraSaturationValue = (TextView)findViewById(R.id.sbCameraSaturationValue);
		sbCameraSharpnessValue = (TextView)findViewById(R.id.sbCameraSharpnessValue);
		
		cameraGetSettingsText[0] = (TextView)findViewById(R.id.cameraGetSettingsText_1);
		cameraGetSettingsText[1] = (TextView)findViewById(R.id.cameraGetSettingsText_2);
		cameraGetSettingsText[2] = (TextView)findViewById(R.id.cameraGetSettingsText_3);
		cameraGetSettingsText[3] = (TextView)findViewById(R.id.cameraGetSettingsText_4);
		userStatus = (TextView)findViewById(R.id.userStatus);
		sslStatus = (TextView)findViewById(R.id.sslStatus);
		recordStatus = (TextView)findViewById(R.id.recordStatus);
		advertView = (RelativeLayout)findViewById(R.id.advertView);
		cameraView= (RelativeLayout)findViewById(R.id.cameraView);

		// Zero-size, gone WebViews act as invisible HTTP clients for commands; caching is off and
		// every URL also carries a random nocashe value, so repeated identical commands reach the
		// camera.
		webViewCameraControl1 = new WebView(getApplicationContext());
		webViewCameraControl1.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		webViewCameraControl1.setVisibility(View.GONE);
		webViewCameraControl1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		cameraView.addView(webViewCameraControl1);

		webViewCameraControl2 = new WebView(getApplicationContext());
		webViewCameraControl2.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		webViewCameraControl2.setVisibility(View.GONE);
		webViewCameraControl2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		cameraView.addView(webViewCameraControl2);

		webViewCameraControl3 = new WebView(getApplicationContext());
		webViewCameraControl3.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		webViewCameraControl3.setVisibility(View.GONE);
		webViewCameraControl3.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		cameraView.addView(webViewCameraControl3);

		// Each slot gets its own settings WebView with JavaScript and the AndroidGetSettings
		// bridge, so its pages can pass replies to cameraGetSettings; the client receives the
		// shared arrays, the retry limit and sslStatus.
		for (int i = 0; i < 4; i++) {
			webViewCameraGetSettings[i] = new WebView(getApplicationContext());
			webViewCameraGetSettings[i].setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
			webViewCameraGetSettings[i].setVisibility(View.GONE);
			final WebSettings webViewCameraGetSettingsWebSettings = webViewCameraGetSettings[i].getSettings();
			webViewCameraGetSettingsWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webViewCameraGetSettingsWebSettings.setJavaScriptEnabled(true);
			webViewCameraGetSettings[i].addJavascriptInterface(new GetCameraSettingsJavaScriptInterface(), "AndroidGetSettings");
			cameraView.addView(webViewCameraGetSettings[i]);
			webViewCameraGetSettings[i].setWebViewClient(new CameraWebViewClient(i, camerasData, webViewCameraGetSettings, NUMBER_TRY_GET_XML, sPref, context, sslStatus));
		}
		
		// Control1 retries failed commands like the other two, and after a clean finish also
		// triggers the settings re-read for the command that was sent.
		webViewCameraControl1.setWebViewClient(new WebViewClient() {
			public void onLoadResource (WebView view, String url) {
				onReceivedErrorControlState1 = false;
			}
			// On a failed load, marks the failure and reloads the same command with a fresh
			// nocashe value until the counter reaches NUMBER_TRY_GET_XML.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				onReceivedErrorControlState1 = true;
				if (onReceivedErrorControl1 < NUMBER_TRY_GET_XML) {
					onReceivedErrorControl1++;
					String myFailingUrl;
					// Drops the old suffix, so "X&nocashe=123" becomes "X" before the new one is
					// added; without a suffix indexOf returns -1, substring throws, and the whole
					// URL is reused.
					try { myFailingUrl = failingUrl.substring(0,failingUrl.indexOf("&nocashe=")); } 
					catch (Exception e) { myFailingUrl = failingUrl;}
					webViewCameraControl1.loadUrl(myFailingUrl + "&nocashe=" + randInt());
				}
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {}
			// Runs only when a button armed setCommandEnable and this load did not fail; clearing
			// the flag first makes the re-read happen once per button press.
			public void onPageFinished (WebView view, String url) {
				if (setCommandEnable && !onReceivedErrorControlState1) {
					setCommandEnable = false;
					onReceivedErrorControl1 = 0;
					try {
						// The myconfig tag picks what to re-read: image_on_off re-reads image
						// settings, infrared_auto re-reads the IR config, and any other command
						// (IR LED, motion detection) re-reads the device state.
						if (url.contains("myconfig=image_on_off")) webViewCameraGetSettings[camCurrentIndex].loadUrl(camerasData[camCurrentIndex].cam + "getImageSetting" + "&nocashe=" + randInt());
						else if (url.contains("myconfig=infrared_auto")) webViewCameraGetSettings[camCurrentIndex].loadUrl(camerasData[camCurrentIndex].cam + "getInfraLedConfig" + "&nocashe=" + randInt());
						else webViewCameraGetSettings[camCurrentIndex].loadUrl(camerasData[camCurrentIndex].cam + "getDevState" + "&nocashe=" + randInt());	
					} catch (Exception e) {}	
				}
			}
		});
		
		webViewCameraControl2.setWebViewClient(new WebViewClient() {
			public void onLoadResource (WebView view, String url) {
				onReceivedErrorControlState2 = false;
			}
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				onReceivedErrorControlState2 = true;
				if (onReceivedErrorControl2 < NUMBER_TRY_GET_XML) {
					onReceivedErrorControl2++;
					String myFailingUrl;
					try { myFailingUrl = failingUrl.substring(0,failingUrl.indexOf("&nocashe=")); } 
					catch (Exception e) { myFailingUrl = failingUrl;}
					webViewCameraControl2.loadUrl(myFailingUrl + "&nocashe=" + randInt());
				}
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {}
			public void onPageFinished (WebView view, String url) {
				// Control2 only resets its retry counter after a clean finish; it never triggers a
				// settings re-read.
				if (!onReceivedErrorControlState2) onReceivedErrorControl2 = 0;  
			}
		});
		
		webViewCameraControl3.setWebViewClient(new WebViewClient() {
			public void onLoadResource (WebView view, String url) {
				onReceivedErrorControlState3 = false;
			}	
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				onReceivedErrorControlState3 = true;
				if (onReceivedErrorControl3 < NUMBER_TRY_GET_XML) {
					onReceivedErrorControl3++;
					String myFailingUrl;
					try { myFailingUrl = failingUrl.substring(0,failingUrl.indexOf("&nocashe=")); } 
					catch (Exception e) { myFailingUrl = failingUrl;}
					webViewCameraControl3.loadUrl(myFailingUrl + "&nocashe=" + randInt());
				}
			}
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {}
			public void onPageFinished (WebView view, String url) {
				if (!onReceivedErrorControlState3) onReceivedErrorControl3 = 0;  
			}
		});

        // Uses the theme-aware getDrawable on Lollipop and later, and the older overload below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) recordAnim = (AnimationDrawable) getResources().getDrawable(R.anim.recording, null);
        else recordAnim = (AnimationDrawable) getResources().getDrawable(R.anim.recording);
		// Bounds must be set before setCompoundDrawables, which draws the animation above the
		// record label at its intrinsic size.
		recordAnim.setBounds(0, 0, recordAnim.getIntrinsicWidth(), recordAnim.getIntrinsicHeight());
		recordStatus.setCompoundDrawables(null, recordAnim, null, null);
		
		// Handles taps, double taps and scrolls on cameraView for the H264/matrix views; onResume
		// routes cameraView touches to it.
		gestureDetector = new GestureDetector(this, new GestureListener());
		
		
		// Pads the number to two digits: "1" becomes "01", "12" stays as is, and "matrix" fails
		// parseInt but is longer than one character, so it stays too; a missing extra means camera
		// "01".
		camNum = getIntent().getStringExtra("cam_num");
		if ((camNum == null) || camNum.equals("")) camNum = "1";
		try {
			if (Integer.parseInt(camNum) < 10) camNum = "0" + camNum;
		} catch (Exception e) {
			if (camNum.length() == 1) camNum = "0" + camNum;
		}
		
        // SoundPool.Builder exists from Lollipop; older versions use the constructor with a stream
        // of up to 10 sounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        	sp = new SoundPool.Builder().setAudioAttributes(attributes).build();
        } 
        else sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		
		music = sp.load(this, R.raw.camera_click, 1);
		
		// The stored flag decides at start-up whether a banner exists at all; with ads disabled
		// mAdView and adRemove stay null.
		isAdsDisabled = sPref.getBoolean("DISABLED_ADS", false);
        showAdHeight = 0;
		if (!isAdsDisabled) {
			// Reserves 50 dp for the banner, so the video area computed by
			// getDisplayRealWidthHeight does not overlap it.
			showAdHeight = dpToPx(50);
	        mAdView = new AdView(getApplicationContext());
	        mAdView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mAdView.getLayoutParams();
	        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        mAdView.setLayoutParams(lp);
	        mAdView.setAdSize(AdSize.BANNER);
	        mAdView.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
	        advertView.addView(mAdView);
	        adRequestBuilder = new AdRequest.Builder();
	        mAdView.loadAd(adRequestBuilder.build());
	        
	        adRemove = new ImageView(this);
	        // Fixed id 111 lets onClick recognise the ad-removal icon, which shares this activity
	        // as its click listener.
	        adRemove.setId(111);
	        adRemove.setImageResource(R.drawable.ads_remove);
			RelativeLayout.LayoutParams tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			tvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			tvParams.addRule(RelativeLayout.CENTER_VERTICAL);
			adRemove.setLayoutParams(tvParams);
			adRemove.setOnClickListener(this);
			
			// Adds the icon only in landscape; onConfigurationChanged repeats this check when the
			// orientation changes.
			setAdRemove(setAdRemoveShow);
			
			// The matrix view hides and pauses the banner and gives its height back to the tiles.
			if (camNum.equals("matrix")) {
				mAdView.setVisibility(View.GONE);
				mAdView.pause();
				advertView.setVisibility(View.GONE);
				showAdHeight = 0;
			}
			else {
				advertView.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.VISIBLE);
				mAdView.resume();
				showAdHeight = dpToPx(50);
			}
		}
		else showAdHeight = 0;
		
		// Purchases stay blocked until billing setup succeeds; the inventory query started there
		// then sets the stored ad state.
		onIabSetupFinishedStatus = false;
		billingInit();
		
		checkCameraConnection = new CheckCameraConnection();
	}
	
	// Returns a value from 0 to 99999999 appended as nocashe so each command URL differs from the
	// last; needs rand, which onResume creates.
	private int randInt() {
		return rand.nextInt(100000000);
	}
	
	// Starts each viewing session from scratch: resets flags and retry counters, rebuilds the four
	// slots from preferences, then takes the H264/matrix path or the JPEG WebView path by the
	// current slot's protocol. What is created here is released in onPause.
	@Override
	protected void onResume() {
		super.onResume();
		
		// Single view always starts on slot 0, where getCamerasNumbers places the requested
		// camera.
		camCurrentIndex = 0;
		invalidateOptionsMenu();
		
		// Empty text hides and clears every slot's status label until new status arrives.
		for (int i = 0; i < 4; i++) setConnectionMsg(i, "");
		FSApi.Init();
		
		// A missing preference counts as "0" for both keep-screen-on and record-with-audio.
		if (sPref.getString("keep_screen_on", "").equals("")) keepScreenOn = "0";
		else keepScreenOn = sPref.getString("keep_screen_on", "");
		if (sPref.getString("record_video_audio", "").equals("")) recordVideoAudio = "0";
		else recordVideoAudio = sPref.getString("record_video_audio", "");
		
		// All controls stay hidden until a slot's settings chain reaches "loaded" and
		// cameraGetSettings shows them.
		getSupportActionBar().hide();
		showActionBar = false;
		setControls("hide_all");
		showHideButtons = true;
		ptzShow14PresetButtons = true;
		rand = new Random();
		
		useOnConfigurationChanged = true;
		onReceivedErrorControl1 = 0;
		onReceivedErrorControl2 = 0;
		onReceivedErrorControl3 = 0;
		setCommandEnable = true;
		onReceivedErrorControlState1 = false;
		onReceivedErrorControlState2 = false;
		onReceivedErrorControlState3 = false;
		isRun = true;
		
		recordStatus.setVisibility(View.INVISIBLE);
		btnCameraSnap.setVisibility(View.VISIBLE);
		
    	getCamerasNumbers(camNum);
		if (camNum.equals("matrix")) getSupportActionBar().setTitle("");
		else getSupportActionBar().setTitle(camerasData[camCurrentIndex].cameraName);
		
        // H264 cameras and the matrix use native streaming; any other protocol falls through to
        // the JPEG-polling WebView in the else branch.
        if(camerasData[camCurrentIndex].streamProtokol.equals("h264") || camNum.equals("matrix")) {
			btnCameraAudioOnOff.setImageResource(R.drawable.audio_off);
			btnCameraAudioOnOff.setVisibility(View.VISIBLE);
			btnCameraTalkOnOff.setVisibility(View.VISIBLE);
			btnCameraRecordVideo.setVisibility(View.VISIBLE);
			isCameraConnectedHandler = new Handler();
			Log.d(LOG_TAG, "showAdHeight " + showAdHeight);
			
			// Video area after subtracting the banner and the status bar;
			// getDisplayRealWidthHeight is called once per coordinate.
			int width = getDisplayRealWidthHeight()[0];
			int height = getDisplayRealWidthHeight()[1];
			h264Decoder = new H264Decoder();
			orientation = getResources().getConfiguration().orientation;
			
			// Tile sizes: in portrait four rows of width by height/4-1, so 1080 by 1698 gives 1080
			// by 423; in landscape a 2×2 grid, so 1920 by 1008 gives 959 by 503 each.
			for (int i = 0; i < 4; i++) { 
				if (orientation == Configuration.ORIENTATION_PORTRAIT) vv[i] = new VideoView(this, h264Decoder, width, (height / 4 - 1), camerasData[i].cameraAspectRatio, i, camNum, orientation);
				else vv[i] = new VideoView(this, h264Decoder, width / 2 - 1, height / 2 - 1, camerasData[i].cameraAspectRatio, i, camNum, orientation);
				cameraView.addView(vv[i]);
				// Configured slots start their thread; unconfigured ones just show placeholder
				// message 0.
				if (camerasData[i].isConfigured) vv[i].start();
				else  vv[i].setBitmapMsg(0);
			}
		
			mAudio = new Audio();
			mTalk = new Talk();
			mAudio.start();
			mTalk.start();
			
			// The matrix streams every configured slot; the startVideoStream flag keeps a running
			// stream from being started twice.
			if (camNum.equals("matrix")) {
				for (int i = 0; i < 4; i++) {
					if ((camerasData[i].isConfigured) && (!camerasData[i].startVideoStream)) vv[i].startVideoStream();
					camerasData[i].startVideoStream = true;
				}
			}
			else {
				// Single view shows only the current slot's surface at full size; the other
				// surfaces keep their threads but get no stream.
				cameraView.removeAllViews();
				vv[camCurrentIndex].setVVMetric(width, height, camNum, orientation);
				cameraView.addView(vv[camCurrentIndex]);

				if (!camerasData[camCurrentIndex].startVideoStream) vv[camCurrentIndex].startVideoStream();
				camerasData[camCurrentIndex].startVideoStream = true;
			}
	        cameraView.setBackgroundColor(Color.BLACK);
	        // Touches on the video area go to the gesture detector for tap, double tap and scroll
	        // handling.
	        cameraView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                return gestureDetector.onTouchEvent(event);
	            }
	        });
	        
	        // One probe per configured slot, run on the thread pool so the probes run side by side
	        // instead of queuing on the serial default executor.
	        for (int i = 0; i < 4; i++) 
		        if (camerasData[i].isConfigured) {
					isCameraConnectedHTTP[i] = new IsCameraConnectedHTTP();
					isCameraConnectedHTTP[i].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, i);
		        }
	        
        } else {
				btnCameraAudioOnOff.setVisibility(View.GONE);
				btnCameraTalkOnOff.setVisibility(View.GONE);
				btnCameraRecordVideo.setVisibility(View.INVISIBLE);
				
				// JPEG path: a full-size WebView shows the polling page, and touches on it toggle
				// the action bar through onTouch.
				webViewCamera = new WebView(getApplicationContext());
				webViewCamera.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				webViewCamera.setVerticalScrollBarEnabled(false);
				webViewCamera.setHorizontalScrollBarEnabled(false);
				webViewCamera.setBackgroundColor(Color.BLACK);
				webViewCamera.setOnTouchListener(this);
				WebSettings webViewCameraWebSettings = webViewCamera.getSettings();
				webViewCameraWebSettings.setJavaScriptEnabled(true);
				webViewCameraWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				webViewCamera.addJavascriptInterface(new CameraSetStatusJavaScriptInterface(), "AndroidGetStatus");
				cameraView.addView(webViewCamera);
				webViewCamera.loadDataWithBaseURL("file:///android_asset/", loadHTMLData(camerasData[camCurrentIndex].cam, camerasData[camCurrentIndex].interval), "text/html", "UTF-8", null);
        }
        if (!isAdsDisabled && (mAdView != null)) mAdView.resume();
	}
	
	// Undoes onResume. On the H264/matrix path it cancels probes and logs out, stops streams,
	// recording, threads and audio, drops pending probe callbacks, then joins each thread before
	// freeing its decoder channel. On the JPEG path it blanks and destroys the page WebView.
	@Override
	public void onPause() {	
		if (!isAdsDisabled && (mAdView != null)) mAdView.pause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (camerasData[camCurrentIndex].streamProtokol.equals("h264") || camNum.equals("matrix")) {
			for (int i = 0; i < 4; i++) 
				if (camerasData[i].isConfigured) {
					// Only configured slots had a probe created in onResume, so only those are
					// cancelled and logged out.
					isCameraConnectedHTTP[i].cancel(true);
					if (camerasData[i].loggedIn) FSApi.usrLogOut(i);
					camerasData[i].loggedIn = false;
				}
			
			if (camNum.equals("matrix")) {
				for (int i = 0; i < 4; i++) 
					if ((vv[i] != null) && (camerasData[i].isConfigured)) {
						if (camerasData[i].startVideoStream) vv[i].stopVideoStream();
						camerasData[i].startVideoStream = false;
					}
			}
			else {
				if (vv[camCurrentIndex] != null) {
					if (camerasData[camCurrentIndex].startVideoStream) vv[camCurrentIndex].stopVideoStream();
					camerasData[camCurrentIndex].startVideoStream = false;
				}
				// A recording can only run in single view, so it is stopped only on that branch.
				if (camerasData[camCurrentIndex].recordVideoState) {
					try {
						stopVideoRecord();
					} catch (Exception e) {}
				}
			}
			for (int i = 0; i < 4; i++) 
				if ((vv[i] != null) && (camerasData[i].isConfigured)) vv[i].stop();
			
			cameraView.removeAllViews();
			if (mAudio != null) mAudio.stop();
			if (mTalk != null) mTalk.stop();
			useOnConfigurationChanged = false;
			// Removes the scheduled re-probes, so no new probe task starts after the pause.
			if (isCameraConnectedHandler != null) isCameraConnectedHandler.removeCallbacksAndMessages(null);
			// Waits for each slot's video thread to end before freeing its decoder channel, so the
			// channel is never released while that thread is still running.
			for (int i = 0; i < 4; i++) 
				try {
					if ((vv[i] != null) && (camerasData[i].isConfigured)) {
						vv[i].getThread().join();
						h264Decoder.Destory(i);
					}
				} catch (InterruptedException e) { e.printStackTrace(); }
		} else {
			// Blanks and clears the JPEG page before destroying it; onResume builds a new one next
			// time.
			webViewCamera.clearCache(true);
			webViewCamera.clearHistory();
			webViewCamera.loadUrl("about:blank");
			cameraView.removeView(webViewCamera);
			webViewCamera.destroy();
		}
		for (int i = 0; i < 4; i++) webViewCameraGetSettings[i].clearSslPreferences();
		// From here on, bridge and probe callbacks that still arrive on the UI thread do nothing.
		isRun = false;
		// Deletes everything under the app cache directory, including files left by the WebViews.
		clearCacheFolder(this.getCacheDir());
		super.onPause();
	}
	
    @Override
    protected void onStop() {
    	super.onStop();
    }
	// Banner destroy is called only on KitKat and later; the FSApi uninit flag is raised, and the
	// billing helper and sound pool are released.
	@Override
	protected void onDestroy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAdsDisabled && (mAdView != null)) mAdView.destroy();
		((CameraAnalytics)this.getApplicationContext()).setFSApiUninitState(true);
    	
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		sp.release();
		
		super.onDestroy();
	}
    
	// Item ids 1–7 are matched in onOptionsItemSelected and id 6 again in onPrepareOptionsMenu;
	// the order argument puts the multicamera item (order 1) first.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItemCompat.setShowAsAction(menu.add(0, 1, 2, R.string.menu_category_root).setIcon(R.drawable.icon_add_edit_action_bar),
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, 2, 3, R.string.menu_settings_app);
    	menu.add(0, 3, 4, R.string.menu_help);
        menu.add(0, 4, 5, R.string.menu_about);
        menu.add(0, 5, 6, R.string.menu_feedback);
        menu.add(0, 6, 7, R.string.menu_ad_remove);
        
        // The multicamera switch is offered only in the matrix or when camNum is configured as an
        // H264 camera.
        if (camNum.equals("matrix") || sPref.getString("camera_protokol_" + camNum, "").equals("h264"))
        	MenuItemCompat.setShowAsAction(menu.add(0, 7, 1, R.string.menu_multicamera).setIcon(R.drawable.icon_multiscreen_action_bar), MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	// Items 1–5 only attach an intent; super does not consume them, so the menu then starts that
	// intent.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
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
        	if (!isAdsDisabled) buy();
			break;
		case 7:
    		if (camNum.equals("matrix") || sPref.getString("camera_protokol_" + camNum, "").equals("h264"))
    			camNum = switchSingleMultiCamerasView(camNum, camCurrentIndex);
			break;
        case android.R.id.home:
        	finish();
        	break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isAdsDisabled) {
			// the ad remove item has id 6; its position depends on whether the multicamera item exists
			MenuItem adRemoveItem = menu.findItem(6);
			if (adRemoveItem != null) {
				adRemoveItem.setEnabled(false);  
				adRemoveItem.setVisible(false);  
			}
		}
		return true;
	}
	
	// Buttons act only in single view once the current slot's settings chain has reached "loaded",
	// because the commands use values it read (states, preset names, motion-detection fields);
	// otherwise the click is only logged.
	@Override
	public void onClick(View v) {
		if (camerasData[camCurrentIndex].getSettings.equals("loaded") && !camNum.equals("matrix")) {
			switch (v.getId()) {
			case 111:
		    	if (!isAdsDisabled) buy();
				break;
			case R.id.btnCameraMainSettings:
				setControlLayer("main");
				break;
			case R.id.btnCameraPTZSettings:
				setControlLayer("ptz");
				break;
			case R.id.btnCameraVideoSettings:
				setControlLayer("video");
				break;
			// Chooses the opposite mode, so the admin or user variant is used when buttons are
			// shown again, then flips the flag.
			case R.id.btnCameraShowHide:
				if (showHideButtons) setControls("hide_buttons");
				else {
					if (camerasData[camCurrentIndex].isUserAdmin) setControls("show_buttons_admin");
					else setControls("show_buttons_user");
				}
				showHideButtons = !showHideButtons;
				break;
			// Audio is toggled only while the probe reports the camera connected.
			case R.id.btnCameraAudioOnOff:
				if (camerasData[camCurrentIndex].cameraConnected) {
					if (!camerasData[camCurrentIndex].audioState) startAudioStream();
					else stopAudioStream();	
				}
				break;
			// Image "on" (contrast not 0, as derived in cameraGetSettings) is switched off by
			// zeroing contrast on control1 and saturation on control2; switching on resets the
			// image settings. The myconfig tag makes control1 re-read image settings afterwards.
			case R.id.btnCameraImageOnOff:
				camerasData[camCurrentIndex].getSettingsEnable = true;
				setCommandEnable = true;
				try {
					if (camerasData[camCurrentIndex].cameraImageState.equals("1")) {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "setContrast&constrast=0" + "&myconfig=image_on_off" + "&nocashe=" + randInt());
						webViewCameraControl2.loadUrl(camerasData[camCurrentIndex].cam + "setSaturation&saturation=0" + "&myconfig=image_on_off" + "&nocashe=" + randInt());
					} else {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "resetImageSetting" + "&myconfig=image_on_off" + "&nocashe=" + randInt());
					}
				} catch (Exception e) {}
				break;
			// Forces manual IR mode on control2, then toggles the LED on control1 from the last
			// state read; the later re-read fetches the device state.
			case R.id.btnCameraIR:
				camerasData[camCurrentIndex].getSettingsEnable = true;
				setCommandEnable = true;
				webViewCameraControl2.loadUrl(camerasData[camCurrentIndex].cam + "setInfraLedConfig&mode=" + 1 + "&nocashe=" + randInt());
				try {
					if (camerasData[camCurrentIndex].infraLedState.equals("1")) {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "closeInfraLed" + "&nocashe=" + randInt());
					} else {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "openInfraLed" + "&nocashe=" + randInt());
					}
				} catch (Exception e) {}
			break;
			// If recording starts, audio is set to match the recordVideoAudio preference and its
			// earlier state is saved in audioStateBeforeRecordVideo; stopping the recording
			// restores that state.
			case R.id.btnCameraRecordVideo:
				if (camerasData[camCurrentIndex].cameraConnected) {
					if (!camerasData[camCurrentIndex].recordVideoState) {
						try {
							startVideoRecord();
							// Example: audio off and preference "0" starts audio and saves false,
							// so stopping the recording turns audio off again; with any other
							// preference, audio that was on is stopped and saved as true.
							if (recordVideoAudio.equals("0")) {
								if (!camerasData[camCurrentIndex].audioState) {
									startAudioStream();
									camerasData[camCurrentIndex].audioStateBeforeRecordVideo = false;
								}
								else camerasData[camCurrentIndex].audioStateBeforeRecordVideo = true;
							} else if (camerasData[camCurrentIndex].audioState) {
								stopAudioStream();
								camerasData[camCurrentIndex].audioStateBeforeRecordVideo = true;
							} else camerasData[camCurrentIndex].audioStateBeforeRecordVideo = false;
							Toast.makeText(context, getText(R.string.camera_start_record_success) + " "+ getSnapPictureVideoPath(1), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							btnCameraRecordVideo.setImageResource(R.drawable.record_off);
							Toast.makeText(context, getText(R.string.camera_start_record_error), Toast.LENGTH_LONG).show();
						}
					} else {
						try {
							stopVideoRecord();
							// Restores the audio state from before the recording; each check
							// applies only when the current state differs from the saved one.
							if (!camerasData[camCurrentIndex].audioStateBeforeRecordVideo && camerasData[camCurrentIndex].audioState) {
								stopAudioStream();
							}
							if (camerasData[camCurrentIndex].audioStateBeforeRecordVideo && !camerasData[camCurrentIndex].audioState) {
								startAudioStream();
							}
							Toast.makeText(context, getText(R.string.camera_stop_record_success), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(context, getText(R.string.camera_stop_record_error), Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Re-sends the whole motion-detection config with only isEnable flipped;
			// mdActualParams holds the other fields read from the camera, so they are written back
			// unchanged. The command name may carry the "1" suffix chosen during the settings
			// chain.
			case R.id.btnCameraMD:
				camerasData[camCurrentIndex].getSettingsEnable = true;
				setCommandEnable = true;
				try {
					if (camerasData[camCurrentIndex].motionDetectAlarm.equals("1")) { 
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + camerasData[camCurrentIndex].setMotionDetectConfigType + "&isEnable=0" + camerasData[camCurrentIndex].mdActualParams + "&nocashe=" + randInt());
					} else {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + camerasData[camCurrentIndex].setMotionDetectConfigType + "&isEnable=1" + camerasData[camCurrentIndex].mdActualParams + "&nocashe=" + randInt());
					}
				} catch (Exception e) {}
				break;
			// Mode "1" (manual) is switched to 0 (auto) and any other mode to 1; the infrared_auto
			// tag makes control1 re-read the IR config afterwards.
			case R.id.btnCameraIRAuto:
				camerasData[camCurrentIndex].getSettingsEnable = true;
				setCommandEnable = true;
				try {
					if (camerasData[camCurrentIndex].mode.equals("1")) {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "setInfraLedConfig&mode=" + 0 + "&myconfig=infrared_auto" + "&nocashe=" + randInt());
					} else {
						webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "setInfraLedConfig&mode=" + 1 + "&myconfig=infrared_auto" + "&nocashe=" + randInt());
					}
				} catch (Exception e) {}
				break;
				
			// H264 frames are taken from the video view's bitmap; other cameras download a fresh
			// JPEG in a background task.
			case R.id.btnCameraSnap:
				if (camerasData[camCurrentIndex].streamProtokol.equals("h264"))	{
					if (vv[camCurrentIndex] != null) saveSnapPictureH264(vv[camCurrentIndex].snapPicture());
				} else saveSnapPictureJpeg();
				break;
			case R.id.btnCameraPtzReset:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzReset" + "&nocashe=" + randInt());
				break;
				
			// Shows one preset row and hides the other, then flips the flag so the next press
			// swaps them back.
			case R.id.btnCameraPtzChangePresetButtons:
				if (ptzShow14PresetButtons) {
					btnCameraPtzPresetButtonsOne.setVisibility(View.GONE);
					btnCameraPtzPresetButtonsTwo.setVisibility(View.VISIBLE);
				} else {
					btnCameraPtzPresetButtonsOne.setVisibility(View.VISIBLE);
					btnCameraPtzPresetButtonsTwo.setVisibility(View.GONE);
				}
				ptzShow14PresetButtons = !ptzShow14PresetButtons;
				break;
				
			// Preset buttons 1–8 send the names stored under point0–point7, which the
			// getPTZPresetPointList reply put into hashmapCameraSettings.
			case R.id.btnCameraPresetPont01:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point0") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont02:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point1") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont03:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point2") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont04:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point3") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont05:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point4") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont06:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point5") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont07:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point6") + "&nocashe=" + randInt());
				break;
			case R.id.btnCameraPresetPont08:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "ptzGotoPresetPoint&name=" + camerasData[camCurrentIndex].hashmapCameraSettings.get("point7") + "&nocashe=" + randInt());
				break;
			}
		} else Log.d(LOG_TAG, "not loaded");
	}
	
	// Toggles the action bar; called from the JPEG page touch and from a confirmed single tap on
	// the video area.
	public void showHideActionBar() {
		if (showActionBar) getSupportActionBar().hide();
		else getSupportActionBar().show();
		showActionBar = !showActionBar;
	}

	// Returns true for every event so the touched view keeps receiving the rest of the gesture,
	// including ACTION_UP. The JPEG WebView toggles the action bar on touch-down; image buttons
	// act only in single view after settings have loaded.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		String move = null;
		v.performClick();
		if (v instanceof WebView) {
			WebView webView = (WebView) v;
			if (webView.equals(webViewCamera)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) showHideActionBar();	
			}
		} else if (v instanceof ImageButton) {
			if (!camNum.equals("matrix") && camerasData[camCurrentIndex].getSettings.equals("loaded")) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Shows the pressed background on touch-down; ACTION_UP restores the normal
					// one.
					if (v.getId() == R.id.btnCameraTalkOnOff) v.setBackgroundResource(R.drawable.camera_button_rounded_focus);
					else v.setBackgroundResource(R.drawable.camera_button_ptz_focus);
					switch (v.getId()) {
					// Push-to-talk: the camera's audio stream is stopped while talking and
					// restarted on release if it was on, while audioState itself stays unchanged.
					case R.id.btnCameraTalkOnOff:
						if (camerasData[camCurrentIndex].cameraConnected) {
							if (camerasData[camCurrentIndex].audioState) FSApi.stopAudioStream(camCurrentIndex);
							mTalk.setChannel(camCurrentIndex);
							mTalk.startTalk(camerasData[camCurrentIndex].devType);
						}
						break;
					case R.id.btnCameraZoomIn:
						move = "zoomIn";
						break;
					case R.id.btnCameraPtzTopLeft:
						move = "ptzMoveTopLeft";
						break;
					case R.id.btnCameraPtzUp:
						move = "ptzMoveUp";
						break;
					case R.id.btnCameraPtzTopRight:
						move = "ptzMoveTopRight";
						break;
					case R.id.btnCameraZoomOut:
						move = "zoomOut";
						break;
					case R.id.btnCameraPtzLeft:
						move = "ptzMoveLeft";
						break;
					case R.id.btnCameraPtzRight:
						move = "ptzMoveRight";
						break;
					case R.id.btnCameraPtzBottomLeft:
						move = "ptzMoveBottomLeft";
						break;
					case R.id.btnCameraPtzDown:
						move = "ptzMoveDown";
						break;
					case R.id.btnCameraPtzBottomRight:
						move = "ptzMoveBottomRight";
						break;
					}
					// Moves go out on control3 at touch-down and are stopped at touch-up through
					// control2, so the stop request does not replace a move load still running on
					// control3; talk sends no URL, which leaves move null.
					if (v.getId() != R.id.btnCameraTalkOnOff) webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + move + "&nocashe=" + randInt());
					break;
				case MotionEvent.ACTION_UP:
					if (v.getId() == R.id.btnCameraTalkOnOff) v.setBackgroundResource(R.drawable.camera_button_rounded);
					else v.setBackgroundResource(R.drawable.camera_button_ptz);
					switch (v.getId()) {
					case R.id.btnCameraTalkOnOff:
						if (camerasData[camCurrentIndex].cameraConnected) {
							mTalk.stopTalk();	
							if (camerasData[camCurrentIndex].audioState) FSApi.startAudioStream(camCurrentIndex);
						}
						break;
					// Zoom buttons stop with zoomStop, every other button here with ptzStopRun.
					case R.id.btnCameraZoomIn:
						webViewCameraControl2.loadUrl(camerasData[camCurrentIndex].cam + "zoomStop" + "&nocashe=" + randInt());
						break;
					case R.id.btnCameraZoomOut:
						webViewCameraControl2.loadUrl(camerasData[camCurrentIndex].cam + "zoomStop" + "&nocashe=" + randInt());
						break;
					default:
						webViewCameraControl2.loadUrl(camerasData[camCurrentIndex].cam + "ptzStopRun" + "&nocashe=" + randInt());
						break;
					}
					break;
				}
			}

		}
		return true;
	}

	// Only updates the value label while dragging, e.g. " (35)"; the value is sent to the camera
	// once, in onStopTrackingTouch.
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!camNum.equals("matrix")) {
			switch (seekBar.getId()) {
			case R.id.sbCameraBrightness:
				sbCameraBrightnessValue.setText("");
				sbCameraBrightnessValue.setText(" (" + Integer.toString(seekBar.getProgress()) + ")");
				break;
			case R.id.sbCameraContrast:
				sbCameraContrastValue.setText("");
				sbCameraContrastValue.setText(" (" + Integer.toString(seekBar.getProgress()) + ")");
				break;
			case R.id.sbCameraHue:
				sbCameraHueValue.setText("");
				sbCameraHueValue.setText(" (" + Integer.toString(seekBar.getProgress()) + ")");
				break;
			case R.id.sbCameraSaturation:
				sbCameraSaturationValue.setText("");
				sbCameraSaturationValue.setText(" (" + Integer.toString(seekBar.getProgress()) + ")");
				break;
			case R.id.sbCameraSharpness:
				sbCameraSharpnessValue.setText("");
				sbCameraSharpnessValue.setText(" (" + Integer.toString(seekBar.getProgress()) + ")");
				break;
			}
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	// Sends one command per drag, with the final position, through control3.
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (!camNum.equals("matrix")) {
			switch (seekBar.getId()) {
			case R.id.sbCameraBrightness:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "setBrightness&brightness=" + seekBar.getProgress()+ "&nocashe=" + randInt());
				break;
			case R.id.sbCameraContrast:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "setContrast&constrast=" + seekBar.getProgress() + "&nocashe=" + randInt());
				break;
			case R.id.sbCameraHue:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "setHue&hue=" + seekBar.getProgress() + "&nocashe=" + randInt());
				break;
			case R.id.sbCameraSaturation:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "setSaturation&saturation=" + seekBar.getProgress() + "&nocashe=" + randInt());
				break;
			case R.id.sbCameraSharpness:
				webViewCameraControl3.loadUrl(camerasData[camCurrentIndex].cam + "setSharpness&sharpness=" + seekBar.getProgress() + "&nocashe=" + randInt());
				break;	
			}
		}
	}
	
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * onDown must return true, or GestureDetector ignores the rest of the gesture and reports
         * no taps or scrolls.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
 
        /**
         * In the matrix, a double tap opens the tapped tile in single view; in single view it
         * zooms digitally at the tapped point.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	if (camNum.equals("matrix")) camNum = switchSingleMultiCamerasView(camNum, getMatrixCamIndex(e));
        	else if (vv[camCurrentIndex] != null) vv[camCurrentIndex].videoDigitalZoom(e.getX(), e.getY());
            return true;
        }
        
        /**
         * Fires only once a tap is known not to start a double tap, so zooming does not also
         * toggle the action bar.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	showHideActionBar();
            return true;
        }

		/**
		 * Pans the digitally zoomed image of the current slot by the scroll distance.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (vv[camCurrentIndex] != null) vv[camCurrentIndex].scrollDigitalZoom(distanceX, distanceY);
            return true;
		}
    }

	// Namespace-aware pull parser reading straight from the given string; throws if no parser can
	// be created.
	XmlPullParser prepareXpp(String settings) throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(settings));
		return xpp;
	}
	
	// Receives each settings reply as page text together with the query name and the slot index.
	// It parses on the bridge thread and moves UI work and follow-up loads to the UI thread. After
	// logIn, status 1 starts getPortInfo; an admin continues through getImageSetting,
	// getInfraLedConfig, getDevState, getMotionDetectConfig and getMirrorAndFlipSetting to
	// getPTZPresetPointList, while other users jump from getPortInfo to the preset list after
	// neutral defaults are written.
	class GetCameraSettingsJavaScriptInterface {
		@JavascriptInterface
		public void cameraGetSettings(final String settings, final String settingsType, final int localCamNum) {
			try {
				final Map<String,String> hashmap = new HashMap<String,String>();
				String key = "";
				String value = "";

				// If cleaning throws (for example when settings is null), this placeholder is
				// parsed instead; its only end tag is CGI_Result, so no keys are stored.
				String xml = "<CGI_Result>-7</CGI_Result>";
				try {
					// Turns the page text back into bare XML: removes line breaks, decodes the
					// escaped angle brackets, deletes every space, then strips the pre wrapper,
					// which is matched without its space because spaces are already gone.
					xml = settings.replace("\n", "").replace("\r", "").replace("&lt;", "<").replace("&gt;", ">").replace(" ", "").replace("<prestyle=\"word-wrap:break-word;white-space:pre-wrap;\">", "").replace("</pre>", "");
				} catch (Exception e) {}
				XmlPullParser xpp = prepareXpp(xml);
				// Flat parse: a start tag sets key, text sets value, and every end tag except
				// CGI_Result stores the pair, so "<result>0</result>" yields result=0.
				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT){
					switch (xpp.getEventType()){
					case XmlPullParser.START_TAG: key = xpp.getName(); break;
					case XmlPullParser.TEXT: value = xpp.getText(); break;
					case XmlPullParser.END_TAG: 
						if (!xpp.getName().equals("CGI_Result")) {
							// Port values are taken only for H264 cameras or the matrix; a number
							// that does not parse clears the matching flag, so getPortInfo keeps
							// the configured port.
							if ((camerasData[localCamNum].streamProtokol.equals("h264") || camNum.equals("matrix")) && key.equals("webPort")) try {
								camerasData[localCamNum].portWebXML = Integer.parseInt(value);
								camerasData[localCamNum].getPortWebXML = true;
							} catch (Exception e) {
								camerasData[localCamNum].getPortWebXML = false;
							}
							if ((camerasData[localCamNum].streamProtokol.equals("h264") || camNum.equals("matrix")) && key.equals("mediaPort")) try {
								camerasData[localCamNum].portMediaXML = Integer.parseInt(value);
								camerasData[localCamNum].getPortMediaXML = true;
							} catch (Exception e) {
								camerasData[localCamNum].getPortMediaXML = false;
							}
							hashmap.put(key, value);
							
							// Image state is derived from contrast: 0 means image off ("0"), any
							// other value means on ("1"); it is stored as cameraImageState for
							// CameraChangeUITask.
							if (key.equals("contrast")) {
								if (value.equals("0")) { 
									camerasData[localCamNum].cameraImageState = "0";
								} else camerasData[localCamNum].cameraImageState = "1";
								hashmap.put("cameraImageState", camerasData[localCamNum].cameraImageState);
							}

							// The slot's stored settings accumulate across every reply;
							// switchSingleMultiCamerasView later redraws the panel from this map.
							camerasData[localCamNum].hashmapCameraSettings.putAll(hashmap);
							
							if (key.equals("infraLedState")) {
								if (value.equals("0")) { 
									camerasData[localCamNum].infraLedState = "0";
								} else camerasData[localCamNum].infraLedState = "1";
							}

							if (key.equals("mode")) {
								if (value.equals("0")) { 
									camerasData[localCamNum].mode = "0";
								} else camerasData[localCamNum].mode = "1";
							}
							
							// Alarm values 1 and 2 both count as enabled; anything else counts as
							// disabled.
							if (key.equals("motionDetectAlarm")) {
								if (value.equals("1") || value.equals("2")) { 
									camerasData[localCamNum].motionDetectAlarm = "1";
								} else camerasData[localCamNum].motionDetectAlarm = "0";
							}
							
							if (key.equals("isFlip")) {
								if (value.equals("0")) {
									camerasData[localCamNum].isFlip = "0";
								} else camerasData[localCamNum].isFlip = "1";
							}
							
							if (key.equals("isMirror")) {
								if (value.equals("0")) {
									camerasData[localCamNum].isMirror = "0";
								} else camerasData[localCamNum].isMirror = "1";
							}
							
							// Builds the parameter string later appended to the set command in XML
							// order, e.g. sensitivity 2 then area0 1023 give
							// "&sensitivity=2&area0=1023".
							if (settingsType.equals("getMotionDetectConfig")) { 
								if (key.equals("linkage")) camerasData[localCamNum].mdCameraParams += "&linkage=" + value;
								if (key.equals("snapInterval")) camerasData[localCamNum].mdCameraParams += "&snapInterval=" + value;
								if (key.equals("triggerInterval")) camerasData[localCamNum].mdCameraParams += "&triggerInterval=" + value;
								if (key.equals("schedule0")) camerasData[localCamNum].mdCameraParams += "&schedule0=" + value;
								if (key.equals("schedule1")) camerasData[localCamNum].mdCameraParams += "&schedule1=" + value;
								if (key.equals("schedule2")) camerasData[localCamNum].mdCameraParams += "&schedule2=" + value;
								if (key.equals("schedule3")) camerasData[localCamNum].mdCameraParams += "&schedule3=" + value;
								if (key.equals("schedule4")) camerasData[localCamNum].mdCameraParams += "&schedule4=" + value;
								if (key.equals("schedule5")) camerasData[localCamNum].mdCameraParams += "&schedule5=" + value;
								if (key.equals("schedule6")) camerasData[localCamNum].mdCameraParams += "&schedule6=" + value;
								if (key.equals("sensitivity")) camerasData[localCamNum].mdCameraParams += "&sensitivity=" + value;
								if (key.equals("area0")) camerasData[localCamNum].mdCameraParams += "&area0=" + value;
								if (key.equals("area1")) camerasData[localCamNum].mdCameraParams += "&area1=" + value;
								if (key.equals("area2")) camerasData[localCamNum].mdCameraParams += "&area2=" + value;
								if (key.equals("area3")) camerasData[localCamNum].mdCameraParams += "&area3=" + value;
								if (key.equals("area4")) camerasData[localCamNum].mdCameraParams += "&area4=" + value;
								if (key.equals("area5")) camerasData[localCamNum].mdCameraParams += "&area5=" + value;
								if (key.equals("area6")) camerasData[localCamNum].mdCameraParams += "&area6=" + value;
								if (key.equals("area7")) camerasData[localCamNum].mdCameraParams += "&area7=" + value;
								if (key.equals("area8")) camerasData[localCamNum].mdCameraParams += "&area8=" + value;
								if (key.equals("area9")) camerasData[localCamNum].mdCameraParams += "&area9=" + value;
								if (key.equals("isMovAlarmEnable")) camerasData[localCamNum].mdCameraParams += "&isMovAlarmEnable=" + value;
								if (key.equals("isPirAlarmEnable")) camerasData[localCamNum].mdCameraParams += "&isPirAlarmEnable=" + value;
								if (key.equals("x1")) camerasData[localCamNum].mdCameraParams += "&x1=" + value;
								if (key.equals("y1")) camerasData[localCamNum].mdCameraParams += "&y1=" + value;
								if (key.equals("width1")) camerasData[localCamNum].mdCameraParams += "&width1=" + value;
								if (key.equals("height1")) camerasData[localCamNum].mdCameraParams += "&height1=" + value;
								if (key.equals("threshold1")) camerasData[localCamNum].mdCameraParams += "&threshold1=" + value;
								if (key.equals("sensitivity1")) camerasData[localCamNum].mdCameraParams += "&sensitivity1=" + value;
								if (key.equals("valid1")) camerasData[localCamNum].mdCameraParams += "&valid1=" + value;
								if (key.equals("x2")) camerasData[localCamNum].mdCameraParams += "&x2=" + value;
								if (key.equals("y2")) camerasData[localCamNum].mdCameraParams += "&y2=" + value;
								if (key.equals("width2")) camerasData[localCamNum].mdCameraParams += "&width2=" + value;
								if (key.equals("height2")) camerasData[localCamNum].mdCameraParams += "&height2=" + value;
								if (key.equals("threshold2")) camerasData[localCamNum].mdCameraParams += "&threshold2=" + value;
								if (key.equals("sensitivity2")) camerasData[localCamNum].mdCameraParams += "&sensitivity2=" + value;
								if (key.equals("valid2")) camerasData[localCamNum].mdCameraParams += "&valid2=" + value;
								if (key.equals("x3")) camerasData[localCamNum].mdCameraParams += "&x3=" + value;
								if (key.equals("y3")) camerasData[localCamNum].mdCameraParams += "&y3=" + value;
								if (key.equals("width3")) camerasData[localCamNum].mdCameraParams += "&width3=" + value;
								if (key.equals("height3")) camerasData[localCamNum].mdCameraParams += "&height3=" + value;
								if (key.equals("threshold3")) camerasData[localCamNum].mdCameraParams += "&threshold3=" + value;
								if (key.equals("sensitivity3")) camerasData[localCamNum].mdCameraParams += "&sensitivity3=" + value;
								if (key.equals("valid3")) camerasData[localCamNum].mdCameraParams += "&valid3=" + value;
							}
						}
						break;	
					}
					xpp.next();
				}

				// Results and follow-up loads go to the UI thread; once isRun is false the whole
				// reply is dropped.
				runOnUiThread(new Runnable() {
					public void run() {
						if (isRun) {
							if (settingsType.equals("logIn")) {
								// Login succeeds only when result is "0" and logInResult is "0";
								// result "0" with any other logInResult means wrong credentials.
								if ((hashmap != null) && hashmap.containsKey("result") && hashmap.get("result").equals("0") && hashmap.containsKey("logInResult")) {
									if (hashmap.get("logInResult").equals("0")) {
										cameraSetStatus(1, localCamNum);
										if (vv[localCamNum] != null) vv[localCamNum].setBitmapMsg(2);
										// Privilege "2" is admin, "1" operator, "0" and any other
										// value visitor; only admins get the image, IR and motion
										// controls.
										if (hashmap.containsKey("privilege"))
											switch (hashmap.get("privilege")) {
											case "0": camerasData[localCamNum].isUserAdmin = false; camerasData[localCamNum].userPrivilege = getResources().getString(R.string.camera_connected_text_visitor); break;
											case "1": camerasData[localCamNum].isUserAdmin = false; camerasData[localCamNum].userPrivilege = getResources().getString(R.string.camera_connected_text_operator); break;
											case "2": camerasData[localCamNum].isUserAdmin = true; camerasData[localCamNum].userPrivilege = getResources().getString(R.string.camera_connected_text_admin); break;
											default: camerasData[localCamNum].isUserAdmin = false; camerasData[localCamNum].userPrivilege = getResources().getString(R.string.camera_connected_text_visitor); break;
											}
										else {
											camerasData[localCamNum].isUserAdmin = false; 
											camerasData[localCamNum].userPrivilege = getResources().getString(R.string.camera_connected_text_visitor);
										}
									} else {
										// Status 3 marks the slot not loaded, hides controls and
										// shows the wrong-password message.
										cameraSetStatus(3, localCamNum);
										if (vv[localCamNum] != null) vv[localCamNum].setBitmapMsg(1);
									}
								} else {
									// A reply without a valid result is treated as a dropped
									// connection: log out, report status 0, show placeholder
									// message 1.
									if (camerasData[localCamNum].loggedIn) FSApi.usrLogOut(localCamNum);
									camerasData[localCamNum].loggedIn = false;
									cameraSetStatus(0, localCamNum);
									if (vv[localCamNum] != null) vv[localCamNum].setBitmapMsg(1);
								}
							}
							
							// cameraFlipMirror: "0" wants neither, "1" flip only, "2" mirror only,
							// "3" both. Only differing values are sent, so wanting "3" while the
							// camera reports isFlip 0 and isMirror 1 sends just
							// flipVideo&isFlip=1.
							if (settingsType.equals("getMirrorAndFlipSetting")) {
								if ((hashmap != null) && hashmap.containsKey("result") && hashmap.get("result").equals("0") && hashmap.containsKey("isMirror") && hashmap.containsKey("isFlip")) {
									switch (camerasData[localCamNum].cameraFlipMirror) {
									case "0": 
										if (hashmap.get("isFlip").equals("1")) webViewCameraControl2.loadUrl(camerasData[localCamNum].cam + "flipVideo&isFlip=0" + "&nocashe=" + randInt());
										if (hashmap.get("isMirror").equals("1")) webViewCameraControl3.loadUrl(camerasData[localCamNum].cam + "mirrorVideo&isMirror=0" + "&nocashe=" + randInt());
									break;
									case "1":
										if (hashmap.get("isFlip").equals("0")) webViewCameraControl2.loadUrl(camerasData[localCamNum].cam + "flipVideo&isFlip=1" + "&nocashe=" + randInt());
										if (hashmap.get("isMirror").equals("1")) webViewCameraControl3.loadUrl(camerasData[localCamNum].cam + "mirrorVideo&isMirror=0" + "&nocashe=" + randInt());
									break;
									case "2":
										if (hashmap.get("isFlip").equals("1")) webViewCameraControl2.loadUrl(camerasData[localCamNum].cam + "flipVideo&isFlip=0" + "&nocashe=" + randInt());
										if (hashmap.get("isMirror").equals("0")) webViewCameraControl3.loadUrl(camerasData[localCamNum].cam + "mirrorVideo&isMirror=1" + "&nocashe=" + randInt());
									break;
									case "3":
										if (hashmap.get("isFlip").equals("0")) webViewCameraControl2.loadUrl(camerasData[localCamNum].cam + "flipVideo&isFlip=1" + "&nocashe=" + randInt());
										if (hashmap.get("isMirror").equals("0")) webViewCameraControl3.loadUrl(camerasData[localCamNum].cam + "mirrorVideo&isMirror=1" + "&nocashe=" + randInt());
									break;
									}
								
								}
							}
							
							// Non-admin users are routed after getPortInfo to the
							// getMirrorAndFlipSetting step, skipping every query they are not
							// allowed to make.
							String settingsTypeSwitch;
							if (settingsType.equals("getPortInfo")) {
								if (camerasData[localCamNum].streamProtokol.equals("h264") || camNum.equals("matrix")) {
									// Takes the media port from the camera only when both ports
									// parsed and differ, e.g. web 80 and media 81 gives portMedia
									// 81; the flags are cleared so later replies need fresh
									// values.
									if (camerasData[localCamNum].getPortWebXML && camerasData[localCamNum].getPortMediaXML && (camerasData[localCamNum].portWebXML != camerasData[localCamNum].portMediaXML)) {
										camerasData[localCamNum].portMedia = camerasData[localCamNum].portMediaXML;
										camerasData[localCamNum].getPortWebXML = false;
										camerasData[localCamNum].getPortMediaXML = false;
									}

									// Native login happens once per connection; loggedIn blocks
									// repeats, and probes, failed logins and onPause log out
									// again.
									if (!camerasData[localCamNum].loggedIn) FSApi.usrLogIn(camerasData[localCamNum].devType, camerasData[localCamNum].ip, camerasData[localCamNum].usr, camerasData[localCamNum].pwd, camerasData[localCamNum].streamType, camerasData[localCamNum].port, camerasData[localCamNum].portMedia, "", localCamNum);
									camerasData[localCamNum].loggedIn = true;
								}						
								if (camerasData[localCamNum].isUserAdmin) settingsTypeSwitch = settingsType;
								else settingsTypeSwitch = "getMirrorAndFlipSetting";
							} else settingsTypeSwitch = settingsType;
							
							// Each case loads the next query of the chain on the same slot's
							// settings WebView.
							switch (settingsTypeSwitch) {
							case "getPortInfo": 
								camerasData[localCamNum].getSettingsEnable = true;
								webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + "getImageSetting" + "&getSettings=getImageSetting" + "&nocashe=" + randInt());
							break;
							case "getMirrorAndFlipSetting": 
								// Non-admins never read image, IR or motion settings, so neutral
								// values are stored for the panel to show.
								if (!camerasData[localCamNum].isUserAdmin) {
									camerasData[localCamNum].hashmapCameraSettings.put("brightness", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("contrast", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("hue", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("saturation", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("sharpness", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("denoiseLevel", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("mode", "1");
									camerasData[localCamNum].hashmapCameraSettings.put("cameraImageState", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("infraLedState", "0");
									camerasData[localCamNum].hashmapCameraSettings.put("motionDetectAlarm", "0");
								}
								camerasData[localCamNum].getSettingsEnable = true;
								webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + "getPTZPresetPointList" + "&getSettings=getPTZPresetPointList" + "&nocashe=" + randInt());
							break;
							case "getDevState": 
								camerasData[localCamNum].getSettingsEnable = true;
								webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + camerasData[localCamNum].getMotionDetectConfigType + "&getSettings=getMotionDetectConfig" + "&nocashe=" + randInt());
							break;
							case "getImageSetting": 
								camerasData[localCamNum].getSettingsEnable = true;
								webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + "getInfraLedConfig" + "&getSettings=getInfraLedConfig" + "&nocashe=" + randInt());
							break;
							case "getInfraLedConfig": 
								camerasData[localCamNum].getSettingsEnable = true;
								webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + "getDevState" + "&getSettings=getDevState" + "&nocashe=" + randInt());
							break;
							// An empty parameter string means this command variant returned
							// nothing useful: "1" is appended to both command names and the query
							// is repeated; otherwise the chain goes on to the mirror and flip
							// settings.
							case "getMotionDetectConfig":
								camerasData[localCamNum].mdActualParams = camerasData[localCamNum].mdCameraParams;
								
								camerasData[localCamNum].getSettingsEnable = true;
								if (camerasData[localCamNum].mdCameraParams.equals("")) {
									camerasData[localCamNum].getMotionDetectConfigType += "1";
									camerasData[localCamNum].setMotionDetectConfigType += "1";
									webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + camerasData[localCamNum].getMotionDetectConfigType + "&getSettings=getMotionDetectConfig" + "&nocashe=" + randInt());
								} 
								else webViewCameraGetSettings[localCamNum].loadUrl(camerasData[localCamNum].cam + "getMirrorAndFlipSetting" + "&getSettings=getMirrorAndFlipSetting" + "&nocashe=" + randInt());
							break;
							// End of the chain: the slot becomes "loaded" and its label is
							// cleared; if this is the slot shown in single view, the panel is
							// drawn from all stored settings with btnClick "0" and the controls
							// appear.
							case "getPTZPresetPointList":
								camerasData[localCamNum].hashmapCameraSettings.put("http", camerasData[localCamNum].http);
								camerasData[localCamNum].getSettings = "loaded";
								setConnectionMsg(localCamNum, "");
								if (!camNum.equals("matrix") && (localCamNum == camCurrentIndex)) {
									Map<String,String> hashmapBtnClick = new HashMap<String,String>();
									hashmapBtnClick.put("btnClick", "0");
									CameraChangeUITask cameraChangeUITask = new CameraChangeUITask();
									cameraChangeUITask.execute(camerasData[localCamNum].hashmapCameraSettings, hashmapBtnClick);
									if (camerasData[localCamNum].isUserAdmin)  setControls("show_admin");
									else setControls("show_user");
								}
							break;	
							}
							// Once loaded, each reply also refreshes the panel with btnClick "1",
							// which lets the mode handler in CameraChangeUITask send follow-up
							// commands.
							if (!camNum.equals("matrix") && camerasData[localCamNum].getSettings.equals("loaded")) {
								Map<String,String> hashmapBtnClick = new HashMap<String,String>();
								hashmapBtnClick.put("btnClick", "1");
								CameraChangeUITask cameraChangeUITask = new CameraChangeUITask();
								cameraChangeUITask.execute(hashmap, hashmapBtnClick);
							}
						}
					}
				});
			} catch (Exception ex) {
				// Any parse or bridge error leaves the slot treated as a non-admin user.
				ex.printStackTrace();
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (isRun) camerasData[localCamNum].isUserAdmin = false;
					}
				});
			}
		}
	}

	// Carries a settings map and a flag map to the UI thread and applies known keys to the sliders
	// and buttons; doInBackground returns its input unchanged. btnClick in the second map is "1"
	// for refreshes after a reply and "0" for full redraws.
	class CameraChangeUITask extends AsyncTask<Map<String,String>, Void, Map<String,String>[]> {
		@Override
		protected void onPreExecute() { super.onPreExecute(); }

		protected Map<String,String>[] doInBackground(Map<String,String>[] hashmap) {
			return hashmap;
		}
		
		protected void onPostExecute(Map<String,String>[] hashmap) {
			super.onPostExecute(hashmap);
			boolean isMatrix = camNum.equals("matrix");
			try {
				if (!isMatrix) {
					for(Map.Entry<String, String> entry : hashmap[0].entrySet()) {
						String key = entry.getKey();
						switch (key) {

						// A value that does not parse as an integer throws, which the
						// RuntimeException handler catches, skipping the remaining entries.
						case "contrast": sbCameraContrast.setProgress(Integer.parseInt(entry.getValue())); sbCameraContrastValue.setText(""); sbCameraContrastValue.setText(" (" + entry.getValue() + ")"); break;
						case "brightness": sbCameraBrightness.setProgress(Integer.parseInt(entry.getValue())); sbCameraBrightnessValue.setText(""); sbCameraBrightnessValue.setText(" (" + entry.getValue() + ")"); break;
						case "hue": sbCameraHue.setProgress(Integer.parseInt(entry.getValue())); sbCameraHueValue.setText(""); sbCameraHueValue.setText(" (" + entry.getValue() + ")"); break;
						case "saturation": sbCameraSaturation.setProgress(Integer.parseInt(entry.getValue())); sbCameraSaturationValue.setText(""); sbCameraSaturationValue.setText(" (" + entry.getValue() + ")"); break;
						case "sharpness": sbCameraSharpness.setProgress(Integer.parseInt(entry.getValue())); sbCameraSharpnessValue.setText(""); sbCameraSharpnessValue.setText(" (" + entry.getValue() + ")"); break;
							
						case "cameraImageState": 
							if (entry.getValue().equals("1")) btnCameraImageOnOff.setImageResource(R.drawable.onoff_on);
							else btnCameraImageOnOff.setImageResource(R.drawable.onoff_off);
						break;
						case "motionDetectAlarm": 
							if (entry.getValue().equals("1") || entry.getValue().equals("2")) btnCameraMD.setImageResource(R.drawable.md_on);
						    else btnCameraMD.setImageResource(R.drawable.md_off);
						break;
						// The LED button is updated only in manual mode ("1"); in auto mode it
						// stays disabled by the mode case.
						case "infraLedState": 
							if (camerasData[camCurrentIndex].mode.equals("1")) {
								btnCameraIR.setEnabled(true); 
								setAlphaForView(btnCameraIR, 1f);
								if (entry.getValue().equals("0")) btnCameraIR.setImageResource(R.drawable.ir_off);
								else btnCameraIR.setImageResource(R.drawable.ir_on);
							}
						break;
						case "http": 
							if (entry.getValue().equals("https")) { sslStatus.setText(R.string.camera_ssl_on_text); sslStatus.setTextColor(Color.argb(127, 0, 255, 0)); }
							else { sslStatus.setText(R.string.camera_ssl_off_text); sslStatus.setTextColor(Color.argb(127, 255, 255, 255)); }						
						break;
						// Mode "0" (auto) disables and fully hides the LED button. Any other mode
						// counts as manual, and on a reply-driven refresh it also switches the LED
						// off through control1, whose finish handler then re-reads the device
						// state.
						case "mode":
							if (entry.getValue().equals("0")) {
								btnCameraIRAuto.setImageResource(R.drawable.ir_auto_on);
								btnCameraIR.setImageResource(R.drawable.ir_disabled);
								btnCameraIR.setEnabled(false);
								setAlphaForView(btnCameraIR, 0f);
							}
							else {
								btnCameraIRAuto.setImageResource(R.drawable.ir_auto_off);
								if (hashmap[1].get("btnClick").equals("1")) {
									camerasData[camCurrentIndex].getSettingsEnable = true;
									setCommandEnable = true;
									webViewCameraControl1.loadUrl(camerasData[camCurrentIndex].cam + "closeInfraLed" + "&nocashe=" + randInt());
								}
							}
						break;	
						}
					}
				}
			} catch (RuntimeException e) {}
		}
	}

	// Applies a [status, slot] pair on the UI thread: 0 disconnected, 1 connected and starts the
	// settings chain with getPortInfo, 2 clears the JPEG page cache, 3 wrong login; any other
	// status does nothing.
	class CameraSetStatusTask extends AsyncTask<Integer, Void, Integer[]> {
		@Override 
		protected void onPreExecute() { super.onPreExecute(); }

		protected Integer[] doInBackground(Integer[] cameraStatus) {
			return cameraStatus;
		}
		protected void onPostExecute(Integer[] cameraStatus) {
			super.onPostExecute(cameraStatus);
			switch (cameraStatus[0]) {
			// The video view is told of the drop only when the current slot is H264; in single
			// view, audio, controls and any recording are stopped too.
			case 0: camerasData[cameraStatus[1]].getSettings = "not_loaded";
				if (camerasData[camCurrentIndex].streamProtokol.equals("h264")) vv[cameraStatus[1]].getConnected(false);
				setConnectionMsg(cameraStatus[1], "disconnected");
				if (!camNum.equals("matrix") && camerasData[camCurrentIndex].streamProtokol.equals("h264")) {
					if (camerasData[camCurrentIndex].audioState) stopAudioStream();
					setControls("hide_all");
					if (camerasData[camCurrentIndex].recordVideoState) 
						try {
							stopVideoRecord();
						} catch (Exception e) {}	
				}
				break;
			// The chain starts with getPortInfo, and the keep-screen-on preference is applied now
			// that a camera is connected.
			case 1: 
				if (camerasData[camCurrentIndex].streamProtokol.equals("h264")) vv[cameraStatus[1]].getConnected(true);
				setConnectionMsg(cameraStatus[1], "connected"); 
				camerasData[cameraStatus[1]].getSettingsEnable = true;
				webViewCameraGetSettings[cameraStatus[1]].loadUrl(camerasData[cameraStatus[1]].cam + "getPortInfo" + "&getSettings=getPortInfo" + "&nocashe=" + randInt());
				keepScreenOnOff();
				break;
			case 2: webViewCamera.clearCache(true); webViewCamera.clearHistory(); break;
			case 3: camerasData[cameraStatus[1]].getSettings = "not_loaded";
				setControls("hide_all");
				setConnectionMsg(cameraStatus[1], "wrong_login_pass");
				Toast.makeText(context, camerasData[cameraStatus[1]].cameraName + ": " + getText(R.string.camera_wrong_login_pass_text), Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
	// The JPEG page reports '9' once on start, '1' on the first image after start or after a
	// failure, '0' on the first failure, and '2' after every tenth image.
	public class CameraSetStatusJavaScriptInterface {
		@JavascriptInterface
		public void cameraGetStatus(final String status) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (isRun) {
						// '1' starts the login query for the current slot; every other code goes
						// to cameraSetStatus for slot 0, where '9' matches no case.
						if (Integer.parseInt(status) == 1) {
							camerasData[camCurrentIndex].getSettingsEnable = true;
							webViewCameraGetSettings[camCurrentIndex].loadUrl(camerasData[camCurrentIndex].cam + "logIn&usrName=" + Uri.encode(camerasData[camCurrentIndex].usr) + "&getSettings=logIn" + "&nocashe=" + randInt());
							Log.d(LOG_TAG, "cameraSetStatus yes " + Integer.parseInt(status));
						} else {
							cameraSetStatus(Integer.parseInt(status), 0);
							Log.d(LOG_TAG, "cameraSetStatus no " + Integer.parseInt(status));
						}
					}
				}
			});
		}
	}

	// Probes one slot's web address in the background and returns [responseCode, slot];
	// onPostExecute updates the connection state and always schedules the next probe.
	class IsCameraConnectedHTTP extends AsyncTask<Integer, Void, Integer[]> {
		@Override
		protected Integer[] doInBackground(Integer... params) {
			Integer[] responseCode;
			// A cancelled probe returns null and makes no request.
			if (isCancelled()) responseCode = null; 
			else {
				responseCode = new Integer[]{0, params[0]};
				if (checkCameraConnection != null) responseCode[0] = checkCameraConnection.getCameraResponse(context, camerasData[params[0]].http + "://" + camerasData[params[0]].ip + ":" + camerasData[params[0]].port, 5000, false)[0];
			}
			return responseCode;
		}

		protected void onPostExecute(final Integer[] responseCode) {
			super.onPostExecute(responseCode);
			try {
				// Only the shown slot, or every slot in the matrix, reacts; probes for hidden
				// slots keep running but change nothing.
				if ((responseCode[1] == camCurrentIndex) || camNum.equals("matrix")) {
					// A 200 reply on a slot not yet marked connected marks it connected and starts
					// the login query.
					if (responseCode[0] == 200) {
						if (!camerasData[responseCode[1]].cameraConnected) {
							camerasData[responseCode[1]].cameraConnected = true;
							camerasData[responseCode[1]].getSettingsEnable = true;
							webViewCameraGetSettings[responseCode[1]].loadUrl(camerasData[responseCode[1]].cam + "logIn&usrName=" + Uri.encode(camerasData[responseCode[1]].usr) + "&getSettings=logIn" + "&nocashe=" + randInt());
						}
					} else {
						// cameraFirstConnection makes the first failed probe report a disconnect
						// even though cameraConnected started out false.
						if (camerasData[responseCode[1]].cameraConnected || camerasData[responseCode[1]].cameraFirstConnection) {
							camerasData[responseCode[1]].cameraConnected = false;
							if (camerasData[responseCode[1]].loggedIn) FSApi.usrLogOut(responseCode[1]);
							camerasData[responseCode[1]].loggedIn = false;
							cameraSetStatus(0, responseCode[1]);
							if (vv[responseCode[1]] != null) vv[responseCode[1]].setBitmapMsg(1);
						}

					}
					camerasData[responseCode[1]].cameraFirstConnection = false;
				}
			} catch (Exception e) {} 
			finally {
				// Schedules the next probe whether or not this one failed: after 5000 ms in single
				// view, 500 ms in the matrix, and only while isRun holds.
				isCameraConnectedHandler.postDelayed(new Runnable() {
					public void run() {
						if (isRun) {
							isCameraConnectedHTTP[responseCode[1]] = new IsCameraConnectedHTTP();
							isCameraConnectedHTTP[responseCode[1]].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseCode[1]);
						}	
					}
				}, !camNum.equals("matrix") ? IS_CAMERA_CONNECTED_INTERVAL : 500);
			}
		}
	}
	
	// Shows or hides the panel as a whole. Admin modes enable image, IR, IR-auto and motion
	// buttons (IR only in manual mode); user modes fade them to 0.3 and disable them; the
	// "buttons" variants also restyle the show/hide toggle.
	public void setControls(String param) {
		switch (param) {
		case "hide_all":
			layoutButtonsChangeControl.setVisibility(View.GONE); 
			layoutButtonsChangeControl.setEnabled(false);
			layoutButtonsShowHide.setVisibility(View.GONE); 
			layoutButtonsShowHide.setEnabled(false);
			btnCameraShowHide.setImageResource(R.drawable.buttons_on);
			btnCameraShowHideText.setTextColor(Color.WHITE);
			btnCameraShowHideText.setText(R.string.camera_controls_hide);
			userStatus.setVisibility(View.INVISIBLE);
			sslStatus.setVisibility(View.INVISIBLE);
			recordStatus.setVisibility(View.INVISIBLE);
			setControlLayer("hide_all");
			break;
		case "show_user":
			layoutButtonsChangeControl.setVisibility(View.VISIBLE); 
			layoutButtonsChangeControl.setEnabled(true);
			layoutButtonsShowHide.setVisibility(View.VISIBLE); 
			layoutButtonsShowHide.setEnabled(true);
			userStatus.setText(camerasData[camCurrentIndex].userPrivilege);
			userStatus.setVisibility(View.VISIBLE);
			sslStatus.setVisibility(View.VISIBLE);
			setAlphaForView(btnCameraVideoSettings, 0.3f);
			setAlphaForView(btnCameraVideoSettingsText, 0.3f);
			setAlphaForView(btnCameraImageOnOff, 0.3f);
			setAlphaForView(btnCameraIR, 0.3f);
			setAlphaForView(btnCameraIRAuto, 0.3f);
			setAlphaForView(btnCameraMD, 0.3f);
			btnCameraVideoSettings.setEnabled(false);
			btnCameraImageOnOff.setEnabled(false);
			btnCameraIR.setEnabled(false);
			btnCameraIRAuto.setEnabled(false);
			btnCameraMD.setEnabled(false);
			setControlLayer("main");
			break;
		case "show_buttons_user":
			layoutButtonsChangeControl.setVisibility(View.VISIBLE); 
			layoutButtonsChangeControl.setEnabled(true);
			layoutButtonsShowHide.setVisibility(View.VISIBLE); 
			layoutButtonsShowHide.setEnabled(true);
			btnCameraShowHide.setImageResource(R.drawable.buttons_on);
			btnCameraShowHideText.setTextColor(Color.WHITE);
			btnCameraShowHideText.setText(R.string.camera_controls_hide);
			userStatus.setVisibility(View.VISIBLE);
			sslStatus.setVisibility(View.VISIBLE);
			setAlphaForView(btnCameraVideoSettings, 0.3f);
			setAlphaForView(btnCameraVideoSettingsText, 0.3f);
			setAlphaForView(btnCameraImageOnOff, 0.3f);
			setAlphaForView(btnCameraIR, 0.3f);
			setAlphaForView(btnCameraIRAuto, 0.3f);
			setAlphaForView(btnCameraMD, 0.3f);
			btnCameraVideoSettings.setEnabled(false);
			btnCameraImageOnOff.setEnabled(false);
			btnCameraIR.setEnabled(false);
			btnCameraIRAuto.setEnabled(false);
			btnCameraMD.setEnabled(false);
			setControlLayer("show_all");
			break;
		case "hide_buttons":
			layoutButtonsChangeControl.setVisibility(View.GONE); 
			layoutButtonsChangeControl.setEnabled(false);
			layoutButtonsShowHide.setVisibility(View.VISIBLE); 
			layoutButtonsShowHide.setEnabled(true);
			btnCameraShowHide.setImageResource(R.drawable.buttons_off);
			btnCameraShowHideText.setTextColor(Color.GREEN);
			btnCameraShowHideText.setText(R.string.camera_controls_show);
			userStatus.setVisibility(View.INVISIBLE);
			sslStatus.setVisibility(View.INVISIBLE);
			setControlLayer("hide_all");
			break;
		case "show_admin":
			layoutButtonsChangeControl.setVisibility(View.VISIBLE); 
			layoutButtonsChangeControl.setEnabled(true);
			layoutButtonsShowHide.setVisibility(View.VISIBLE); 
			layoutButtonsShowHide.setEnabled(true);
			userStatus.setText(camerasData[camCurrentIndex].userPrivilege);
			userStatus.setVisibility(View.VISIBLE);
			sslStatus.setVisibility(View.VISIBLE);
			setAlphaForView(btnCameraVideoSettings, 1f);
			setAlphaForView(btnCameraVideoSettingsText, 1f);
			btnCameraVideoSettings.setEnabled(true);
			setAlphaForView(btnCameraImageOnOff, 1f);
			btnCameraImageOnOff.setEnabled(true);
			if (camerasData[camCurrentIndex].mode.equals("1")) {
				setAlphaForView(btnCameraIR, 1f);
				btnCameraIR.setEnabled(true);
			} else {
				setAlphaForView(btnCameraIR, 0f);
				btnCameraIR.setEnabled(false);
			}
			setAlphaForView(btnCameraIRAuto, 1f);
			btnCameraIRAuto.setEnabled(true);
			setAlphaForView(btnCameraMD, 1f);
			btnCameraMD.setEnabled(true);
			setControlLayer("main");
			break;
		case "show_buttons_admin":
			layoutButtonsChangeControl.setVisibility(View.VISIBLE); 
			layoutButtonsChangeControl.setEnabled(true);
			layoutButtonsShowHide.setVisibility(View.VISIBLE); 
			layoutButtonsShowHide.setEnabled(true);
			btnCameraShowHide.setImageResource(R.drawable.buttons_on);
			btnCameraShowHideText.setTextColor(Color.WHITE);
			btnCameraShowHideText.setText(R.string.camera_controls_hide);
			userStatus.setVisibility(View.VISIBLE);
			sslStatus.setVisibility(View.VISIBLE);
			setAlphaForView(btnCameraVideoSettings, 1f);
			setAlphaForView(btnCameraVideoSettingsText, 1f);
			btnCameraVideoSettings.setEnabled(true);
			setAlphaForView(btnCameraImageOnOff, 1f);
			btnCameraImageOnOff.setEnabled(true);
			if (camerasData[camCurrentIndex].mode.equals("1")) {
				setAlphaForView(btnCameraIR, 1f);
				btnCameraIR.setEnabled(true);
			} else {
				setAlphaForView(btnCameraIR, 0f);
				btnCameraIR.setEnabled(false);
			}
			setAlphaForView(btnCameraIRAuto, 1f);
			btnCameraIRAuto.setEnabled(true);
			setAlphaForView(btnCameraMD, 1f);
			btnCameraMD.setEnabled(true);
			setControlLayer("show_all");
			break;
		}
	}
	
	// Chooses which control page is visible (main buttons, PTZ or sliders) and highlights its tab;
	// "hide_all" and "show_all" only switch the container.
	public void setControlLayer(String param) {
		switch (param) {
		case "hide_all":
			layoutControl.setVisibility(View.GONE); 
			layoutControl.setEnabled(false);
			break;
		case "show_all":
			layoutControl.setVisibility(View.VISIBLE); 
			layoutControl.setEnabled(true);
			break;
		case "main":
			layoutControl.setVisibility(View.VISIBLE); 
			layoutControl.setEnabled(true);
			layoutButtonCameraControl.setVisibility(View.VISIBLE); 
			layoutButtonCameraControl.setEnabled(true);
			layoutButtonCameraPTZ.setVisibility(View.GONE); 
			layoutButtonCameraPTZ.setEnabled(false);
			layoutSeekBarCameraControl.setVisibility(View.GONE); 
			layoutSeekBarCameraControl.setEnabled(false);
			btnCameraMainSettings.setImageResource(R.drawable.main_on);
			btnCameraPTZSettings.setImageResource(R.drawable.ptz_off);
			btnCameraVideoSettings.setImageResource(R.drawable.video_off);
			// Keeps the video tab faded for non-admins, since resetting its image above does not
			// change the alpha.
			if (!camerasData[camCurrentIndex].isUserAdmin) setAlphaForView(btnCameraVideoSettings, 0.3f);
			btnCameraMainSettingsText.setTextColor(Color.GREEN);
			btnCameraPTZSettingsText.setTextColor(Color.WHITE);
			btnCameraVideoSettingsText.setTextColor(Color.WHITE);
			break;
		case "ptz":
			layoutControl.setVisibility(View.VISIBLE); 
			layoutControl.setEnabled(true);
			layoutButtonCameraControl.setVisibility(View.GONE); 
			layoutButtonCameraControl.setEnabled(false);
			layoutButtonCameraPTZ.setVisibility(View.VISIBLE); 
			layoutButtonCameraPTZ.setEnabled(true);
			layoutSeekBarCameraControl.setVisibility(View.GONE); 
			layoutSeekBarCameraControl.setEnabled(false);
			btnCameraMainSettings.setImageResource(R.drawable.main_off);
			btnCameraPTZSettings.setImageResource(R.drawable.ptz_on);
			btnCameraVideoSettings.setImageResource(R.drawable.video_off);
			if (!camerasData[camCurrentIndex].isUserAdmin) setAlphaForView(btnCameraVideoSettings, 0.3f);
			btnCameraMainSettingsText.setTextColor(Color.WHITE);
			btnCameraPTZSettingsText.setTextColor(Color.GREEN);
			btnCameraVideoSettingsText.setTextColor(Color.WHITE);
			break;
		case "video":
			layoutControl.setVisibility(View.VISIBLE); 
			layoutControl.setEnabled(true);
			layoutButtonCameraControl.setVisibility(View.GONE); 
			layoutButtonCameraControl.setEnabled(false);
			layoutButtonCameraPTZ.setVisibility(View.GONE); 
			layoutButtonCameraPTZ.setEnabled(false);
			layoutSeekBarCameraControl.setVisibility(View.VISIBLE); 
			layoutSeekBarCameraControl.setEnabled(true);
			btnCameraMainSettings.setImageResource(R.drawable.main_off);
			btnCameraPTZSettings.setImageResource(R.drawable.ptz_off);
			btnCameraVideoSettings.setImageResource(R.drawable.video_on);
			btnCameraMainSettingsText.setTextColor(Color.WHITE);
			btnCameraPTZSettingsText.setTextColor(Color.WHITE);
			btnCameraVideoSettingsText.setTextColor(Color.GREEN);
			break;
		}
	}
	
	// A zero-length AlphaAnimation with fillAfter keeps the view at that alpha until another
	// animation replaces it; 0 hides the view but it still takes up space.
	private void setAlphaForView(View v, float alpha) {
	    AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
	    animation.setDuration(0);
	    animation.setFillAfter(true);
	    v.startAnimation(animation);
	  }
	
	// Shows the label only for the current slot in single view; an empty or unknown message hides
	// and clears it instead of changing its text.
	private void setConnectionMsg(int camIndex, String msg) {
		if (camNum.equals("matrix") || (camIndex != camCurrentIndex))  cameraGetSettingsText[camIndex].setVisibility(View.GONE);
		else cameraGetSettingsText[camIndex].setVisibility(View.VISIBLE);
		
		switch (msg) {
		case "disconnected": cameraGetSettingsText[camIndex].setText(R.string.camera_disconnected_text); cameraGetSettingsText[camIndex].setTextColor(Color.YELLOW); return;
		case "connecting": cameraGetSettingsText[camIndex].setText(R.string.camera_connecting_text); cameraGetSettingsText[camIndex].setTextColor(Color.WHITE); return;
		case "connected": cameraGetSettingsText[camIndex].setText(R.string.camera_connected_text); cameraGetSettingsText[camIndex].setTextColor(Color.WHITE); return;
		case "wrong_login_pass": cameraGetSettingsText[camIndex].setText(R.string.camera_wrong_login_pass_text); cameraGetSettingsText[camIndex].setTextColor(Color.YELLOW); return;
		}
		cameraGetSettingsText[camIndex].setVisibility(View.GONE);
		cameraGetSettingsText[camIndex].setText("");
		cameraGetSettingsText[camIndex].setTextColor(Color.WHITE);
	}
	
	// Builds the page for non-H264 cameras: it reloads path+"snapPicture2" with a random uniq
	// value every interval ms, slows to 5000 ms after a failure, and reports state changes through
	// AndroidGetStatus.
	private String loadHTMLData(String path, Double interval) {
		String html =
				"<html>" + 
				"<head><meta http-equiv='Content-Type' content='text/html; charset=utf-8' />" + 
				"<script type='text/javascript' src='jquery/jquery-1.11.0.min.js'></script>" +
				"<script type='text/javascript' src='jquery/jquery-migrate-1.2.1.min.js'></script>" +
				"<meta http-equiv='cache-control' content='no-cache'>" +
				"<meta http-equiv='pragma' content='no-cache'>" +
				"<style>" +
				"body{margin:0px; padding:0px; overflow:hidden; background-color:#000000;}" +
				"#over{width:100%; height:100%; text-align:center;}" + 
				"#centerer {display:inline-block; height:0%; vertical-align:top;}" +
				"#webcam {display:inline-block; vertical-align:top;}" +
				"img {max-width:100%; max-height:100%;}" +
				"</style>" +
				"</head>" +
				"<body>" +
		        "<div id='over'>" + 
				"<img id='webcam'/><span id='centerer'></span>" +
				"<img id='webcam_test' style='display: none'/><br>" + 
		        "<div id='msg'></div>" +
		        "</div>" +
				"<script type='text/javascript'>" +
				"var path = '" + path + "snapPicture2';" +
				"var interval = '" + interval + "';" + 
				"var intervalCurrent = interval;" +
				"var imgLoad = false;" +
				"var imgError = false;" +
				"var clearCacheCounter = 1;" +
				"$('#webcam').attr('src', path + '&uniq=' + Math.random());" +
				"AndroidGetStatus.cameraGetStatus('9');" +
				"$('#webcam').error(function() {" +
				"if (!imgError) {" +
				"$('#webcam').hide();" +
				"imgError = true;" +
				"imgLoad = false;" +
				"intervalCurrent = 5000;" +
				"AndroidGetStatus.cameraGetStatus('0');" +
				"}" +
				"loadImage();" +
				"});" +
				"$('#webcam').load(function() {" +
				"if (!imgLoad) {" +
				"$('#webcam').show();" +
				"imgLoad = true;" +
				"imgError = false;" +
				"intervalCurrent = interval;" +
				"AndroidGetStatus.cameraGetStatus('1');" +
				"}" +
				"loadImage();" +
				"});" +
				"function loadImage() {" +
				"setTimeout(function() {" +
				"if (imgLoad && clearCacheCounter >= 10) {" +
				"AndroidGetStatus.cameraGetStatus('2');" +
				"clearCacheCounter = 0;" +
				"}" +
				"clearCacheCounter++;" +
				"$('#webcam').attr('src', path + '&uniq=' + Math.random());" +
				"}, intervalCurrent);" + 
				"}" +
				"</script>" +
                "</body>" + 
                "</html>";
		return html;
	}
	
	  // Deletes every file and subfolder under dir, recursing into folders first; dir itself
	  // stays, and any error, such as a null listing, quietly ends the cleanup.
	  public void clearCacheFolder(final File dir) {
		  if ((dir != null) && dir.isDirectory())
			  try {
				  for (File child:dir.listFiles()) {
					  if (child.isDirectory()) clearCacheFolder(child);
					  child.delete();
				  }
				} catch(Exception e) {}
	  }
	
	// Re-lays out the video views for the new orientation and rechecks the ad-removal icon, which
	// appears only in landscape.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVVMetric();
		if (!isAdsDisabled) setAdRemove(setAdRemoveShow);
	}
	
	// Resizes and re-adds the video views only on the H264/matrix path during a session: four
	// tiles in the matrix (sized as in onResume), otherwise the current slot at full size.
	public void setVVMetric() {
		if (((camerasData[camCurrentIndex].streamProtokol.equals("h264") || camNum.equals("matrix"))) && useOnConfigurationChanged) {
			orientation = getResources().getConfiguration().orientation;
			int width = getDisplayRealWidthHeight()[0];
			int height = getDisplayRealWidthHeight()[1];
			cameraView.removeAllViews();
			if (camNum.equals("matrix")) {
				for (int i = 0; i < 4; i++) {
					if (vv[i] != null) {
						if (orientation == Configuration.ORIENTATION_PORTRAIT) vv[i].setVVMetric(width, (height / 4 - 1), camNum, orientation);
						else vv[i].setVVMetric(width / 2 - 1, height / 2 - 1, camNum, orientation);
						cameraView.addView(vv[i]);
					}
				}
			} else {
				if (vv[camCurrentIndex] != null) {
					vv[camCurrentIndex].setVVMetric(width, height, camNum, orientation);
					cameraView.addView(vv[camCurrentIndex]);
				}
			}
		}
	}
	
	// Adds the icon to the banner row only in landscape with show true, and removes it otherwise;
	// checking the parent keeps it from being added twice.
	public void setAdRemove(boolean show) {
		if ((adRemove != null) && !isAdsDisabled) {
			orientation = getResources().getConfiguration().orientation;
	        if ((orientation == Configuration.ORIENTATION_LANDSCAPE) && show) {
	        	if (adRemove.getParent() == null) advertView.addView(adRemove);
	        } else if (adRemove.getParent() != null) advertView.removeView(adRemove);
		}
	}

	// Scales by xdpi/160, so with xdpi 320, 50 dp gives 100 px.
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getBaseContext().getResources().getDisplayMetrics();
	    return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	// Reads the system status_bar_height dimension; 0 when the resource is not found.
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}
	
	// Full display size (real metrics from API 17, raw size by reflection on API 14–16, plain
	// metrics otherwise) with the banner and status bar taken off the height, e.g. 1920 - 150 - 72
	// = 1698.
	public int[] getDisplayRealWidthHeight() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		Method mGetRawH, mGetRawW;
		int x = 0, y = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealMetrics(metrics);
			x = metrics.widthPixels;
			y = metrics.heightPixels;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				mGetRawW = Display.class.getMethod("getRawWidth");
				mGetRawH = Display.class.getMethod("getRawHeight");
				x = (Integer) mGetRawW.invoke(display);
				y = (Integer) mGetRawH.invoke(display);
			} catch (Exception ex) {
				display.getMetrics(metrics);
				x = metrics.widthPixels;
				y = metrics.heightPixels;
			}
		} else {
			display.getMetrics(metrics);
			x = metrics.widthPixels;
			y = metrics.heightPixels;
		}
		return new int[]{x, y - showAdHeight - getStatusBarHeight()};
	}

	// Routes the status through CameraSetStatusTask, so its handling runs in onPostExecute on the
	// UI thread.
	public void cameraSetStatus(Integer status, Integer localCamNum) {
		CameraSetStatusTask cameraSetStatusTask = new CameraSetStatusTask();
		cameraSetStatusTask.execute(status, localCamNum);
	}
	

	// Writes the bitmap as JPEG at quality 100 to a file named by the current milliseconds, then
	// plays the click and shows the folder.
	void saveSnapPictureH264(Bitmap bitmap) {
	    File imageFile = new File(getSnapPictureVideoPath(0) + "/" + System.currentTimeMillis() + ".jpg");
	    OutputStream fout = null;
	    try {
	        fout = new FileOutputStream(imageFile);
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
	        fout.flush();
	        fout.close();
	        sp.play(music, 1, 1, 0, 0, 1);
	        Toast.makeText(context, getText(R.string.camera_snap_picture_success) + " " + getSnapPictureVideoPath(0), Toast.LENGTH_LONG).show();
	    } catch (FileNotFoundException e) {
            e.printStackTrace();
	        Toast.makeText(context, getText(R.string.camera_snap_picture_error), Toast.LENGTH_LONG).show();
	    } catch (IOException e) {
            e.printStackTrace();
	        Toast.makeText(context, getText(R.string.camera_snap_picture_error), Toast.LENGTH_LONG).show();
	    } finally {
	        try { if (fout != null) fout.close(); } catch (IOException e) {}
	    }
	} 
	
	void saveSnapPictureJpeg() {
		new SaveSnapPictureJpegTask().execute();
	}
	
	// Downloads snapPicture2 from the current camera with 5 s connect and read timeouts, copying
	// it in 1 KB chunks into a timestamped file; onPostExecute reports the result.
	class SaveSnapPictureJpegTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... nothing) {
			boolean result;
		    File imageFile = new File(getSnapPictureVideoPath(0) + "/" + System.currentTimeMillis() + ".jpg");
		    OutputStream fout = null;
		    InputStream fin = null;
	        try {
	            fout = new FileOutputStream(imageFile);
	            
	    		URL url = new URL(camerasData[camCurrentIndex].cam + "snapPicture2");
	    		// Open a connection to that URL.
	    		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    		urlConnection.setConnectTimeout(5000);
	    		urlConnection.setReadTimeout(5000);
	    		fin = urlConnection.getInputStream();
	    		byte [] buffer = new byte [1024];
	    		int bytesRead;
	    		while ((bytesRead = fin.read(buffer, 0, buffer.length)) >= 0) {
	    			fout.write(buffer, 0, bytesRead);
	    		}
	    		fin.close();
	    		fout.close();
	    		result = true;
	        } catch (MalformedURLException e) {
                e.printStackTrace();
                result = false;
	        } catch (IOException e) {
                e.printStackTrace();
                result = false;
	        } finally {
	            try { if (fin != null) fin.close(); } catch (IOException e) {}
	            try { if (fout != null) fout.close(); } catch (IOException e) {}
	        }
	        // A failed download deletes the partly written file so no broken snapshot is left.
	        if (!result) imageFile.delete();
			return result;
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
		        Toast.makeText(context, getText(R.string.camera_snap_picture_success) + " " + getSnapPictureVideoPath(0), Toast.LENGTH_LONG).show();
		        sp.play(music, 1, 1, 0, 0, 1);
			} else Toast.makeText(context, getText(R.string.camera_snap_picture_error), Toast.LENGTH_LONG).show();
	    }
	}
	
	// media 0 gives the Snapshots folder and any other value Video, e.g. camera "03" gives
	// .../EasyCamera/Snapshots/Camera-03; the folder is created if missing.
	public String getSnapPictureVideoPath(int media) {
		String mediaType = "";
		if (media == 0) mediaType = "Snapshots";
		else mediaType = "Video";
		String picSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EasyCamera/" + mediaType + "/Camera-" + camNum;
		File imageDir = new File(picSaveDir);
        if (!imageDir.exists()) imageDir.mkdirs();
		return picSaveDir;
	}
	
	// Preference read in onResume: "0" records with audio switched on, any other value records
	// with audio switched off.
	String recordVideoAudio;
	// Points the audio player at the current slot before starting the camera stream, then marks
	// audio on and updates the button.
	public void startAudioStream() {
		mAudio.setChannel(camCurrentIndex);
		FSApi.startAudioStream(camCurrentIndex);
		camerasData[camCurrentIndex].audioState = true;
		btnCameraAudioOnOff.setImageResource(R.drawable.audio_on);
	}
	
	public void stopAudioStream() {
		FSApi.stopAudioStream(camCurrentIndex);
		camerasData[camCurrentIndex].audioState = false;
		btnCameraAudioOnOff.setImageResource(R.drawable.audio_off);
	}
	
	// Starts a timestamped .avi in the Video folder and locks the audio and talk buttons until
	// stopVideoRecord unlocks them.
	public void startVideoRecord() {
		FSApi.StartRecord(getSnapPictureVideoPath(1) + "/", System.currentTimeMillis() + ".avi", camCurrentIndex);
		camerasData[camCurrentIndex].recordVideoState = true;
		btnCameraAudioOnOff.setEnabled(false);
		btnCameraTalkOnOff.setEnabled(false);
		setAlphaForView(btnCameraAudioOnOff, 0.3f);
		setAlphaForView(btnCameraTalkOnOff, 0.3f);
		btnCameraRecordVideo.setImageResource(R.drawable.record_on);
		recordAnim.start();
		recordStatus.setVisibility(View.VISIBLE);
	}
	
	public void stopVideoRecord() {
		FSApi.StopRecord(camCurrentIndex);
		camerasData[camCurrentIndex].recordVideoState = false;
		btnCameraAudioOnOff.setEnabled(true);
		btnCameraTalkOnOff.setEnabled(true);
		setAlphaForView(btnCameraAudioOnOff, 1f);
		setAlphaForView(btnCameraTalkOnOff, 1f);
		btnCameraRecordVideo.setImageResource(R.drawable.record_off);
		recordAnim.stop();
		recordStatus.setVisibility(View.INVISIBLE);
	}
	
	// Keeps the screen on for "2", or for "1" while Wi-Fi is connected or connecting; otherwise
	// clears the flag.
	public void keepScreenOnOff() {
		if ((keepScreenOn.equals("1") && (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI  ).isConnectedOrConnecting()))
			|| (keepScreenOn.equals("2"))) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else { 
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}	
	}
	
	// Starts billing setup; on success it queries the inventory, which stores the ad state through
	// mGotInventoryListener, and allows buy.
	private void billingInit() {
		mHelper = new IabHelper(this, BASE64_PUBLIC_KEY);
		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) { 
				if (result.isSuccess()) {
					mHelper.queryInventoryAsync(mGotInventoryListener);
					onIabSetupFinishedStatus = true;
				}
			}	
		});
	}
	
	// Lets the billing helper handle its own result first, then shows the ad-removal icon again if
	// ads are still on.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
		if(!isAdsDisabled) {
			setAdRemoveShow = true;
			setAdRemove(setAdRemoveShow);
		}
	}
	
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();
		return true;
	}
	
	// Hides the ad-removal icon while the purchase flow is open; the flow is launched with an
	// empty payload.
	private void buy() {
		if (!isAdsDisabled && (onIabSetupFinishedStatus)) {
			setAdRemoveShow = false;
			setAdRemove(setAdRemoveShow);
			String payload = "";
			mHelper.launchPurchaseFlow(this, SKU_ADS_DISABLE, RC_REQUEST, mPurchaseFinishedListener, payload);
		}
	}
	
	// Stores the ad state, and when ads are disabled removes the banner, gives its height back to
	// the video area through setVVMetric and refreshes the menu so the ad-removal item disappears.
	public void adViewDestroy(boolean adsDisabled)  {
		isAdsDisabled = adsDisabled;
		SharedPreferences.Editor editor = sPref.edit();
		editor.putBoolean("DISABLED_ADS", adsDisabled);
		editor.commit();
		if ((mAdView != null) && (adsDisabled)) {
			showAdHeight = 0;
			if (adRequestBuilder != null) adRequestBuilder = null;
			mAdView.setEnabled(false);
			mAdView.setVisibility(View.GONE);
			mAdView.removeAllViews();
			mAdView.setAdListener(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { mAdView.destroy(); mAdView = null; }
			if (advertView != null) advertView.removeAllViews();
			setVVMetric();
		}
		invalidateOptionsMenu();
	}
	
	// Fills the four slots. First, up to four H264 cameras with an address whose
	// camera_matrix_show_XX is "0"; then remaining slots get the lowest H264 numbers not yet used,
	// or stay empty. A single-view camera with an address is then moved to slot 0: [02,05,07,09]
	// with "07" becomes [07,05,02,09], and with "03" becomes [03,02,05,07].
	private void getCamerasNumbers(String camNumLocal) {
		int j = 0;
		String[] cameras = {"", "", "", ""}; // camera number must be 2 digits
		
		for (int i = 1; i <= 10; i++) {
			String addZero1 = "";
			if (i < 10) addZero1 = "0";
			if (sPref.getString("camera_matrix_show_" + addZero1 + i, "1").equals("0") && (!sPref.getString("camera_ip_" + addZero1 + i, "").equals("")) && 
					(sPref.getString("camera_protokol_" + addZero1 + i, "").equals("h264"))) { 
				cameras[j] = addZero1 + Integer.toString(i);
				j++;
			}
			if (j > 3) break;
		}
		for (int i = j; i < 4; i++) 
			for (int k = 1; k <= 10; k++) {
				String addZero2 = "";
				if (k < 10) addZero2 = "0";
				if (!Arrays.asList(cameras).contains(addZero2 + k) && 
					(sPref.getString("camera_protokol_" + addZero2 + k, "").equals("h264"))) {
					cameras[i] = addZero2 + Integer.toString(k);
					break;
				}
			}
		if (!camNumLocal.equals("matrix") && (!sPref.getString("camera_ip_" + camNumLocal, "").equals(""))) {
			if (cameras[1].equals(camNumLocal)) cameras[1] = cameras[0];
			else if (cameras[2].equals(camNumLocal)) cameras[2] = cameras[0];
			else if (cameras[3].equals(camNumLocal)) cameras[3] = cameras[0];
			else if (!cameras[0].equals(camNumLocal)) {
				cameras[3] = cameras[2];
				cameras[2] = cameras[1];
				cameras[1] = cameras[0];
			}
			cameras[0] = camNumLocal;
		}
		
		for (int i = 0; i < 4; i++) camerasData[i] = new CamerasData(cameras[i], i, sPref);
	}

	// Switches between single view and the matrix, returns the new camNum, and adjusts the banner,
	// tile sizes, streams and controls for the new mode.
	public String switchSingleMultiCamerasView(String camNum, int matrixCamIndex) {
		String newCamNum;
		int width = getDisplayRealWidthHeight()[0]; 
		int height = getDisplayRealWidthHeight()[1];
		
	    cameraView.removeAllViews();
		orientation = getResources().getConfiguration().orientation;
		
		// Into the matrix: the banner is hidden, all four views are tiled, every configured slot
		// except matrixCamIndex (already streaming) starts streaming, and the current slot's
		// recording and audio are stopped.
		if (!camNum.equals("matrix")) {
			newCamNum = "matrix";
			if (!isAdsDisabled && (mAdView != null)) {
				showAdHeight = 0;
				height = getDisplayRealWidthHeight()[1];
				mAdView.setVisibility(View.GONE);
				mAdView.pause();
				advertView.setVisibility(View.GONE);
			}
        	getSupportActionBar().setTitle("");
    		for (int i = 0; i < 4; i++) {
    			cameraGetSettingsText[i].setVisibility(View.GONE);
    			if (orientation == Configuration.ORIENTATION_PORTRAIT) vv[i].setVVMetric(width, (height / 4 - 1), newCamNum, orientation);
    			else vv[i].setVVMetric(width / 2 - 1, height / 2 - 1, newCamNum, orientation);
    			cameraView.addView(vv[i]);
    			if ((i != matrixCamIndex) && (camerasData[i].isConfigured)) {
    				if (!camerasData[i].startVideoStream) vv[i].startVideoStream();
    				camerasData[i].startVideoStream = true;
    			}
    			if (camerasData[camCurrentIndex].recordVideoState) stopVideoRecord();
    			if (camerasData[camCurrentIndex].audioState) stopAudioStream();	
    		}
    		setControls("hide_all");
		} else {
			// Out of the matrix: the tapped slot becomes current and fills the screen, the other
			// streams stop, and the panel is redrawn from stored settings; an unconfigured tile
			// stays in the matrix and opens camera settings instead.
			if (camerasData[matrixCamIndex].isConfigured) {
				camCurrentIndex = matrixCamIndex;
				newCamNum = camerasData[camCurrentIndex].camNum;
				if (!isAdsDisabled && (mAdView != null)) {
					showAdHeight = dpToPx(50);
					height = getDisplayRealWidthHeight()[1];
					advertView.setVisibility(View.VISIBLE);
					mAdView.setVisibility(View.VISIBLE);
					mAdView.resume();
				}
	        	getSupportActionBar().setTitle(camerasData[camCurrentIndex].cameraName);
				for (int i = 0; i < 4; i++) {
					if (i == matrixCamIndex) {
						vv[camCurrentIndex].setVVMetric(width, height, newCamNum, orientation);	
						cameraView.addView(vv[camCurrentIndex]);
						if (!cameraGetSettingsText[i].getText().equals("")) cameraGetSettingsText[camCurrentIndex].setVisibility(View.VISIBLE);
						else cameraGetSettingsText[camCurrentIndex].setVisibility(View.GONE);
					} 
					else if ((vv[i] != null) && (camerasData[i].isConfigured)) {
							if (camerasData[i].startVideoStream) vv[i].stopVideoStream();
							camerasData[i].startVideoStream = false;
					}	
				}
				Map<String,String> hashmapBtnClick = new HashMap<String,String>();
				hashmapBtnClick.put("btnClick", "0");
				CameraChangeUITask cameraChangeUITask = new CameraChangeUITask();
				cameraChangeUITask.execute(camerasData[camCurrentIndex].hashmapCameraSettings, hashmapBtnClick);
				
				if (camerasData[camCurrentIndex].getSettings.equals("loaded")) {
					setConnectionMsg(matrixCamIndex, "");
					if (camerasData[camCurrentIndex].isUserAdmin)  setControls("show_admin");
					else setControls("show_user");
				}
			} else {
				newCamNum = "matrix";
                Intent intentSettings = new Intent(this, CamerasSettingsFragmentsActivity.class);
                startActivity(intentSettings);
			}
		}
		return newCamNum;
	}
	
	// Maps a tap to a tile: in portrait by quarter of the height, so height 1600 and y 900 gives
	// slot 2; in landscape by quadrant, left-top 0, right-top 1, left-bottom 2, right-bottom 3,
	// with taps on the centre lines mostly falling to 0.
	public int getMatrixCamIndex(MotionEvent e) {
		int camIndex;
		float x = e.getX();
		float y = e.getY();
		float width = getDisplayRealWidthHeight()[0]; 
		float height = getDisplayRealWidthHeight()[1];
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			if ((y > height / 4) && (y <= height / 2)) camIndex = 1;
			else if ((y > height / 2) && (y <= height * 0.75)) camIndex = 2;
			else if ((y > height * 0.75) && (y <= height)) camIndex = 3;
			else camIndex = 0;
			
		} else {
			if ((x > width / 2) && (y < height / 2)) camIndex = 1;
			else if ((x < width / 2) && (y > height / 2)) camIndex = 2;
			else if ((x >= width / 2) && (y >= height / 2)) camIndex = 3;
			else camIndex = 0;
		}
		return camIndex;
	}

}
