/*
 * Robolectric tests of the two settings screens, each a PreferenceFragment placed in the
 * activity's content view and reached through fragment(). The camera-settings tests set
 * preferences through their own setText and setValue calls, then check summaries, titles, enabled
 * states and the stored values. The connection check runs against a live CameraServer on
 * 127.0.0.1. clickCheck pumps the main looper until the check's status text leaves "Connecting…".
 * The app-settings test checks the stored values and summaries, and that the up arrow finishes the
 * screen.
 */
package ru.jalsator.easycamera.camera_settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.ipc.camera.CameraServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.jalsator.easycamera.app_settings.AppSettingsFragmentsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Initialised per test, since JUnit makes a new instance for each test, so it always points at
     * that test's application.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * The unchecked cast lets each caller choose the fragment type; a wrong type shows up as a
     * ClassCastException at the caller's assignment.
     */
    static <T> T fragment(android.app.Activity activity) {
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment;
    }

    @Test
    public void cameraSettingsFollowEditsAndListIncompleteCamerasOnLeaving() {
        // The controller is kept so that the test can later drive pause, stop and destroy, which
        // is when the incomplete-camera toast appears.
        ActivityController<CamerasSettingsFragmentsActivity> controller = Robolectric.buildActivity(CamerasSettingsFragmentsActivity.class).setup();
        CamerasSettingsFragments settings = fragment(controller.get());
        ((EditTextPreference) settings.findPreference("camera_name_01")).setText("Porch");
        ((EditTextPreference) settings.findPreference("camera_ip_01")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("camera_pwd_01")).setText("secret");
        assertEquals("Porch", settings.findPreference("camera_name_01").getSummary());
        assertEquals("Porch", settings.findPreference("screen_name_01").getTitle());
        assertEquals("127.0.0.1", settings.findPreference("camera_ip_01").getSummary());
        // The password summary is masked rather than showing the text.
        assertEquals("******", settings.findPreference("camera_pwd_01").getSummary());
        // Just opening the screen stores the default protocol h264 and matrix_show "0"; frames per
        // second stays disabled under h264.
        assertEquals("h264", prefs.getString("camera_protokol_01", ""));
        assertEquals("0", prefs.getString("camera_matrix_show_01", ""));
        assertFalse(settings.findPreference("camera_fps_01").isEnabled());

        ((ListPreference) settings.findPreference("camera_protokol_01")).setValue("mjpeg");
        // Under MJPEG, frames per second is enabled while stream type, SSL and SSL port are
        // disabled.
        assertEquals("MJPEG", settings.findPreference("camera_protokol_01").getSummary());
        assertTrue(settings.findPreference("camera_fps_01").isEnabled());
        assertFalse(settings.findPreference("camera_stream_type_01").isEnabled());
        assertFalse(settings.findPreference("camera_ssl_01").isEnabled());
        assertFalse(settings.findPreference("camera_ssl_port_01").isEnabled());

        ((EditTextPreference) settings.findPreference("camera_name_02")).setText("");
        // A blank name is replaced by "Camera " plus the number, and that name is both stored and
        // used as the screen's title.
        assertEquals("Camera 02", prefs.getString("camera_name_02", ""));
        assertEquals("Camera 02", settings.findPreference("screen_name_02").getTitle());

        controller.pause().stop().destroy();
        // One line per incomplete camera, naming the missing fields in the order IP, Port, User.
        // Camera 01 has a name and IP, so it lacks Port and User; camera 02 has only its default
        // name. Cameras that were never edited are not listed.
        assertEquals("Camera Porch is not complete: Port, User\nCamera Camera 02 is not complete: IP, Port, User", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkConnectionTellsTheUsersRightsOrWhyItFailed() throws Exception {
        // Port 0 lets the system choose a free port, which camera.port() then reports.
        CameraServer camera = new CameraServer(0);
        CamerasSettingsFragments settings = fragment(Robolectric.setupActivity(CamerasSettingsFragmentsActivity.class));
        ((EditTextPreference) settings.findPreference("camera_ip_01")).setText("127.0.0.1");
        ((EditTextPreference) settings.findPreference("camera_port_01")).setText(String.valueOf(camera.port()));
        ((EditTextPreference) settings.findPreference("camera_usr_01")).setText("admin");
        ((EditTextPreference) settings.findPreference("camera_pwd_01")).setText("admin");
        // Entry 0 is camera 01's connection-check row.
        CheckCameraConnectionPreference check = settings.testConnection[0];
        // Each built row goes into a fresh FrameLayout, and addView throws if its view still has a
        // parent, so the second build must not hand back a view still attached to the first.
        new FrameLayout(settings.getActivity()).addView(check.getView(null, new FrameLayout(settings.getActivity())));
        // the list builds the row again, into a new parent
        new FrameLayout(settings.getActivity()).addView(check.getView(null, new FrameLayout(settings.getActivity())));
        // admin is the server's privilege-2 account.
        assertEquals("Connected as administrator", clickCheck(check));
        ((EditTextPreference) settings.findPreference("camera_usr_01")).setText("visitor");
        ((EditTextPreference) settings.findPreference("camera_pwd_01")).setText("visitor");
        assertEquals("Connected as visitor", clickCheck(check));
        // These credentials contain &, #, space and %, so the check only succeeds if the app
        // URL-encodes them; the server splits the query on & and decodes each value. Privilege 1
        // is expected to read "operator".
        camera.account("guest&co", "p&ss#1 %", 1);
        ((EditTextPreference) settings.findPreference("camera_usr_01")).setText("guest&co");
        ((EditTextPreference) settings.findPreference("camera_pwd_01")).setText("p&ss#1 %");
        assertEquals("Connected as operator", clickCheck(check));
        ((EditTextPreference) settings.findPreference("camera_pwd_01")).setText("wrong");
        // The server answers result -2 for a wrong password.
        assertEquals("Wrong user name or password", clickCheck(check));
        camera.stop();
        // With the server stopped, the connection is refused.
        assertEquals("Connection failed", clickCheck(check));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check reports that instead of trying to connect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("No network connection", clickCheck(check));
    }

    /**
     * The check works off the main thread and posts its status back. This loop sleeps 10 ms and
     * idles the main looper so that the posts run, and it gives up after 10 s. On timeout it
     * returns "Connecting…", which then fails the caller's assert with that text.
     */
    static String clickCheck(CheckCameraConnectionPreference check) throws InterruptedException {
        check.button.performClick();
        long end = System.currentTimeMillis() + 10000;
        while (check.tvCameraStatus.getText().toString().equals("Connecting…") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return check.tvCameraStatus.getText().toString();
    }

    @Test
    public void appSettingsHoldKeepScreenOnAndRecordAudio() {
        AppSettingsFragmentsActivity activity = Robolectric.setupActivity(AppSettingsFragmentsActivity.class);
        PreferenceFragment settings = fragment(activity);
        ListPreference keepScreenOn = (ListPreference) settings.findPreference("keep_screen_on");
        // Value "2" is expected to have the entry "Always" as its summary.
        keepScreenOn.setValue("2");
        assertEquals("2", prefs.getString("keep_screen_on", ""));
        assertEquals("Always", keepScreenOn.getSummary());
        ListPreference recordAudio = (ListPreference) settings.findPreference("record_video_audio");
        // Index 1 is expected to store value "1", shown as "Without audio".
        recordAudio.setValueIndex(1);
        assertEquals("1", prefs.getString("record_video_audio", ""));
        assertEquals("Without audio", recordAudio.getSummary());
        // A RoboMenuItem with android.R.id.home stands for a tap on the up arrow.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue("the up arrow goes back", activity.isFinishing());
    }
}
