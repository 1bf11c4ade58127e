/*
 * A RatingBar that, while it is dragged, shows in a separate ImageView the image matching its
 * current progress. Both the view and the resource array must be set for this to happen.
 * destroyImageResId turns the behaviour off.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RatingBar;

public class CustomRatingBar extends RatingBar {

    private ImageView mImageView = null;

    /**
     * Indexed by progress-1, so it needs one entry for each progress step from 1 up to the
     * maximum.
     */
    private int[] mResId = null;

    public CustomRatingBar(Context context) {
        super(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setUglyImage(ImageView imageView){
        mImageView = imageView;
    }
    
    public void setUglyImageResId(int[] resIds){
        mResId = resIds;
    }
    
    public void destroyImageResId(){
        mResId = null;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        if (event.getAction() == MotionEvent.ACTION_MOVE
            && mImageView != null && mResId != null) {
            // Progress is read before super.onTouchEvent handles this move, so it is the value
            // from the previous event.
            int cur_progress = getProgress();
            // Cleared first, so progress 0 leaves the image empty. For example, progress 3 shows
            // mResId[2].
            mImageView.setImageResource(0);
            if (cur_progress > 0) {
                mImageView.setImageResource(mResId[cur_progress-1]);
            }
        }
        
        return super.onTouchEvent(event);
    }
}
