/*
 * Displays one decoded H.264 video channel from the FSApi stream, full size or as a cell of a
 * matrix grid, with tap-to-zoom and panning. A thread started by start() runs run(): while
 * startVideoStream() has enabled the channel, it pulls stream data, feeds the H264Decoder, decodes
 * frames into a direct buffer and posts a redraw. onDraw copies that buffer into an RGB_565
 * bitmap, scales it with getBmp and draws it at the corner offset. Both threads share the buffer
 * and bitmap under the view's lock. The connected, getStreamData and showBitmapMsg flags decide
 * when the loading image shows and the frame dims.
 */
package ru.jalsator.easycamera.camera_stream;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.ipc.H264.H264Decoder;
import com.ipc.sdk.AVStreamData;
import com.ipc.sdk.FSApi;

import java.nio.ByteBuffer;

import ru.jalsator.easycamera.R;

public class VideoView extends View implements Runnable{
    
    static final String LOG_TAG = "vvLogs";
    
    H264Decoder h264Decoder;
    
    AVStreamData videoStreamData = new AVStreamData();

    int channel;
    /**
     * Size of the decoded frame, replaced by the decoder's reported size on the first frame;
     * 320x240 is also the fallback after an allocation failure.
     */
    int videoWidth = 320;
    int videoHeight = 240;
    /**
     * Holds one RGB_565 frame at 2 bytes per pixel, so 320x240 needs 153600 bytes.
     */
    ByteBuffer buffer = ByteBuffer.allocateDirect(videoWidth * videoHeight * 2);
    /**
     * Starts at 1x1 so that any real frame size differs and forces the first reallocation in
     * run().
     */
    Bitmap videoBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    /**
     * Size of the area one channel is drawn into; in matrix mode this is a single cell, not the
     * whole view.
     */
    int vvWidth = 0;
    int vvHeight = 0;
    /**
     * Draw origin of the frame; negative values shift the zoomed frame left or up so a different
     * part of it is visible.
     */
    int videoLeftUpCornerX = 0;
    int videoLeftUpCornerY = 0;
    
    boolean isEnableVideoStream = false;
    
    /**
     * Volatile because stop() writes it on the calling thread while run() reads it on the stream
     * thread.
     */
    volatile boolean isThreadRun = true;
    /**
     * True while the loading image is drawn over the frame.
     */
    boolean showBitmapMsg = true;
    Bitmap showLoadingImage = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.connecting));
    
    Thread videoStreamThread; //получаем видео-поток
    
    int aspectRatio = 0; //0 - stretch, otherwise keep proportions
    
    String camNum;
    int orientation;
    
    Paint pBorder;
    Paint pBitmapOpacity;
    
    boolean digitalZoom;
    
    /**
     * connected is set from outside through getConnected. getStreamData is set by the stream
     * thread when a frame decodes and cleared when data stops on a disconnected stream.
     */
    boolean connected;
    boolean getStreamData;
    
    public VideoView(Context context, H264Decoder h264Decoder, int aW, int aH, int aspectR, int ch, String camNo, int orient) {
        super(context);
        
        setFocusable(true);
        
        this.h264Decoder = h264Decoder;
        
        aspectRatio = aspectR;
        channel = ch;
        digitalZoom = false;
        
        vvWidth = aW;
        vvHeight = aH;
        camNum = camNo;
        orientation = orient;
        pBorder = new Paint();
        pBorder.setColor(Color.GRAY);
        pBorder.setStrokeWidth(1);
        
        pBitmapOpacity = new Paint();
        pBitmapOpacity.setAlpha(255);
        
        connected = false;
        getStreamData = false;
    }
    
    /**
     * Resets zoom and pan along with the new size, since offsets computed for the old size could
     * push the frame out of view.
     */
    public void setVVMetric(int width, int height, String camNo, int orient){
    	videoLeftUpCornerX = 0;
        videoLeftUpCornerY = 0;
    	digitalZoom = false;
   		vvWidth = width;
    	vvHeight = height;
    	camNum = camNo;
    	orientation = orient;
    }
    
    /**
     * Each call creates a new thread, so the stream is restarted by calling stop() then start().
     * stop() uses the thread created here and must follow a start().
     */
    public void start(){
        isThreadRun = true;
        try{
            videoStreamThread = new Thread(this);
            videoStreamThread.start();
        }catch(Exception e){
            
        }
    }
    
    public void stop(){
        isThreadRun = false;
        videoStreamThread.interrupt();
    }

    /**
     * Only enables fetching: the loop in run() does nothing with the stream until this flag is
     * set, and the thread must already be running through start().
     */
    public void startVideoStream(){
        isEnableVideoStream = true;
        FSApi.startVideoStream(channel);
    }

    public void stopVideoStream(){
        isEnableVideoStream = false;
        FSApi.stopVideoStream(channel);
    }
    
    /**
     * Toggles zoom. Zooming in doubles the scale in getBmp and places the frame at minus the tap
     * point, so the tapped pixel stays under the finger. A tap at (100, 50) moves that pixel to
     * (200, 100) in the scaled frame, and drawing at (-100, -50) puts it back at (100, 50). A view
     * no wider than it is tall pans horizontally only, so Y stays 0.
     */
    public void videoDigitalZoom(float x, float y){
    	if(!digitalZoom){
    		videoLeftUpCornerX = (int)-x;
	    	if(vvWidth > vvHeight){
	    		videoLeftUpCornerY = (int)-y;
	    	}else{
	    		videoLeftUpCornerY = 0;
	    	}
    	}else{
    		videoLeftUpCornerX = 0;
	        videoLeftUpCornerY = 0;
    	}
    	postInvalidate();
    	digitalZoom = !digitalZoom;
    }
    
    /**
     * Pans only while zoomed. X is clamped to [-vvWidth, 0], which at double scale spans from the
     * left half to the right half of a stretched frame. With vvWidth 320, an offset of -300
     * scrolled by 40 becomes -340 and is clamped to -320. Y is panned and clamped the same way
     * only when the view is wider than tall.
     */
    public void scrollDigitalZoom(float distanceX, float distanceY){
    	if(digitalZoom){
    		videoLeftUpCornerX -= distanceX;
    		if(videoLeftUpCornerX > 0){
    			videoLeftUpCornerX = 0;
    		}
    		if(videoLeftUpCornerX < -vvWidth){
    			videoLeftUpCornerX = -vvWidth;
    		}
    		if(vvWidth > vvHeight){
    			videoLeftUpCornerY -= distanceY;
    			if(videoLeftUpCornerY > 0){
    				videoLeftUpCornerY = 0;
    			}
    			if(videoLeftUpCornerY < -vvHeight){
    				videoLeftUpCornerY = -vvHeight;
    			}
    		}
    		postInvalidate();
    	}
    }

    /**
     * Builds a bitmap scaled from the frame size to the view size. Mode 1 fits the height and mode
     * 2 fits the width, both keeping proportions. Mode 0 scales each axis separately, and any
     * other value behaves like 2. For a 640x360 view and a 320x240 frame, mode 0 scales by 2 and
     * 1.5, doubled to 4 and 3 while zoomed.
     */
    protected Bitmap getBmp(Bitmap src, int aspect) { 
    	int scale;
    	if(digitalZoom){
    		scale = 2;
    	}else{
    		scale = 1;
    	}
    	Matrix matrix = new Matrix();
    	switch(aspect){
    	case 1:
            matrix.postScale((vvHeight * 1.0f)/videoHeight * scale, (vvHeight * 1.0f)/videoHeight * scale);
    		break;
    	case 2:
    		matrix.postScale((vvWidth * 1.0f)/videoWidth * scale, (vvWidth * 1.0f)/videoWidth * scale);
    		break;
    	case 0:
    		matrix.postScale((vvWidth * 1.0f)/videoWidth * scale, (vvHeight * 1.0f)/videoHeight * scale);
    		break;
    	default:
    		matrix.postScale((vvWidth * 1.0f)/videoWidth * scale, (vvWidth * 1.0f)/videoWidth * scale);
    		break;
    	}
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // In matrix mode the channel picks a cell. Portrait stacks cells vertically with 1-px
        // separators, and the other orientation is a 2x2 grid with 2-px gaps. Channels 1 to 3
        // overwrite the corner offsets here, replacing any zoom offset.
        if(camNum.equals("matrix")){
            switch(channel){
            default:
            	if(orientation == Configuration.ORIENTATION_PORTRAIT){
            		canvas.drawLine(0, vvHeight, vvWidth, vvHeight, pBorder);
            	}else{
            		canvas.drawLine(0, vvHeight, vvWidth, vvHeight, pBorder);
                	canvas.drawLine(vvWidth, 0, vvWidth, vvHeight + 1, pBorder);
            	}
                break;
            case 1:
            	if(orientation == Configuration.ORIENTATION_PORTRAIT){
            		videoLeftUpCornerX = 0;
            		videoLeftUpCornerY = vvHeight + 1;
            		canvas.drawLine(0, vvHeight*2 + 1, vvWidth, vvHeight*2 + 1, pBorder);
            	}else{
            		videoLeftUpCornerX = vvWidth + 2;
    	            videoLeftUpCornerY = 0;
    	            canvas.drawLine(vvWidth + 2, vvHeight, vvWidth * 2 + 2, vvHeight, pBorder);
                	canvas.drawLine(vvWidth + 1, 0, vvWidth + 1, vvHeight + 1, pBorder);
            	}
                break;
            case 2:
            	videoLeftUpCornerX = 0;
            	if(orientation == Configuration.ORIENTATION_PORTRAIT){
            		videoLeftUpCornerY = vvHeight * 2 + 2;
            		canvas.drawLine(0, vvHeight * 3 + 2, vvWidth, vvHeight * 3 + 2, pBorder);
            	}else{
            		videoLeftUpCornerY = vvHeight + 2;
            		canvas.drawLine(0, vvHeight + 1, vvWidth, vvHeight + 1, pBorder);
            		canvas.drawLine(vvWidth, vvHeight + 1, vvWidth, vvHeight * 2 + 2, pBorder);
            	}
                break;
            // With 320x240 cells, channel 3 in landscape starts at (322, 242), and in portrait at
            // (0, 723), past three cells and their separators.
            case 3:
            	if(orientation == Configuration.ORIENTATION_PORTRAIT){
            		videoLeftUpCornerX = 0;
    	            videoLeftUpCornerY = vvHeight * 3 + 3;
            	}else{
            		videoLeftUpCornerX = vvWidth + 2;
    	            videoLeftUpCornerY = vvHeight + 2;
    	            canvas.drawLine(vvWidth + 2, vvHeight + 1, vvWidth * 2 + 2, vvHeight + 1, pBorder);
                	canvas.drawLine(vvWidth + 1, vvHeight + 1, vvWidth + 1, vvHeight * 2 + 2, pBorder);
            	}
                break;
            }
        }
        try{
            // The image is centered in its own cell, using the same cell layout as above. Outside
            // matrix mode it is centered horizontally at a quarter of the height.
            if(showBitmapMsg){
            	if(camNum.equals("matrix")){
            		switch(channel){
                    default:
                    	if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth/2 - showLoadingImage.getWidth()/2,
                    				vvHeight/2 - showLoadingImage.getHeight()/2 , null);
                    	}else{
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth/2 - showLoadingImage.getWidth()/2,
                    				vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}
                        break;
                    case 1:
                    	if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth/2 - showLoadingImage.getWidth()/2,
                    				vvHeight + vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}else{
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth + vvWidth/2 - showLoadingImage.getWidth()/2,
            	                    vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}
                        break;
                    case 2:
                    	if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth/2 - showLoadingImage.getWidth()/2,
                    				vvHeight*2 + vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}else{
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth/2 - showLoadingImage.getWidth()/2,
            	                    vvHeight + vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}
                        break;
                    case 3:
                    	if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth/2 - showLoadingImage.getWidth()/2,
                    				vvHeight*3 + vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}else{
                    		canvas.drawBitmap(showLoadingImage, 
                    				vvWidth + vvWidth/2 - showLoadingImage.getWidth()/2,
        	                        vvHeight + vvHeight/2 - showLoadingImage.getHeight()/2, null);
                    	}
                        break;
                    }
                }else{
                	canvas.drawBitmap(showLoadingImage, 
                			vvWidth/2 - showLoadingImage.getWidth()/2,
                			vvHeight/4 - showLoadingImage.getHeight()/2, null);
                }
            }
            // copyPixelsFromBuffer reads from the buffer's current position and advances it, so
            // the buffer must be rewound before every copy. The stream thread fills and
            // reallocates them under the same lock.
            synchronized (this) {
                buffer.rewind();
                videoBitmap.copyPixelsFromBuffer(buffer);
            }
            // In a view wider than tall, matrix cells and stretch mode fill the area. Otherwise,
            // the height the frame would have when fitted to the width decides the mode. For a
            // 640x360 view and a 320x240 frame that height is 480, which does not fit. So the
            // frame is fitted to the height at 480x360 and, unless zoomed, offset by (640 - 480) /
            // 2 = 80 to center it.
            if(vvWidth > vvHeight){
            	if((aspectRatio == 0) || (camNum.equals("matrix"))){
            		// растянуть - stretch
            		canvas.drawBitmap(getBmp(videoBitmap, 0), videoLeftUpCornerX, videoLeftUpCornerY, pBitmapOpacity);
            	}else{
            		if(vvHeight > videoHeight * (1.0f * vvWidth/videoWidth)){
            			//плагин слишком высокий
            			//если подогнать под w - то слезет с низа экрана
            			//если под h - то перекосятся пропорции
            			canvas.drawBitmap(getBmp(videoBitmap, 2), videoLeftUpCornerX, videoLeftUpCornerY, pBitmapOpacity);
            		}else{
            			//плагин слишком широкий
            			//если подогнать под w - то выйдет за пределы экрана
            			//если под h - то получится с полосками сбоку
            			if(digitalZoom){
            				canvas.drawBitmap(getBmp(videoBitmap, 1), videoLeftUpCornerX, videoLeftUpCornerY, pBitmapOpacity);
            			}else{
            				canvas.drawBitmap(getBmp(videoBitmap, 1), (vvWidth - (vvHeight * 1.0f/videoHeight) * videoWidth )/2, videoLeftUpCornerY, pBitmapOpacity);
            			}
            		}
            	}
            }else{
            	// A view no wider than it is tall always fits the frame to its width.
            	canvas.drawBitmap(getBmp(videoBitmap, 2), videoLeftUpCornerX, videoLeftUpCornerY, pBitmapOpacity);
            }
            // When frames arrive on a connected stream, the loading image is hidden and reset to
            // the connecting picture for the next time it shows. When data and connection are both
            // gone, it is shown again. Each change posts another redraw.
            if( (getStreamData) && (showBitmapMsg) && (connected)){
        		setBitmapMsgVisibility(false);
        		setBitmapMsg(1);
        		Log.d(LOG_TAG, "setShowLoading hide " + channel);
        	}else if ( (!getStreamData) && (!showBitmapMsg) && (!connected)){
        		setBitmapMsgVisibility(true);
        		Log.d(LOG_TAG, "setShowLoading show " + channel);
        	}
        }catch (OutOfMemoryError e) {
            
        }catch (RuntimeException e) {

        }
    }

    @Override
    public void run() {
        // Runs on the stream thread; the decoder for this channel is initialised each time a
        // thread starts, before the loop.
        h264Decoder.DecoderInit(1, channel);
        while (isThreadRun && !videoStreamThread.isInterrupted()) {
            // With the stream disabled, the loop keeps iterating without fetching until it is
            // enabled or the thread is stopped.
            if (!isEnableVideoStream) {
            } else {
                try {
                    // A failed fetch skips to the next iteration without touching the frame.
                    FSApi.getVideoStreamData(videoStreamData, channel);
                } catch (OutOfMemoryError e) {
                    continue;
                } catch (Exception e) {
                    continue;
                }
                // Data is decoded only when some arrived and the decoder for the channel exists; a
                // frame is used only once the decoder reports a positive size.
                if (videoStreamData.dataLen > 0 && h264Decoder.IsCreate(channel))
                {
                    h264Decoder.consumeNalUnitsFromDirectBuffer(videoStreamData.data,//data
                            videoStreamData.dataLen, //size
                            channel, channel);//channel mark
                    if (h264Decoder.getWidth(channel) > 0 && h264Decoder.getHeight(channel) > 0) {
                        // When the frame's size differs from the bitmap's (the first frame, as the
                        // bitmap starts at 1x1), the buffer and bitmap are reallocated together at 2
                        // bytes per RGB_565 pixel. On OutOfMemoryError the size falls back to
                        // 320x240 and the frame is skipped. onDraw copies under the same lock.
                        synchronized (this) {
                            if ((h264Decoder.getWidth(channel) != videoBitmap.getWidth()) || (h264Decoder.getHeight(channel) != videoBitmap.getHeight())) {
                                videoWidth = h264Decoder.getWidth(channel);
                                videoHeight = h264Decoder.getHeight(channel);
                                try {
                                    buffer = ByteBuffer.allocateDirect(videoWidth * videoHeight * 2);
                                    videoBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);
                                }catch (OutOfMemoryError e) {
                                    videoWidth = 320;
                                    videoHeight = 240;
                                    continue;
                                }catch (Exception e){
                                    continue;
                                }
                            }
                            h264Decoder.decodeFrameToDirectBuffer(buffer, channel);
                        }
                        // Frames from a connected stream are drawn at full opacity again after any
                        // dimming.
                        if(connected){
                        	if(pBitmapOpacity.getAlpha() != 255){
                                pBitmapOpacity.setAlpha(255);
                        	}
                        }
                        getStreamData = true;
                        postInvalidate();
                    }
                }else{
                	// Without data on a disconnected stream, the frame is dimmed to alpha 130 and
                	// getStreamData is cleared. The alpha check keeps this from repeating, and the
                	// redraw lets onDraw bring back the loading image.
                	if( (!connected) && (pBitmapOpacity.getAlpha() != 130) ){
	                    pBitmapOpacity.setAlpha(130);
	                    getStreamData = false;
	                    postInvalidate();
                	}
                }
            }
        }
    }
    
    /**
     * Called from onDraw; the posted redraw draws the frame again with or without the image.
     */
    void setBitmapMsgVisibility(boolean b){
        showBitmapMsg = b;
        postInvalidate();
    }
    
    /**
     * 1 selects the connecting picture, 2 the loading picture, and anything else the add picture;
     * the old bitmap is replaced and a redraw posted.
     */
    public void setBitmapMsg(int n){
        switch(n){
        case 1:
            showLoadingImage = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.connecting));
        	break;
        case 2:
        	showLoadingImage = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loading));
        	break;
        default:
        	showLoadingImage = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.add));
        	break;
        }
        postInvalidate();
    }
    
    /**
     * Returns the view's own bitmap instance: run() may replace it on a size change, and onDraw
     * rewrites its pixels on every draw.
     */
    public Bitmap snapPicture(){
    	return videoBitmap;
    }
    
    /**
     * Sets the flag that run() and onDraw read to choose between full opacity and dimming, and
     * between hiding and showing the loading image.
     */
    public void getConnected(boolean b){
    	if(b){
    		connected = true;
    	}else{
    		connected = false;
    	}
    }
    
    /**
     * Returns the thread from the last start(), or null before any start.
     */
    public Thread getThread(){
    	return videoStreamThread;
    }
}
