/*
 * Robolectric tests of the main screen, which run in landscape unless a test overrides the
 * qualifier. Each test first writes camera entries into the app's default SharedPreferences, using
 * keys that end in a two-digit camera number, and then starts MainActivity so that its onCreate
 * reads them. The tests reach the screen's views by fixed numeric ids: the camera number is its
 * row, plus 100 is its label, 201 opens camera 1's view, 303 deletes camera 3, and 1001 and 1002
 * are the add-help buttons. Each started screen is checked by popping its intent from the
 * activity's shadow.
 */
package ru.jalsator.easycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import ru.jalsator.easycamera.camera_misc.CamerasAbout;
import ru.jalsator.easycamera.camera_misc.CamerasFeedBack;
import ru.jalsator.easycamera.camera_misc.CamerasHelp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The class-wide "land" qualifier is what puts the address into each label;
 * smallPortraitScreenShowsTheNameOnly replaces it with its own qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {
    /**
     * The store that MainActivity reads at start, so every write to it must come before
     * setupActivity.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Fetched per test so that each test writes into the application Robolectric created for
        // that test.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void camera(String nn, String name, String ip, String port, String usr) {
        prefs.edit().putString("camera_name_" + nn, name).putString("camera_ip_" + nn, ip)
                .putString("camera_port_" + nn, port).putString("camera_usr_" + nn, usr).commit();
    }

    /**
     * A camera's label has id camera + 100, so camera 4's label is view 104.
     */
    static String label(MainActivity main, int camera) {
        return ((TextView) main.findViewById(camera + 100)).getText().toString();
    }

    @Test
    public void configuredCameraGetsARowAndANameAloneDoesNot() {
        // Camera 01 is complete.
        camera("01", "Porch", "127.0.0.1", "88", "admin");
        // Camera 02 has a name but empty IP, port and user, so it should count as not configured.
        camera("02", "Garage", "", "", "");
        // Camera 04 has SSL on with SSL port 443, and camera 03 is never written.
        prefs.edit().putString("camera_name_04", "Yard").putString("camera_ip_04", "10.0.0.4").putString("camera_port_04", "88")
                .putString("camera_usr_04", "admin").putString("camera_ssl_04", "1").putString("camera_ssl_port_04", "443").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Starting the activity must leave the analytics tracker created.
        assertNotNull(CameraAnalytics.tracker());
        assertEquals(View.VISIBLE, main.findViewById(1).getVisibility());
        assertEquals("Porch [127.0.0.1:88]", label(main, 1));
        // Camera 02's row is hidden because a name alone does not make a configured camera.
        assertEquals(View.GONE, main.findViewById(2).getVisibility());
        assertEquals("a row not filled in keeps its camera's number", "3", label(main, 3));
        // With camera_ssl_04 set to "1", the label shows the SSL port 443 rather than the plain
        // port 88.
        assertEquals("Yard [10.0.0.4:443]", label(main, 4));
        // The add-help block is hidden as soon as one camera is configured.
        assertEquals(View.GONE, main.mainAddEditHelp.getVisibility());
    }

    /**
     * This overrides the class qualifier: on a normal-size portrait screen, the same camera's
     * label drops the bracketed address.
     */
    @Test
    @Config(qualifiers = "normal-port")
    public void smallPortraitScreenShowsTheNameOnly() {
        camera("01", "Porch", "127.0.0.1", "88", "admin");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Porch", label(main, 1));
    }

    @Test
    public void noCameraShowsTheAddHelpBlockWhoseButtonsOpenTheirScreens() {
        // With no camera keys at all, the add-help block shows.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, main.mainAddEditHelp.getVisibility());
        // getNextStartedActivity pops the intent, so each assert sees only the screen its own
        // click started.
        main.findViewById(1001).performClick();
        assertEquals("ru.jalsator.easycamera.camera_settings.CamerasSettingsFragmentsActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(1002).performClick();
        assertEquals("ru.jalsator.easycamera.camera_misc.CamerasHelp", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuItemsAndConnectOpenTheirScreens() {
        camera("01", "Porch", "127.0.0.1", "88", "admin");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A bare MenuBuilder stands in for the action bar; its callback sends each selection to
        // onOptionsItemSelected as the real menu would.
        MenuBuilder menu = new MenuBuilder(main);
        menu.setCallback(new MenuBuilder.Callback() {
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) { return main.onOptionsItemSelected(item); }
            public void onMenuModeChange(MenuBuilder m) {}
        });
        main.onCreateOptionsMenu(menu);
        // Menu item ids 1 to 5 are expected to open these screens in this order, so id n is
        // checked against screens[n - 1].
        String[] screens = {"camera_settings.CamerasSettingsFragmentsActivity", "app_settings.AppSettingsFragmentsActivity",
                "camera_misc.CamerasHelp", "camera_misc.CamerasAbout", "camera_misc.CamerasFeedBack"};
        for (int id = 1; id <= 5; id++) {
            menu.performIdentifierAction(id, 0);
            assertEquals("ru.jalsator.easycamera." + screens[id - 1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Item 6 opens CamerasView with cam_num "matrix" rather than a camera number.
        menu.performIdentifierAction(6, 0);
        Intent matrix = shadowOf(main).getNextStartedActivity();
        assertEquals(CamerasView.class.getName(), matrix.getComponent().getClassName());
        assertEquals("matrix", matrix.getStringExtra("cam_num"));
        // After the matrix view has been started, tapping camera 1's open button (201 = 200 + 1)
        // starts nothing.
        main.findViewById(201).performClick();
        assertNull("a second view waits until the user comes back", shadowOf(main).getNextStartedActivity());
        // Calling onResume directly stands for the user coming back, which lets the next tap
        // through with cam_num "1".
        main.onResume();
        main.findViewById(201).performClick();
        assertEquals("1", shadowOf(main).getNextStartedActivity().getStringExtra("cam_num"));
    }

    @Test
    public void deleteAsksAndYesRemovesEveryKeyOfThatCamera() {
        camera("03", "Shed", "127.0.0.1", "88", "admin");
        // Extra keys beyond the four camera() writes, so the test can check that deletion removes
        // every key of the camera and not just those four.
        prefs.edit().putString("camera_pwd_03", "x").putString("camera_protokol_03", "h264").putString("camera_matrix_show_03", "0").commit();
        camera("04", "Yard", "127.0.0.1", "88", "admin");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // 303 is camera 3's delete button (300 + 3); it opens a confirmation dialog.
        main.findViewById(303).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button answers no; idling the main looper runs any work the click posted
        // before the asserts.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(3).getVisibility());
        assertTrue(prefs.contains("camera_name_03"));

        main.findViewById(303).performClick();
        // The positive button answers yes, which should hide row 3 and leave camera 04's keys and
        // row untouched.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(3).getVisibility());
        // Any leftover key ending in _03 fails the test and names itself in the failure message.
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.endsWith("_03"));
        assertTrue(prefs.contains("camera_name_04"));
        assertEquals(View.VISIBLE, main.findViewById(4).getVisibility());
    }

    @Test
    public void helpAboutAndFeedbackScreensShowTheirTextAndFeedbackIsShared() {
        // Each of these screens puts its layout as child 0 of the content view; for help, the
        // first child of that layout holds the instructions.
        android.view.View help = ((android.view.ViewGroup) Robolectric.setupActivity(CamerasHelp.class).findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) ((android.view.ViewGroup) help).getChildAt(0)).getText().toString().startsWith("Add a camera"));
        TextView about = (TextView) ((android.view.ViewGroup) Robolectric.setupActivity(CamerasAbout.class).findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Easy Camera 1.0\nIP camera viewer and remote control", about.getText().toString());
        CamerasFeedBack feedback = Robolectric.setupActivity(CamerasFeedBack.class);
        // The feedback form's child 0 is the text field and child 1 the send button; the click
        // should wrap an ACTION_SEND plain-text intent carrying the typed text in a chooser.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("Works well");
        form.getChildAt(1).performClick();
        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Works well", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
