/*
 * Sends the phone's microphone to a camera on its own thread. start spawns the thread, which owns
 * one AudioRecord for its whole run; startTalk and stopTalk only open or close the FSApi talk
 * channel and flip isTalk. While isTalk is set the loop records and sends 640-byte reads,
 * otherwise it stops the recorder and idles in 20 ms sleeps. stop ends the loop, after which the
 * thread stops and releases the recorder.
 */
package ru.jalsator.easycamera.camera_stream;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ipc.sdk.FSApi;

public class Talk implements Runnable {

    static final int SAMPLE_RATE = 8000; // the camera's talk audio: 8 kHz, 16-bit, mono PCM

    AudioRecord audioRecord;
    /**
     * 640 bytes are 320 samples of 2 bytes, and 320 samples at 8000 a second take 40 ms.
     */
    byte[] pcm = new byte[640]; // 40 ms

    volatile int channel = 0;
    volatile boolean isTalk = false;
    volatile boolean isThreadRun = true;

    Thread talkThread; //передаем звук с микрофона

    public void start() {
        isThreadRun = true;
        talkThread = new Thread(this);
        talkThread.start();
    }

    public void stop() {
        isThreadRun = false;
        talkThread.interrupt();
    }

    public void setChannel(int ch) {
        channel = ch;
    }

    /**
     * Opens the camera's talk channel; the microphone is sent to it until stopTalk. devType is the
     * device type the camera was logged in with.
     */
    public void startTalk(int devType) {
        FSApi.startTalk(channel);
        // Set only after the channel is opened, so the loop starts sending into an open channel.
        isTalk = true;
    }

    public void stopTalk() {
        // Cleared before the channel is closed so the loop stops sending first.
        isTalk = false;
        FSApi.stopTalk(channel);
    }

    @Override
    public void run() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        while (isThreadRun && !talkThread.isInterrupted()) {
            if (isTalk) {
                // Recording starts on the first loop pass after isTalk is set, and read blocks
                // until samples arrive.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) audioRecord.startRecording();
                int dataLen = audioRecord.read(pcm, 0, pcm.length);
                if (dataLen > 0) FSApi.sendTalkData(pcm, dataLen, channel);
            } else {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
        audioRecord.release();
    }
}
