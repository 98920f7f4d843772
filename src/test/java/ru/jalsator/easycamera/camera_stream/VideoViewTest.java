/*
 * Robolectric tests of VideoView: its digital-zoom arithmetic on the video's top-left corner, and
 * a stream run through a decoder subclass with fixed output, checked by the size of a snapshot.
 */
package ru.jalsator.easycamera.camera_stream;

import static org.junit.Assert.*;

import com.ipc.H264.H264Decoder;
import com.ipc.sdk.FSApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {

    @Test
    public void doubleTapZoomsAtTheTouchScrollStaysInsideAndASecondTapResets() {
        VideoView vv = new VideoView(RuntimeEnvironment.getApplication(), new H264Decoder(), 800, 600, 0, 0, "01", 2);
        // Before any zoom, a scroll leaves the corner at 0.
        vv.scrollDigitalZoom(50, 50);
        assertEquals("no scroll without zoom", 0, vv.videoLeftUpCornerX);
        // Zooming at (100, 50) puts the corner at (-100, -50), keeping the tapped point fixed
        // under a twofold zoom.
        vv.videoDigitalZoom(100, 50);
        assertTrue(vv.digitalZoom);
        assertEquals(-100, vv.videoLeftUpCornerX);
        assertEquals(-50, vv.videoLeftUpCornerY);
        // The corner moves opposite to the scroll and stops at the limits: X reaches -800, not
        // -900, and Y stops at 0 instead of going up to 950.
        vv.scrollDigitalZoom(1000, -1000);
        assertEquals(-800, vv.videoLeftUpCornerX);
        assertEquals(0, vv.videoLeftUpCornerY);
        vv.videoDigitalZoom(10, 10);
        assertFalse(vv.digitalZoom);
        assertEquals(0, vv.videoLeftUpCornerX);
        assertEquals(0, vv.videoLeftUpCornerY);
    }

    @Test
    public void aStreamOf320x240GetsABitmapOfItsSize() throws Exception {
        // Reports a 320x240 picture and returns success without filling the buffer, so no real
        // H.264 data is needed.
        H264Decoder decoder = new H264Decoder() {
            @Override public synchronized int getWidth(int channel) { return 320; }
            @Override public synchronized int getHeight(int channel) { return 240; }
            @Override public synchronized int decodeFrameToDirectBuffer(ByteBuffer buffer, int channel) { return 0; }
        };
        VideoView vv = new VideoView(RuntimeEnvironment.getApplication(), decoder, 640, 480, 0, 0, "01", 2);
        // Logs in before the stream starts; the finally block stops the view and logs out, even
        // when an assert fails.
        FSApi.usrLogIn(1, "127.0.0.1", "admin", "admin", 1, 88, 88, "", 0);
        vv.startVideoStream();
        vv.start();
        try {
            long end = System.currentTimeMillis() + 10000;
            while (!vv.getStreamData && System.currentTimeMillis() < end) Thread.sleep(10);
            assertTrue("a frame", vv.getStreamData);
            // The snapshot takes the decoder's 320x240, not the view's 640x480.
            assertEquals(320, vv.snapPicture().getWidth());
            assertEquals(240, vv.snapPicture().getHeight());
        } finally {
            vv.stop();
            FSApi.usrLogOut(0);
        }
    }
}
