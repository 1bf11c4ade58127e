/*
 * A ListView that changes its selector drawable on each touch-down, based on which row is under
 * the finger. The first, last, only and middle rows each get their own pressed background. The
 * event is always passed on to the superclass, so interception itself is unchanged.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 圆角ListView
 * 在点击到最顶端或者最底端的时候显示圆角背景
 */
public class CornerRoundListView extends ListView {
    public CornerRoundListView(Context context) {
        super(context);
    }

    public CornerRoundListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // A touch that falls on no row leaves the current selector as it is.
                int itemIndex = pointToPosition(x, y);

                if (itemIndex == AdapterView.INVALID_POSITION) {
                    break;
                }

                // A list with exactly one item uses the single-row selector. Otherwise row 0 uses
                // the first-row selector and index count-1 uses the last-row one: with 5 items,
                // index 4.
                if(itemIndex == 0){
                    if(1 == getAdapter().getCount())
                        this.setSelector(R.drawable.list_single_select);
                    else
                        this.setSelector(R.drawable.list_first_select);
                } else if(itemIndex == getAdapter().getCount()-1){
                    this.setSelector(R.drawable.list_last_select);
                } else {
                    this.setSelector(R.drawable.list_other_select);
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
