/*
 * Shows the introduction pages in a ViewFlipper, turned by horizontal flings found by a
 * GestureDetector that gets the activity's touch events. After each turn, and once at creation,
 * updateIndex marks the dot of the current page and switches the skip button to a start button on
 * the last page. The skip button and the back key both call entryMainTab, which starts
 * MainTabActivity in a new task.
 */
package com.dorrivel.dorrivel;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.dorrivel.dorrivel.util.DorrivelDebug;

/**
 * First-use introduction pages, opened by DorrivelActivityCommon.beforeEntryMainTab instead of
 * MainTabActivity; it goes on to MainTabActivity, which removes it.
 */
public class IntroduceActivity extends DorrivelActivityBase {

    private static final String TAG = "IntroduceActivity";

    /**
     * Least horizontal travel, in raw touch pixels, for a fling to turn a page.
     */
    private static final int FLING_MIN_DISTANCE = 100;

    private ViewFlipper mViewFlipper;
    private LinearLayout mIndexLayout;
    private View mSkip;

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce);

        mViewFlipper = (ViewFlipper) findViewById(R.id.introduce_viewflipper);
        mIndexLayout = (LinearLayout) findViewById(R.id.introduce_index_layout);
        mSkip = findViewById(R.id.introduce_skip);

        // The same button skips on earlier pages and starts on the last one; updateIndex only
        // changes its background.
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entryMainTab();
            }
        });

        // Slide left for the next page, right for the previous one
        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The page index is read before any turn, so the bounds checks below use the page
                // shown when the fling began.
                int index = mViewFlipper.getDisplayedChild();
                // A move to the left goes forward: for example from x 400 to x 250 is 150 pixels,
                // more than 100, so the next page shows.
                if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
                    // On the last page the fling is still consumed but nothing turns; the first
                    // page works the same way for moves to the right.
                    if (index < mViewFlipper.getChildCount() - 1) {
                        mViewFlipper.setInAnimation(IntroduceActivity.this, R.anim.in_rightleft);
                        mViewFlipper.setOutAnimation(IntroduceActivity.this, R.anim.out_rightleft);
                        mViewFlipper.showNext();
                        updateIndex();
                    }
                    return true;
                } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
                    if (index > 0) {
                        mViewFlipper.setInAnimation(IntroduceActivity.this, R.anim.in_leftright);
                        mViewFlipper.setOutAnimation(IntroduceActivity.this, R.anim.out_leftright);
                        mViewFlipper.showPrevious();
                        updateIndex();
                    }
                    return true;
                }
                // Less than 100 pixels of travel either way is not a page turn and is not
                // consumed.
                return false;
            }
        });

        updateIndex();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach the activity, and all of them go to the
        // detector.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back also goes on to the main tab, nothing else would open it
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            DorrivelDebug.Log(TAG, "dispatchKeyEvent KEYCODE_BACK");
            // The screen is left only on key up, so one press starts the main tab once; returning
            // true for key down as well keeps the default back handling from finishing this
            // screen.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                entryMainTab();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /*
     * Marks the current page in the index dots; the last page shows the start button
     */
    private void updateIndex() {
        int index = mViewFlipper.getDisplayedChild();
        DorrivelDebug.Log(TAG, "updateIndex index[" + index + "]");

        // Dot i stands for page i, so the index layout must hold one ImageView per page.
        for (int i = 0; i < mIndexLayout.getChildCount(); i++) {
            ImageView dot = (ImageView) mIndexLayout.getChildAt(i);
            if (i == index) {
                dot.setImageResource(R.drawable.introduce_selected);
            } else {
                dot.setImageResource(R.drawable.introduce_unselect);
            }
        }

        // On the last page the skip button takes the start background; on every other page it
        // takes the skip one.
        if (index == mViewFlipper.getChildCount() - 1) {
            mSkip.setBackgroundResource(R.drawable.button_introduce_start_dorrivel);
        } else {
            mSkip.setBackgroundResource(R.drawable.button_introduce_skip);
        }
    }

    /*
     * Goes on to MainTabActivity as beforeEntryMainTab does; MainTabActivity removes this screen
     */
    private void entryMainTab() {
        DorrivelDebug.Log(TAG, "entryMainTab");
        Intent intent = new Intent(this, MainTabActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is set on the intent; this screen does not finish itself here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
