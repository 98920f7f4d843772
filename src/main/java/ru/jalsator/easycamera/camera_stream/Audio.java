/*
 * Plays a camera's live sound on its own thread. start spawns a thread running run, which pulls
 * PCM chunks from FSApi for the selected channel and writes them to a streaming AudioTrack until
 * stop clears the flag and interrupts the thread. channel and isThreadRun are volatile because the
 * caller writes them while the playback thread reads them, and the AudioTrack is made and released
 * on that thread.
 */
package ru.jalsator.easycamera.camera_stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ipc.sdk.AVStreamData;
import com.ipc.sdk.FSApi;

public class Audio implements Runnable {

    static final int SAMPLE_RATE = 8000; // the camera's audio: 8 kHz, 16-bit, mono PCM

    AVStreamData audioStreamData = new AVStreamData();
    /**
     * One second of sound: 8000 samples of 2 bytes, 16000 bytes; a longer chunk is cut to this
     * length.
     */
    byte[] pcm = new byte[SAMPLE_RATE * 2];
    AudioTrack audioTrack;

    volatile int channel = 0;
    volatile boolean isThreadRun = true;

    Thread audioStreamThread; //получаем аудио-поток

    public void start() {
        isThreadRun = true;
        audioStreamThread = new Thread(this);
        audioStreamThread.start();
    }

    /**
     * Needs an earlier start, which creates the thread; the interrupt also ends a pending 20 ms
     * sleep at once.
     */
    public void stop() {
        isThreadRun = false;
        audioStreamThread.interrupt();
    }

    public void setChannel(int ch) {
        channel = ch;
    }

    /**
     * Plays what FSApi hands out for the current channel; FSApi hands out audio only while that
     * channel's audio stream is started.
     */
    @Override
    public void run() {
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        while (isThreadRun && !audioStreamThread.isInterrupted()) {
            FSApi.getAudioStreamData(audioStreamData, channel);
            int dataLen = Math.min(audioStreamData.dataLen, pcm.length);
            if (dataLen > 0) {
                // Rewind so the copy begins at the chunk's first byte wherever the buffer's
                // position was left.
                audioStreamData.data.rewind();
                audioStreamData.data.get(pcm, 0, dataLen);
                audioTrack.write(pcm, 0, dataLen);
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        audioTrack.stop();
        audioTrack.release();
    }
}
