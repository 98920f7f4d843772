/*
 * Drives CamerasView end to end under Robolectric against the CameraServer that CameraTestSupport
 * starts for each test. A test writes camera preferences, opens the activity, plays the settings
 * WebView until settings are loaded, then acts through buttons, touches, menu items and JavaScript
 * interfaces and checks view state, files under external storage and the values the server holds.
 * A command the app loads into a control WebView reaches the server only when the test plays that
 * WebView, so each action is followed by playing the WebViews the test expects it to use. Waits go
 * through idleUntil, which runs the main looper until a condition holds or 20 seconds pass.
 */
package ru.jalsator.easycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.ipc.sdk.FSApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CamerasViewTest extends CameraTestSupport {

    /**
     * Puts an h264 camera named Porch in slot 01 with the given account, opens it alone with
     * cam_num "1" and plays settings WebView 0 until getSettings reads loaded.
     */
    CamerasView openLoaded(String usr, String pwd) throws Exception {
        setCamera("01", "Porch", usr, pwd, "h264");
        CamerasView view = openCamera("1");
        loadSettings(view, 0);
        return view;
    }

    /**
     * Returns the resource id a button's drawable was created from, so a test can tell which state
     * icon, such as ir_on, the app set.
     */
    static int imageOf(android.widget.ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Both event times are the current uptime and the meta state is 0.
     */
    static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void h264CameraLogsInLoadsItsSettingsAndShowsVideo() throws Exception {
        // The server reports brightness 37, so the seek bar check below shows the value came from
        // the camera.
        camera.settings.put("brightness", "37");
        CamerasView view = openLoaded("admin", "admin");
        assertTrue(view.camerasData[0].loggedIn);
        assertTrue(view.camerasData[0].isUserAdmin);
        assertEquals(View.VISIBLE, view.layoutButtonsChangeControl.getVisibility());
        assertTrue(view.btnCameraVideoSettings.isEnabled());
        // Seek bars are set after the settings arrive, so the test waits instead of asserting at
        // once.
        idleUntil("seek bars at the camera's values", () -> view.sbCameraBrightness.getProgress() == 37);
        assertEquals("administrator", view.userStatus.getText().toString());
        assertEquals("SSL off", view.sslStatus.getText().toString());
        // A frame 352 pixels wide is what the test takes as the h264 stream decoded into vv[0]; it
        // is polled because the frame arrives later.
        idleUntil("a decoded frame", () -> view.vv[0].snapPicture().getWidth() == 352);
    }

    @Test
    public void userAndPasswordWithUrlCharactersLogIn() throws Exception {
        // The name and password hold &, #, % and a space, which have meaning in a URL, so this
        // checks they still reach the camera intact; with level 2 the app shows administrator.
        camera.account("guest&co", "p&ss#1 %", 2);
        CamerasView view = openLoaded("guest&co", "p&ss#1 %");
        assertTrue(view.camerasData[0].loggedIn);
        assertEquals("administrator", view.userStatus.getText().toString());
    }

    @Test
    public void visitorGetsTheUserControls() throws Exception {
        CamerasView view = openLoaded("visitor", "visitor");
        assertFalse(view.camerasData[0].isUserAdmin);
        assertEquals("visitor", view.userStatus.getText().toString());
        assertEquals(View.VISIBLE, view.layoutButtonsChangeControl.getVisibility());
        // A visitor still sees the control row, but the buttons that change camera settings are
        // disabled.
        assertFalse(view.btnCameraVideoSettings.isEnabled());
        assertFalse(view.btnCameraImageOnOff.isEnabled());
        assertFalse(view.btnCameraMD.isEnabled());
    }

    @Test
    public void wrongPasswordShowsWrongLogin() throws Exception {
        setCamera("01", "Porch", "admin", "nope", "h264");
        CamerasView view = openCamera("1");
        // Waits for the app to load the log-in page and plays it once; the server's rejection
        // gives the wrong-login text and a toast prefixed with the camera name.
        idleUntil("the log-in page", () -> shadowOf(view.webViewCameraGetSettings[0]).getLastLoadedUrl() != null);
        playWebView(view.webViewCameraGetSettings[0]);
        idleUntil("the wrong-login text", () -> view.cameraGetSettingsText[0].getText().toString().equals("Wrong user name or password"));
        assertEquals("Porch: Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.layoutButtonsChangeControl.getVisibility());
        assertFalse(view.camerasData[0].loggedIn);
    }

    @Test
    public void lostCameraShowsDisconnectedAndHidesTheControls() throws Exception {
        CamerasView view = openLoaded("admin", "admin");
        camera.stop();
        // With the server stopped, advancing the main looper clock by one
        // IS_CAMERA_CONNECTED_INTERVAL lets the app's periodic connection check run and fail.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(CamerasView.IS_CAMERA_CONNECTED_INTERVAL));
        idleUntil("the disconnected text", () -> view.cameraGetSettingsText[0].getText().toString().equals("Camera is not available"));
        assertFalse(view.camerasData[0].cameraConnected);
        assertFalse(view.camerasData[0].loggedIn);
        assertEquals(View.GONE, view.layoutButtonsChangeControl.getVisibility());
    }

    @Test
    public void mjpegPagePollsPicturesAndItsStatusCallbacksDriveTheView() throws Exception {
        setCamera("01", "Garden", "admin", "admin", "mjpeg");
        // The stored value 2 appears in the generated page as interval 2000.0, which is exactly
        // what the assertion pins.
        prefs.edit().putString("camera_fps_01", "2").commit();
        CamerasView view = openCamera("1");
        String page = shadowOf(view.webViewCamera).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("var path = '" + view.camerasData[0].cam + "snapPicture2'"));
        assertTrue(page.contains("var interval = '2000.0'"));
        // Each script tag's path is opened from the app's assets, and open throws if the file is
        // missing.
        for (String script : new String[]{"jquery/jquery-1.11.0.min.js", "jquery/jquery-migrate-1.2.1.min.js"}) {
            assertTrue(page.contains("src='" + script + "'"));
            view.getAssets().open(script).close();
        }
        // The page reports status through AndroidGetStatus; the test calls it directly with the
        // codes the page would send.
        CamerasView.CameraSetStatusJavaScriptInterface status =
                (CamerasView.CameraSetStatusJavaScriptInterface) shadowOf(view.webViewCamera).getJavascriptInterface("AndroidGetStatus");
        // After status 1 the settings load; after 2 the page cache is cleared; after 0 the camera
        // shows as unavailable and getSettings goes back to not_loaded.
        status.cameraGetStatus("1");
        loadSettings(view, 0);
        assertTrue(view.camerasData[0].isUserAdmin);
        status.cameraGetStatus("2");
        idleUntil("the cache cleared", () -> shadowOf(view.webViewCamera).wasClearCacheCalled());
        status.cameraGetStatus("0");
        idleUntil("the disconnected text", () -> view.cameraGetSettingsText[0].getText().toString().equals("Camera is not available"));
        assertEquals("not_loaded", view.camerasData[0].getSettings);
        WebView first = view.webViewCamera;
        // Pause and resume replace the mjpeg WebView: the old one leaves cameraView and is
        // destroyed, and a new one is added.
        controller.pause().resume();
        assertEquals("the paused page is gone", -1, view.cameraView.indexOfChild(first));
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(view.cameraView.indexOfChild(view.webViewCamera) >= 0);
    }

    @Test
    public void tapOnMjpegPageShowsAndHidesTheActionBar() throws Exception {
        setCamera("01", "Garden", "admin", "admin", "mjpeg");
        CamerasView view = openCamera("1");
        // The action bar starts hidden on a single camera, and each tap on the page toggles it.
        assertFalse(view.getSupportActionBar().isShowing());
        view.onTouch(view.webViewCamera, touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(view.getSupportActionBar().isShowing());
        view.onTouch(view.webViewCamera, touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertFalse(view.getSupportActionBar().isShowing());
    }

    @Test
    public void fourCameraViewPicksCamerasAndDoubleTapOpensOne() throws Exception {
        setCamera("01", "One", "admin", "admin", "h264");
        setCamera("02", "Two", "admin", "admin", "h264");
        setCamera("03", "Three", "admin", "admin", "h264");
        // Cells follow camera_matrix_show_NN: camera 03 with 0 takes cell 0, 01 and 02 with 1 take
        // cells 1 and 2, and the fourth cell stays unconfigured.
        prefs.edit().putString("camera_matrix_show_01", "1").putString("camera_matrix_show_02", "1")
                .putString("camera_matrix_show_03", "0").commit();
        CamerasView view = openCamera("matrix");
        assertEquals("03", view.camerasData[0].camNum);
        assertEquals("01", view.camerasData[1].camNum);
        assertEquals("02", view.camerasData[2].camNum);
        assertFalse(view.camerasData[3].isConfigured);
        // The advert area is hidden in the four-camera view and comes back once a single camera is
        // open.
        assertEquals(View.GONE, view.advertView.getVisibility());
        for (int i = 0; i < 3; i++) loadSettings(view, i);
        for (int i = 0; i < 3; i++) {
            final int cell = i;
            idleUntil("a frame in cell " + i, () -> view.vv[cell].snapPicture().getWidth() == 352);
        }
        int height = view.getDisplayRealWidthHeight()[1];
        // A double tap at 3/8 of the real display height near the left edge opens cell 1, camera
        // 01, as a single view.
        view.new GestureListener().onDoubleTap(touch(MotionEvent.ACTION_DOWN, 10, height * 3 / 8f));
        assertEquals("01", view.camNum);
        assertEquals(1, view.camCurrentIndex);
        assertEquals(View.VISIBLE, view.advertView.getVisibility());
        // Menu item id 7 takes the activity back to the four-camera view.
        view.onOptionsItemSelected(new RoboMenuItem(7));
        assertEquals("matrix", view.camNum);
        // A double tap at 7/8 of the height opens no camera: the view stays in matrix and the
        // camera settings screen is started.
        view.new GestureListener().onDoubleTap(touch(MotionEvent.ACTION_DOWN, 10, height * 7 / 8f));
        assertEquals("matrix", view.camNum);
        assertEquals("ru.jalsator.easycamera.camera_settings.CamerasSettingsFragmentsActivity",
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adminControlsReachTheCamera() throws Exception {
        // A stored camera_flip_mirror_01 of 3 leaves isFlip and isMirror both at 1 on the server
        // once control pages 2 and 3 are played.
        prefs.edit().putString("camera_flip_mirror_01", "3").commit();
        CamerasView view = openLoaded("admin", "admin");
        // flip and mirror from the camera's setting
        playWebView(view.webViewCameraControl2);
        playWebView(view.webViewCameraControl3);
        assertEquals("1", camera.settings.get("isFlip"));
        assertEquals("1", camera.settings.get("isMirror"));

        // Hiding takes away the control row and the control panel and relabels the button Show; a
        // second click brings the row back.
        view.btnCameraShowHide.performClick();
        assertEquals(View.GONE, view.layoutButtonsChangeControl.getVisibility());
        assertEquals(View.GONE, view.layoutControl.getVisibility());
        assertEquals("Show", view.btnCameraShowHideText.getText().toString());
        view.btnCameraShowHide.performClick();
        assertEquals(View.VISIBLE, view.layoutButtonsChangeControl.getVisibility());
        view.btnCameraVideoSettings.performClick();
        assertEquals(View.VISIBLE, view.layoutSeekBarCameraControl.getVisibility());

        view.sbCameraBrightness.setProgress(70);
        // The test calls onStopTrackingTouch itself after setProgress, as a finished drag would,
        // and the value reaches the server when control page 3 is played.
        view.onStopTrackingTouch(view.sbCameraBrightness);
        playWebView(view.webViewCameraControl3);
        assertEquals("70", camera.settings.get("brightness"));

        // Each toggle is followed by playing two control pages and then the settings page, in that
        // order, before the icon is checked.
        view.btnCameraIR.performClick();
        playWebView(view.webViewCameraControl2);
        playWebView(view.webViewCameraControl1);
        playWebView(view.webViewCameraGetSettings[0]);
        assertEquals("1", camera.settings.get("infraLedState"));
        idleUntil("IR on", () -> imageOf(view.btnCameraIR) == R.drawable.ir_on);

        view.btnCameraImageOnOff.performClick();
        playWebView(view.webViewCameraControl2);
        playWebView(view.webViewCameraControl1);
        playWebView(view.webViewCameraGetSettings[0]);
        assertEquals("0", camera.settings.get("contrast"));
        idleUntil("image off", () -> imageOf(view.btnCameraImageOnOff) == R.drawable.onoff_off);

        view.btnCameraMD.performClick();
        playWebView(view.webViewCameraControl1);
        playWebView(view.webViewCameraGetSettings[0]);
        assertEquals("1", camera.settings.get("isEnable"));
        // Turning motion detection on also writes schedule3 with the value asserted here.
        assertEquals("281474976710655", camera.settings.get("schedule3"));
        idleUntil("motion detection on", () -> imageOf(view.btnCameraMD) == R.drawable.md_on);

        view.btnCameraIRAuto.performClick();
        playWebView(view.webViewCameraControl1);
        playWebView(view.webViewCameraGetSettings[0]);
        assertEquals("0", camera.settings.get("mode"));
        idleUntil("IR auto", () -> imageOf(view.btnCameraIRAuto) == R.drawable.ir_auto_on);
        // With IR in auto mode the manual IR button is disabled.
        assertFalse(view.btnCameraIR.isEnabled());
    }

    @Test
    public void ptzMovesOnPressStopsOnReleaseAndGoesToPresets() throws Exception {
        CamerasView view = openLoaded("admin", "admin");
        // The PTZ button swaps the control buttons for the PTZ panel, and the preset toggle swaps
        // the first preset row for the second.
        view.btnCameraPTZSettings.performClick();
        assertEquals(View.VISIBLE, view.layoutButtonCameraPTZ.getVisibility());
        assertEquals(View.GONE, view.layoutButtonCameraControl.getVisibility());
        view.btnCameraChangePresetButtons.performClick();
        assertEquals(View.GONE, view.btnCameraPtzPresetButtonsOne.getVisibility());
        assertEquals(View.VISIBLE, view.btnCameraPtzPresetButtonsTwo.getVisibility());
        // A move starts on ACTION_DOWN through control page 3 and stops on ACTION_UP through page
        // 2; camera.ptz holds the last command the server received.
        view.onTouch(view.btnCameraMotionUp, touch(MotionEvent.ACTION_DOWN, 1, 1));
        playWebView(view.webViewCameraControl3);
        assertEquals("ptzMoveUp", camera.ptz);
        view.onTouch(view.btnCameraMotionUp, touch(MotionEvent.ACTION_UP, 1, 1));
        playWebView(view.webViewCameraControl2);
        assertEquals("ptzStopRun", camera.ptz);
        view.onTouch(view.btnCameraZoomIn, touch(MotionEvent.ACTION_DOWN, 1, 1));
        playWebView(view.webViewCameraControl3);
        assertEquals("zoomIn", camera.ptz);
        view.onTouch(view.btnCameraZoomIn, touch(MotionEvent.ACTION_UP, 1, 1));
        playWebView(view.webViewCameraControl2);
        assertEquals("zoomStop", camera.ptz);
        // Preset button 03 sends the server to the preset point named TopMost.
        view.btnCameraPresetPont03.performClick();
        playWebView(view.webViewCameraControl3);
        assertEquals("ptzGotoPresetPoint:TopMost", camera.ptz);
        view.btnCameraMotionReset.performClick();
        playWebView(view.webViewCameraControl3);
        assertEquals("ptzReset", camera.ptz);
    }

    static File onlyFile(String dir) {
        // listFiles returns null when the directory does not exist, which assertNotNull then
        // reports with the directory name.
        File[] files = new File(Environment.getExternalStorageDirectory(), "EasyCamera/" + dir).listFiles();
        assertNotNull(dir, files);
        // Exactly one file is required, so each test must write just one snapshot or video.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void snapshotOfH264CameraIsSaved() throws Exception {
        CamerasView view = openLoaded("admin", "admin");
        idleUntil("a decoded frame", () -> view.vv[0].snapPicture().getWidth() == 352);
        // A frame must be decoded before the click; the file and the toast are checked right after
        // it, without idling.
        view.btnCameraSnap.performClick();
        assertTrue(onlyFile("Snapshots/Camera-01").getName().endsWith(".jpg"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Snapshot saved to"));
    }

    @Test
    public void snapshotOfMjpegCameraIsDownloaded() throws Exception {
        setCamera("01", "Garden", "admin", "admin", "mjpeg");
        CamerasView view = openCamera("1");
        ((CamerasView.CameraSetStatusJavaScriptInterface) shadowOf(view.webViewCamera).getJavascriptInterface("AndroidGetStatus")).cameraGetStatus("1");
        loadSettings(view, 0);
        view.btnCameraSnap.performClick();
        // The mjpeg snapshot is downloaded, so the test waits for the toast before reading the
        // file.
        idleUntil("the snapshot toast", () -> ShadowToast.getTextOfLatestToast() != null);
        byte[] jpeg = Files.readAllBytes(onlyFile("Snapshots/Camera-01").toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void recordingWithAudioWritesTheStreamAndRestoresAudio() throws Exception {
        CamerasView view = openLoaded("admin", "admin");
        // With record_video_audio unset, recording turns audio on along with it, and stopping
        // turns both off.
        view.btnCameraRecordVideo.performClick();
        assertTrue(view.camerasData[0].recordVideoState);
        assertTrue(view.camerasData[0].audioState);
        assertEquals(View.VISIBLE, view.recordStatus.getVisibility());
        File video = onlyFile("Video/Camera-01");
        assertTrue(video.getName().endsWith(".avi"));
        // The file exists right after the click and grows past 1000 bytes as the stream is
        // written.
        idleUntil("recorded video", () -> video.length() > 1000);
        view.btnCameraRecordVideo.performClick();
        assertFalse(view.camerasData[0].recordVideoState);
        assertFalse(view.camerasData[0].audioState);
        byte[] h264 = Files.readAllBytes(video.toPath());
        // The first five bytes are the H.264 start code 00 00 00 01 and a sequence parameter set
        // header byte.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, java.util.Arrays.copyOf(h264, 5));
    }

    @Test
    public void recordingWithoutAudioKeepsAudioOff() throws Exception {
        // A stored 1 records without audio, so audioState stays false.
        prefs.edit().putString("record_video_audio", "1").commit();
        CamerasView view = openLoaded("admin", "admin");
        view.btnCameraRecordVideo.performClick();
        assertTrue(view.camerasData[0].recordVideoState);
        assertFalse(view.camerasData[0].audioState);
    }

    @Test
    public void audioPlaysTheCameraAndTalkSendsTheMicrophone() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Robolectric's AudioTrack shadow reports every write to this listener, so played counts
        // bytes the playback thread wrote; finally removes the static listener again.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            CamerasView view = openLoaded("admin", "admin");
            view.btnCameraAudioOnOff.performClick();
            assertTrue(view.camerasData[0].audioState);
            idleUntil("camera audio played", () -> played.get() > 0);
            view.btnCameraAudioOnOff.performClick();
            assertFalse(view.camerasData[0].audioState);

            // FSApi.getTalkDataLength(0) counts talk bytes sent on channel 0, and is compared with
            // a baseline taken before the press.
            long before = FSApi.getTalkDataLength(0);
            view.onTouch(view.btnCameraTalkOnOff, touch(MotionEvent.ACTION_DOWN, 1, 1));
            idleUntil("microphone sent", () -> FSApi.getTalkDataLength(0) > before);
            view.onTouch(view.btnCameraTalkOnOff, touch(MotionEvent.ACTION_UP, 1, 1));
            // After release the count is read once the loop has had 100 ms to settle and again 100
            // ms later; equal values show the microphone stopped sending.
            Thread.sleep(100);
            long after = FSApi.getTalkDataLength(0);
            Thread.sleep(100);
            assertEquals(after, FSApi.getTalkDataLength(0));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /**
     * Calls the settings WebView client's onReceivedSslError with an SSL_UNTRUSTED error for the
     * given certificate on the last loaded URL, as a WebView would, and returns the handler so the
     * test can see whether the app proceeded or cancelled.
     */
    SslErrorHandler sslError(CamerasView view, X509Certificate certificate) {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        WebView webView = view.webViewCameraGetSettings[0];
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(certificate), shadowOf(webView).getLastLoadedUrl()));
        return handler;
    }

    @Test
    public void untrustedHttpsCameraAsksAndNoFallsBackToHttp() throws Exception {
        setCamera("01", "Porch", "admin", "admin", "h264");
        // camera_ssl_01 of 1 with an SSL port switches the camera's base URL to https on port
        // 8443.
        prefs.edit().putString("camera_ssl_01", "1").putString("camera_ssl_port_01", "8443").commit();
        CamerasView view = openCamera("1");
        assertTrue(view.camerasData[0].cam.startsWith("https://127.0.0.1:8443/"));
        // The resource holds two different certificates, read as certificates[0] and
        // certificates[1].
        X509Certificate[] certificates = CertificateFactory.getInstance("X.509")
                .generateCertificates(getClass().getResourceAsStream("/camera-certificates.pem")).toArray(new X509Certificate[0]);
        SslErrorHandler handler = sslError(view, certificates[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No cancels the load, falls back to http on the server's port and shows SSL off, storing
        // nothing under DISABLED_SSL_MSG_01.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertTrue(view.camerasData[0].cam.startsWith("http://127.0.0.1:" + camera.port() + "/"));
        assertEquals("SSL off", view.sslStatus.getText().toString());
        assertNull(prefs.getString("DISABLED_SSL_MSG_01", null));

        handler = sslError(view, certificates[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(handler).wasProceedCalled());
        // After Yes, a second error with the same certificate proceeds without showing a new
        // dialog, which assertSame on the latest dialog shows.
        Dialog shown = ShadowDialog.getLatestDialog();
        handler = sslError(view, certificates[0]);
        assertTrue(shadowOf(handler).wasProceedCalled());
        assertSame(shown, ShadowDialog.getLatestDialog());
        // a yes accepts that certificate only: another one asks again
        handler = sslError(view, certificates[1]);
        assertFalse(shadowOf(handler).wasProceedCalled());
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "land")
    public void bannerShowsAndRemoveAdsPurchaseEndsUnpaid() throws Exception {
        setCamera("01", "Porch", "admin", "admin", "h264");
        CamerasView view = openCamera("1");
        // In landscape the banner shows and the ad-remove icon sits inside advertView.
        assertEquals(View.VISIBLE, view.advertView.getVisibility());
        assertEquals(View.VISIBLE, view.mAdView.getVisibility());
        assertTrue(view.mAdView.getChildCount() > 0);
        assertSame("the ad-remove icon in landscape", view.advertView, view.adRemove.getParent());
        // Menu item id 6 starts the remove-ads purchase; with no purchase made, isAdsDisabled
        // stays false, DISABLED_ADS is written false and the banner stays.
        view.onOptionsItemSelected(new RoboMenuItem(6));
        assertFalse(view.isAdsDisabled);
        assertFalse(prefs.getBoolean("DISABLED_ADS", true));
        assertNotNull(view.mAdView);
        assertEquals(View.VISIBLE, view.mAdView.getVisibility());
    }

    @Test
    public void disabledAdsShowNoBannerUntilTheStoreAnswersUnpaid() throws Exception {
        // A stored DISABLED_ADS of true means no ad view is built and the advert area is gone at
        // start, yet the store's answer rewrites the preference to false.
        prefs.edit().putBoolean("DISABLED_ADS", true).commit();
        setCamera("01", "Porch", "admin", "admin", "h264");
        CamerasView view = openCamera("1");
        assertNull(view.mAdView);
        assertEquals(View.GONE, view.advertView.getVisibility());
        assertFalse("the store holds no purchase", prefs.getBoolean("DISABLED_ADS", true));
        view.onOptionsItemSelected(new RoboMenuItem(7));
        assertEquals("matrix", view.camNum);
        view.new GestureListener().onDoubleTap(touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertEquals("01", view.camNum);
    }

    @Test
    public void keepScreenOnAlwaysOnceConnected() throws Exception {
        // keep_screen_on of 2 sets FLAG_KEEP_SCREEN_ON once connected, and pause clears it.
        prefs.edit().putString("keep_screen_on", "2").commit();
        CamerasView view = openLoaded("admin", "admin");
        assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        assertEquals(0, view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resumed again because stopCamera pauses the controller during teardown.
        controller.resume();
    }

    @Test
    public void keepScreenOnNeverLeavesTheFlagOff() throws Exception {
        // With no keep_screen_on stored, the flag stays clear even after logging in.
        CamerasView view = openLoaded("admin", "admin");
        assertEquals(0, view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
