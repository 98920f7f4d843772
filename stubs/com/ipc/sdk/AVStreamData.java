// Stand-in for the camera vendor's SDK (not served by any registry): one piece of stream data,
// handed out by FSApi.getVideoStreamData / getAudioStreamData.
package com.ipc.sdk;

import java.nio.ByteBuffer;

public class AVStreamData {
    public ByteBuffer data = ByteBuffer.allocateDirect(512 * 1024);
    public int dataLen;
}
