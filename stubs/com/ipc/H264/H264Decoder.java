// Stand-in for the camera vendor's native H.264 decoder com.ipc.H264.H264Decoder (not served by any
// registry): decodes, per channel 0-3, the access units it is fed with jcodec's H.264 decoder and hands
// the last picture out as RGB_565, 2 bytes a pixel, little-endian as Bitmap.copyPixelsFromBuffer reads.
package com.ipc.H264;

import java.nio.ByteBuffer;

import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

public class H264Decoder {
    final org.jcodec.codecs.h264.H264Decoder[] decoders = new org.jcodec.codecs.h264.H264Decoder[4];
    final Picture[] pictures = new Picture[4];
    final byte[][][] planes = new byte[4][][];

    public synchronized int DecoderInit(int type, int channel) {
        decoders[channel] = new org.jcodec.codecs.h264.H264Decoder();
        pictures[channel] = null;
        planes[channel] = null;
        return 0;
    }

    public synchronized boolean IsCreate(int channel) {
        return decoders[channel] != null;
    }

    public int consumeNalUnitsFromDirectBuffer(ByteBuffer data, int size, int channel, int mark) {
        org.jcodec.codecs.h264.H264Decoder decoder;
        synchronized (this) { decoder = decoders[channel]; }
        if (decoder == null) return -1;
        ByteBuffer nals = data.duplicate();
        nals.position(0).limit(size);
        ByteBuffer copy = ByteBuffer.allocate(size);
        copy.put(nals).flip();
        try {
            if (planes[channel] == null) {
                Size s = decoder.getCodecMeta(copy.duplicate()).getSize();
                planes[channel] = Picture.create((s.getWidth() + 15) & ~15, (s.getHeight() + 15) & ~15, org.jcodec.common.model.ColorSpace.YUV420J).getData();
            }
            Picture picture = decoder.decodeFrame(copy, planes[channel]);
            synchronized (this) { pictures[channel] = picture; }
            return picture == null ? -1 : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public synchronized int getWidth(int channel) {
        return pictures[channel] == null ? 0 : pictures[channel].getCroppedWidth();
    }

    public synchronized int getHeight(int channel) {
        return pictures[channel] == null ? 0 : pictures[channel].getCroppedHeight();
    }

    public synchronized int decodeFrameToDirectBuffer(ByteBuffer buffer, int channel) {
        Picture p = pictures[channel];
        if (p == null) return -1;
        int w = p.getCroppedWidth(), h = p.getCroppedHeight(), stride = p.getPlaneWidth(0), cStride = p.getPlaneWidth(1);
        byte[] yp = p.getPlaneData(0), up = p.getPlaneData(1), vp = p.getPlaneData(2);
        buffer.clear();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int luma = yp[y * stride + x] + 128, u = up[(y / 2) * cStride + x / 2], v = vp[(y / 2) * cStride + x / 2];
                int r = clamp(luma + (1402 * v) / 1000), g = clamp(luma - (344 * u + 714 * v) / 1000), b = clamp(luma + (1772 * u) / 1000);
                int pixel = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                buffer.put((byte) pixel).put((byte) (pixel >> 8));
            }
        buffer.rewind();
        return 0;
    }

    public synchronized int Destory(int channel) {
        decoders[channel] = null;
        pictures[channel] = null;
        planes[channel] = null;
        return 0;
    }

    static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
