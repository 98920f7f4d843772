package ru.jalsator.easycamera.camera_stream;

import static org.junit.Assert.*;

import com.ipc.H264.H264Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    @Test
    public void doubleTapZoomsAtTheTouchScrollStaysInsideAndASecondTapResets() {
        VideoView vv = new VideoView(RuntimeEnvironment.getApplication(), new H264Decoder(), 800, 600, 0, 0, "01", 2);
        vv.scrollDigitalZoom(50, 50);
        assertEquals("no scroll without zoom", 0, vv.videoLeftUpCornerX);
        vv.videoDigitalZoom(100, 50);
        assertTrue(vv.digitalZoom);
        assertEquals(-100, vv.videoLeftUpCornerX);
        assertEquals(-50, vv.videoLeftUpCornerY);
        vv.scrollDigitalZoom(1000, -1000);
        assertEquals(-800, vv.videoLeftUpCornerX);
        assertEquals(0, vv.videoLeftUpCornerY);
        vv.videoDigitalZoom(10, 10);
        assertFalse(vv.digitalZoom);
        assertEquals(0, vv.videoLeftUpCornerX);
        assertEquals(0, vv.videoLeftUpCornerY);
    }
}
