/*
 * Shows an image that the user can pan with one finger and pinch-zoom with two, and can play an
 * animated GIF from a file. Touch handling edits a copy of the view's image matrix: a down event
 * saves that matrix and the touch point, and each later move restarts from the saved copy, so it
 * applies the total offset or ratio since the gesture began rather than adding small steps. GIF
 * playback decodes the file, then a background thread walks the frames, stores each one in a
 * shared field and posts a runnable through a Handler that sets it as the image. Gestures stay off
 * until enableGesture(true).
 */
package com.dorrivel.dorrivel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class DorrivelGestureImageView extends ImageView {
	
	private static final String TAG = "DorrivelGestureImageView";
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private static final float MAX_SCALE = 10f;
    private static final float MIN_SCALE = 0.1f;
    
    /**
     * Set by down events and cleared when any finger lifts; move events act only in DRAG or ZOOM.
     */
    private int mMode = NONE;
    private Matrix mMatrix = new Matrix();
    /**
     * Matrix captured when a gesture starts; move events restart from it so offsets are measured
     * from the first touch.
     */
    private Matrix mSavedMatrix = new Matrix();
    private PointF mStart = new PointF();
    private PointF mMid = new PointF();
    
	/**
	 * Finger distance when the second finger went down, used as the denominator of the zoom ratio.
	 */
	private float mOldDist;
	private boolean mCanGesture = false;
	private String mFileName;
	
	private GifDecoder mGifDecoder;
	private Bitmap mTmpBitmap;
	
    public DorrivelGestureImageView(Context context) {
        super(context);
        setGesture();
    }
    
    public DorrivelGestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGesture();
    }
    
    public DorrivelGestureImageView(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGesture();
    }
    
    public void enableGesture(boolean mode){
    	mCanGesture = mode;
    }
    
    /**
     * Only names ending in "gif" start playback; any other name is stored and nothing is shown. A
     * missing file is logged and otherwise ignored.
     */
    public void setImageFileName(String name){
    	mFileName = name;
    	if (mFileName == null)
    		return;
    	
    	boolean is_gif = mFileName.endsWith("gif");
    	if (is_gif){
    		try {
    			FileInputStream fis = new FileInputStream(mFileName);
    			playGif(fis);
	        } catch(FileNotFoundException e) {
	        	DorrivelDebug.Log(TAG, "setImageFileName FileNotFoundException " + e.toString());
	        }
    	}
    }
    
    private void playGif(InputStream iStream) {

        mGifDecoder = new GifDecoder();
        mGifDecoder.read(iStream);
        
        // Frames are stepped on a background thread, and the view is updated through mHandler
        // because setImageBitmap has to run on the thread that owns the view.
        new Thread(new Runnable(){
            public void run(){
            	
            	int n = mGifDecoder.getFrameCount();
				int loopCount = mGifDecoder.getLoopCount();
				int repetitionCounter = 0;
				
				do {
					for (int i = 0; i < n; i++) {
						mTmpBitmap = mGifDecoder.getFrame(i);
						int delay = mGifDecoder.getDelay(i);
						DorrivelDebug.Log(TAG, "playGif Thread delay["+ delay +"]");
						
						// Frame delays are used as milliseconds by Thread.sleep and raised to at
						// least 100, so a frame listed with 20 waits 100.
						if (delay < 100)
							delay = 100;
						
						mHandler.post(mUpdateResults);
						
	                    try {
	                        Thread.sleep(delay);
	                    } catch(InterruptedException e) {
	                        e.printStackTrace();
	                    }
					}
					// A loop count of 0 leaves the counter at 0, so passes repeat until
					// mIsPlayingGif is false; a count of 2 gives three passes, as the counter
					// reaches 1, 2, then 3 and fails the test.
					if (loopCount != 0) {
						
						repetitionCounter ++;
					}
				} while (mIsPlayingGif && (repetitionCounter <= loopCount));
            }
        }).start();
    }
    
    public void stopGif() {
    	
    	// The player thread reads this flag only after finishing a full pass over the frames.
    	mIsPlayingGif = false;
    	Bitmap bitmap;
    	if(mGifDecoder != null){
    		
    		int n = mGifDecoder.getFrameCount();
    		for (int i = 0; i < n; i++) {
    			
    			bitmap = mGifDecoder.getFrame(i);
    			if(bitmap != null && !bitmap.isRecycled())
    				bitmap.recycle();
    		}
    	}
    	
    	bitmap = this.getDrawingCache();
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		
    	System.gc();
	}
    
    private boolean mIsPlayingGif = true;
    /**
     * Created while the view is constructed, so its posts run on that thread's looper.
     */
    final Handler mHandler = new Handler();
    
    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
    	
        public void run() {
        	
        	if(mTmpBitmap != null && !mTmpBitmap.isRecycled()){
        		
        		DorrivelDebug.Log(TAG, "mUpdateResults setImageBitmap");
        		DorrivelGestureImageView.this.setImageBitmap(mTmpBitmap);
        	}
        }
    };
    
    private void setGesture(){
    	
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
            	// Returning false leaves the event unconsumed while gestures are disabled.
            	if(!mCanGesture){
            		return false;
            	}
            	
            	ImageView view = (ImageView) v;
                // The MATRIX scale type is needed for setImageMatrix to take effect; the current
                // image matrix is copied on each event so the gesture starts from whatever is on
                // screen.
                DorrivelGestureImageView.this.setScaleType(ImageView.ScaleType.MATRIX);
                
                float scale = 1.0f;
                mMatrix.set(DorrivelGestureImageView.this.getImageMatrix());

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                	
                    case MotionEvent.ACTION_DOWN:
                    	DorrivelDebug.Log(TAG, "OnTouchListener ACTION_DOWN");
                        mSavedMatrix.set(mMatrix);
                        mStart.set(event.getX(), event.getY());
                        mMode = DRAG;
                        break;
                        
                    case MotionEvent.ACTION_POINTER_DOWN:
                    	mOldDist = spacing(event);
                        // Fingers closer than 10 pixels do not start a zoom, which also keeps
                        // mOldDist away from zero as a divisor.
                        if (mOldDist > 10f) {
                            mSavedMatrix.set(mMatrix);
                            midPoint(mMid, event);
                            mMode = ZOOM;
                        }
                        break;
                        
                    // Lifting any finger falls through to the up case and ends the gesture, so a
                    // remaining finger does not drag until it touches down again.
                    case MotionEvent.ACTION_POINTER_UP:
                        
                    case MotionEvent.ACTION_UP:
                        mMode = NONE;
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        // With no picture set there is nothing to drag.
                        if (mMode == DRAG && view.getDrawable() != null) {
                        	
                            mMatrix.set(mSavedMatrix);
                            Rect drawR = new Rect();
                            view.getDrawingRect(drawR);
                            
                            Drawable dImage = view.getDrawable();
                            float[] values = new float[9];
                            mMatrix.getValues(values);
                            // Indices 2, 5 and 0 of the 3x3 values are the x translation, the y
                            // translation and the x scale.
                            float mtrans_x = values[2];
                            float mtrans_y = values[5];
                            float mscale = values[0];
							// Scaled size of the picture on screen, used to keep part of it inside
							// the view.
							int width = (int) (dImage.getIntrinsicWidth() * mscale);
							int height = (int) (dImage.getIntrinsicHeight() * mscale);
                            float x;
                            // Clamps the drag so an edge of the picture can reach, but not pass,
                            // the opposite edge of the view. Example: view 500 wide, picture 300
                            // wide at translation 0, finger moved 400 left; -400+0+300 is below 0,
                            // so x becomes -300 and the right edge lands at 0.
                            if(event.getX() - mStart.x + mtrans_x + width < 0)
                            	x = -(width + mtrans_x);
                            else if(event.getX() - mStart.x + mtrans_x > drawR.right - drawR.left)
                            	x = (drawR.right - drawR.left) - mtrans_x;
                            else
                            	x = event.getX() - mStart.x;
                            float y;
                            if(event.getY() - mStart.y + mtrans_y + height < 0)
                            	y = -(height + mtrans_y);
                            else if(event.getY() - mStart.y + mtrans_y > drawR.bottom - drawR.top)
                                y = (drawR.bottom - drawR.top) - mtrans_y;
                            else
                            	y = event.getY() - mStart.y;
                            mMatrix.postTranslate(x, y);
                            
                        } else if (mMode == ZOOM) {
                        	
                            float newDist = spacing(event);
                            if (newDist > 10f) {
                                mMatrix.set(mSavedMatrix);
                                scale = newDist / mOldDist;
                                float[] values = new float[9];
                                mMatrix.getValues(values);
                                float old_scale = values[0];
                                // Limits the resulting scale to the range 0.1 to 10 using the x
                                // scale of the saved matrix. Example: saved scale 8 and ratio 1.5
                                // would give 12, so the ratio becomes 10/8 = 1.25.
                                if(old_scale * scale > MAX_SCALE)
                                	scale = MAX_SCALE / old_scale;
                                else if(old_scale * scale <  MIN_SCALE)
                                	scale =   MIN_SCALE / old_scale;
                                // Scales about the midpoint recorded when the second finger went
                                // down, not the current midpoint.
                                mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                            }
                        }
                        break;
                }
                // Applied on every event, including down and up, which puts back the matrix copied
                // at the start of this call.
                view.setImageMatrix(mMatrix);
                return true;
            }
            
            // Distance between the first two pointers; it is called only on events that have a
            // second finger down.
            private float spacing(MotionEvent event) {
            	
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return FloatMath.sqrt(x * x + y * y);
            }
            private void midPoint(PointF point, MotionEvent event) {
            	
                float x = event.getX(0) + event.getX(1);
                float y = event.getY(0) + event.getY(1);
                point.set(x / 2, y / 2);
            }
        });
    }
}
