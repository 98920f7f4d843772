// Stand-in for the camera vendor's SDK com.ipc.sdk.FSApi (native, not served by any registry): the
// device side of channels 0-3. After usrLogIn and startVideoStream a channel hands out H.264 access
// units (SPS/PPS with each key frame) of a picture that changes from frame to frame, encoded with
// jcodec, at about 10 frames a second; after startAudioStream it hands out 8 kHz 16-bit mono PCM (a
// tone). StartRecord writes the video it hands out to path + file, from the next key frame on, until
// StopRecord. Talk audio between startTalk and stopTalk is taken and counted.
package com.ipc.sdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class FSApi {
    static final int CHANNELS = 4;
    static final int WIDTH = 352, HEIGHT = 288, FRAMES = 25, FRAME_MS = 100, SAMPLE_RATE = 8000;

    static final boolean[] loggedIn = new boolean[CHANNELS];
    static final boolean[] video = new boolean[CHANNELS];
    static final boolean[] audio = new boolean[CHANNELS];
    static final boolean[] talk = new boolean[CHANNELS];
    static final int[] frameIndex = new int[CHANNELS];
    static final long[] nextFrameAt = new long[CHANNELS];
    static final long[] audioSamples = new long[CHANNELS];
    static final long[] audioStart = new long[CHANNELS];
    static final long[] talkBytes = new long[CHANNELS];
    static final OutputStream[] record = new OutputStream[CHANNELS];
    static final boolean[] recordStarted = new boolean[CHANNELS];
    static List<byte[]> frames;

    public static int Init() { return 0; }

    public static int Uninit() { return 0; }

    public static synchronized int usrLogIn(int devType, String ip, String usr, String pwd, int streamType, int port, int mediaPort, String uid, int channel) {
        loggedIn[channel] = true;
        return 0;
    }

    public static synchronized int usrLogOut(int channel) {
        loggedIn[channel] = false;
        video[channel] = audio[channel] = talk[channel] = false;
        return 0;
    }

    public static synchronized int startVideoStream(int channel) {
        video[channel] = true;
        frameIndex[channel] = 0;
        return 0;
    }

    public static synchronized int stopVideoStream(int channel) {
        video[channel] = false;
        return 0;
    }

    public static void getVideoStreamData(AVStreamData streamData, int channel) {
        byte[] frame;
        synchronized (FSApi.class) {
            streamData.dataLen = 0;
            long now = System.currentTimeMillis();
            if (!loggedIn[channel] || !video[channel] || now < nextFrameAt[channel]) return;
            nextFrameAt[channel] = now + FRAME_MS;
            frame = frames().get(frameIndex[channel]);
            if (record[channel] != null && (recordStarted[channel] || frameIndex[channel] == 0)) {
                recordStarted[channel] = true;
                try { record[channel].write(frame); } catch (IOException e) { e.printStackTrace(); }
            }
            frameIndex[channel] = (frameIndex[channel] + 1) % FRAMES;
        }
        streamData.data.clear();
        streamData.data.put(frame);
        streamData.data.flip();
        streamData.dataLen = frame.length;
    }

    public static synchronized int startAudioStream(int channel) {
        audio[channel] = true;
        audioStart[channel] = System.currentTimeMillis();
        audioSamples[channel] = 0;
        return 0;
    }

    public static synchronized int stopAudioStream(int channel) {
        audio[channel] = false;
        return 0;
    }

    /** Hands out the PCM samples due since the audio stream started, at most a second's worth. */
    public static synchronized void getAudioStreamData(AVStreamData streamData, int channel) {
        streamData.dataLen = 0;
        if (!loggedIn[channel] || !audio[channel]) return;
        long due = (System.currentTimeMillis() - audioStart[channel]) * SAMPLE_RATE / 1000 - audioSamples[channel];
        int samples = (int) Math.min(due, SAMPLE_RATE);
        streamData.data.clear();
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (audioSamples[channel] + i) / SAMPLE_RATE));
            streamData.data.put((byte) s).put((byte) (s >> 8));
        }
        streamData.data.flip();
        audioSamples[channel] += samples;
        streamData.dataLen = samples * 2;
    }

    public static synchronized int startTalk(int channel) {
        talk[channel] = loggedIn[channel];
        return talk[channel] ? 0 : -1;
    }

    public static synchronized int stopTalk(int channel) {
        talk[channel] = false;
        return 0;
    }

    public static synchronized int sendTalkData(byte[] data, int len, int channel) {
        if (!talk[channel]) return -1;
        talkBytes[channel] += len;
        return 0;
    }

    /** Bytes of talk audio the camera on this channel has taken. */
    public static synchronized long getTalkDataLength(int channel) {
        return talkBytes[channel];
    }

    public static synchronized int StartRecord(String path, String file, int channel) {
        try {
            record[channel] = new FileOutputStream(path + file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        recordStarted[channel] = false;
        return 0;
    }

    public static synchronized int StopRecord(int channel) {
        try {
            if (record[channel] != null) record[channel].close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            record[channel] = null;
        }
        return 0;
    }

    /** The looped video: FRAMES pictures, a bar moving over a changing background, a key frame first. */
    static synchronized List<byte[]> frames() {
        if (frames == null) {
            frames = new ArrayList<byte[]>();
            H264Encoder encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(FRAMES);
            Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
            for (int f = 0; f < FRAMES; f++) {
                byte[] luma = picture.getPlaneData(0);
                for (int y = 0; y < HEIGHT; y++)
                    for (int x = 0; x < WIDTH; x++) {
                        boolean bar = x / 16 == f * (WIDTH / 16) / FRAMES;
                        luma[y * WIDTH + x] = (byte) (bar ? 100 : (x + y + f * 8) % 160 - 100);
                    }
                java.util.Arrays.fill(picture.getPlaneData(1), (byte) (f * 4 - 50));
                java.util.Arrays.fill(picture.getPlaneData(2), (byte) (40 - f * 3));
                out.clear();
                VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture, out);
                ByteBuffer data = encoded.getData();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                frames.add(bytes);
            }
        }
        return frames;
    }
}
