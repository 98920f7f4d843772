package ru.jalsator.easycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CamerasViewTest extends CameraTestSupport {

    @Test
    public void h264CameraLogsInLoadsItsSettingsAndShowsVideo() throws Exception {
        setCamera("01", "Porch", "admin", "admin", "h264");
        camera.settings.put("brightness", "37");
        CamerasView view = openCamera("1");
        loadSettings(view, 0);
        assertTrue(view.camerasData[0].loggedIn);
        assertTrue(view.camerasData[0].isUserAdmin);
        assertEquals(View.VISIBLE, view.layoutButtonsChangeControl.getVisibility());
        assertEquals(View.VISIBLE, view.userStatus.getVisibility());
        idleUntil("seek bars at the camera's values", () -> view.sbCameraBrightness.getProgress() == 37);
        assertEquals("administrator", view.userStatus.getText().toString());
        assertEquals("SSL off", view.sslStatus.getText().toString());
        idleUntil("a decoded frame", () -> view.vv[0].snapPicture().getWidth() == 352);
    }
}
