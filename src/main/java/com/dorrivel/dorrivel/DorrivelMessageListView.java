/*
 * Turns a ListView into a list with a pull-down header that requests the latest items and a bottom
 * footer that requests stored items. Touch moves stretch the header through its top padding, and
 * onScroll compares the header's position with DEFAULT_HEADER_HEIGHT to switch between
 * PULL_TO_REFRESH and RELEASE_TO_REFRESH. Releasing in RELEASE_TO_REFRESH, or scrolling onto a
 * shown footer, sets REFRESHING and posts a delayed runnable that calls RefreshListView.
 * RefreshListView passes the load type to the OnRefreshListener. The caller must then call
 * onRefreshComplete to hide the footer and leave REFRESHING. Scroll callbacks are handled here
 * first and then forwarded to any listener set from outside.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class DorrivelMessageListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = DorrivelMessageListView.class.getSimpleName();
	/**
	 * Delay in milliseconds before a posted load runnable runs, giving the header or footer time
	 * to show its loading state.
	 */
	private static final int DEFAULT_DELAY_TIMER = 200;
	/**
	 * Serves as the pull threshold in onScroll, as the fixed header bottom in resetHeaderPadding,
	 * and as the fallback height in measureView.
	 */
	private static final int DEFAULT_HEADER_HEIGHT = 60;
	
	/**
	 * The state values are ordered: applyHeaderPadding treats anything at most RELEASE_TO_REFRESH
	 * as "still draggable", so REFRESHING must stay the largest.
	 */
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	private int mRefreshState;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;
	
	/**
	 * Listener supplied by outside code; it receives every scroll callback after this view has
	 * handled it.
	 */
	private AbsListView.OnScrollListener mOnScrollListener;
	/**
	 * Last state from onScrollStateChanged, used by onScroll to tell touch drags from flings.
	 */
	private int mCurrentScrollState;

	private LayoutInflater mInflater;
	
	private RelativeLayout mHeaderView;
	private TextView mRefreshText;
	private ImageView mRefreshImage;
	private ProgressBar mRefreshProgress;
	private TextView mUpdatedText;
	/**
	 * Measured once in initHeaderView; subtracted from the drag distance so the header only starts
	 * showing after that many pixels.
	 */
	private int mHeaderViewHeight;
	private ListAdapter mListAdapter;
	
	private RelativeLayout mFooterView = null;
	private ProgressBar mMoreProgress;
	private TextView mMore;
	
	private int mLastMotionY;
	/**
	 * Records which side of the pull threshold was last handled, so each flip animation starts
	 * once per crossing rather than on every scroll callback.
	 */
	private boolean mIsChanged = false;
	
	private OnRefreshListener mRefreshListener;
	private boolean mHaveFooterView = true;
	private boolean mHaveHeaderView = true;
	
	/**
	 * Each is non-null only while its runnable is pending; RefreshListView cancels the callback
	 * and clears the handler.
	 */
	private Handler mLatestHandler = null;
	private Handler mMoreHandler = null;
	
	/**
	 * Load types passed to OnRefreshListener.onRefresh and expected back in onRefreshComplete.
	 */
	public static final int LOADING_LATEST_INFO = 0;
	public static final int LOADING_STORED_INFO = 1;
	
	
	/**
	 * With no attributes, neither header nor footer is created, so the pull and load-more paths
	 * stay inactive.
	 */
	public DorrivelMessageListView(Context context) {
		super(context);
		
		DorrivelDebug.Log(TAG, "DorrivelMessageListView");
		mHaveHeaderView = false;
		mHaveFooterView = false;

		init(context);
	}
	
	/**
	 * Both runnables route through RefreshListView, which also cancels whichever of them is still
	 * pending.
	 */
	private final Runnable mLoadLatest = new Runnable() {
		public void run() {
			RefreshListView(LOADING_LATEST_INFO);
		}
	};

	private final Runnable mLoadMore = new Runnable() {
		public void run() {
			RefreshListView(LOADING_STORED_INFO);
		}
	};


	/**
	 * The divider attributes decide whether the header and footer exist; both default to true when
	 * the attribute is absent.
	 */
	public DorrivelMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The footer follows android:footerDividersEnabled, the header android:headerDividersEnabled
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListView);
		mHaveFooterView = a.getBoolean(R.styleable.ListView_android_footerDividersEnabled, true);
		mHaveHeaderView  = a.getBoolean(R.styleable.ListView_android_headerDividersEnabled, true);
		
		a.recycle();
		
		init(context);

		if (mHaveHeaderView) {
			initHeaderView();
		}
		initFooterView();
	}

	/**
	 * Shared by both constructors. It registers this view through super because the overridden
	 * setOnScrollListener only stores an outside listener.
	 */
	private void init(Context context) {

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRefreshState = PULL_TO_REFRESH;
		
		// Attach listener to self
		super.setOnScrollListener(this);
	}

	private void initHeaderView() {

		// The arrow turns to -180 degrees when the header passes the threshold and back to 0 when
		// it falls below; fillAfter keeps the end angle.
		mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(250);
		mFlipAnimation.setFillAfter(true);

		mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(250);
		mReverseFlipAnimation.setFillAfter(true);

		// Header Init
		mHeaderView = (RelativeLayout) mInflater.inflate(R.layout.list_header_view, this, false);

		mRefreshText = (TextView) mHeaderView.findViewById(R.id.default_text);
		
		mRefreshImage = (ImageView) mHeaderView.findViewById(R.id.refresh_image);
		
		mRefreshProgress = (ProgressBar) mHeaderView.findViewById(R.id.refresh_process);
		mUpdatedText = (TextView) mHeaderView.findViewById(R.id.updated_text);
		mRefreshImage.setMinimumHeight(50);
		
		mRefreshState = PULL_TO_REFRESH;
		addHeaderView(mHeaderView);
		
		// Measuring is done by hand because the header has not been laid out yet, and its height
		// is needed before the first drag.
		measureView(mHeaderView);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		
		// The header starts hidden; onScroll shows it once the top of the list is reached during a
		// touch scroll.
		mHeaderView.setVisibility(GONE);
	}
	
	private void initFooterView() {
		if (mHaveFooterView) {
			mFooterView = (RelativeLayout) mInflater.inflate(R.layout.list_footer_view, this, false);
			mMore = (TextView) mFooterView.findViewById(R.id.more_content);
			mMoreProgress = (ProgressBar) mFooterView.findViewById(R.id.more_process);
			addFooterView(mFooterView);
			mFooterView.setVisibility(GONE);
		}
	}

	/**
	 * Position 0 is the header, so selecting 1 scrolls it out of sight when the list first
	 * appears.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mHaveHeaderView) {
			setSelection(1);
		}
	}

	/**
	 * Keeps the adapter for the footer's item-count checks, and hides the header again because a
	 * new adapter resets the scroll position.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		mListAdapter = adapter;
		if (mHaveHeaderView) {
			setSelection(1);
		}
	}

	/**
	 * Stores the listener instead of replacing this view as the scroll listener, so pull and
	 * footer handling keep working.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}
	
	/**
	 * For each historical point the drag is damped. With mLastMotionY 100, a height of 60 and y
	 * 270, (270-100-60)/1.7 gives a padding of 64. With y 130 it gives -17, which keeps the header
	 * partly hidden.
	 */
	private void applyHeaderPadding(MotionEvent ev) {
		final int historySize = ev.getHistorySize();

		// Pull the header down by the dragged distance, damped by 1.7
		for (int i = 0; i < historySize; i++) {
			// Once REFRESHING, further moves leave the padding alone.
			if (mRefreshState <= RELEASE_TO_REFRESH) {
		        int newTop = (int) ev.getHistoricalY(i);
		        int topPadding = (int)((newTop - mLastMotionY -mHeaderViewHeight) / 1.7);
				mHeaderView.setPadding(mHeaderView.getPaddingLeft(), topPadding, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
			}
		}
	}

	/**
	 * Sets the top padding to 0 and forces the header's bounds to DEFAULT_HEADER_HEIGHT at once,
	 * without waiting for a layout pass.
	 */
	private void resetHeaderPadding() {
		mHeaderView.setPadding(mHeaderView.getPaddingLeft(), 0, mHeaderView.getPaddingRight(), mHeaderView.getPaddingBottom());
		
		mHeaderView.layout(0, 0, mHeaderView.getRight(), DEFAULT_HEADER_HEIGHT);
	}
	
	/**
	 * Does nothing when the view was built without a header. Otherwise it returns to
	 * PULL_TO_REFRESH and hides every header child.
	 */
	private void resetHeader() {
		if (mHeaderView != null) {
			DorrivelDebug.Log(TAG, "----resetHeader");
			mRefreshState = PULL_TO_REFRESH;
			resetHeaderPadding();
			mRefreshText.setText(R.string.pull_to_refresh_label);
			mRefreshText.setVisibility(GONE);
			mUpdatedText.setText(R.string.Update_at_time);
			mUpdatedText.setVisibility(GONE);
			mRefreshImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
			mRefreshImage.clearAnimation();
			mRefreshImage.setVisibility(GONE);
			mRefreshProgress.setVisibility(GONE);
			mHeaderView.setVisibility(GONE);
		}
	}
	
	/**
	 * Gives a missing layout a full width and DEFAULT_HEADER_HEIGHT. A positive height is measured
	 * exactly; any other height is measured unconstrained.
	 */
	private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, DEFAULT_HEADER_HEIGHT);
        }

        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,
                0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
        	childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
                         MeasureSpec.EXACTLY);
        } else {
         	childHeightSpec = MeasureSpec.makeMeasureSpec(0,
                         MeasureSpec.UNSPECIFIED);
        }
        
        child.measure(childWidthSpec, childHeightSpec);
	}

	/**
	 * Without a header, events go straight to the ListView. In every other case the event still
	 * reaches super, so normal scrolling is kept.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int y = (int) event.getY();

		if (mHeaderView == null)
			return super.onTouchEvent(event);
		
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;

		case MotionEvent.ACTION_MOVE:
			// Stretches the header only while one of the first two rows is at the top and no
			// refresh is running.
			if (mHaveHeaderView && getFirstVisiblePosition() <= 1 && mRefreshState != REFRESHING) {
				applyHeaderPadding(event);
			}
			break;
			
		case MotionEvent.ACTION_UP:
			DorrivelDebug.Log(TAG, "getFirstVisiblePosition() : " + getFirstVisiblePosition() + ", mRefreshState : " + mRefreshState);
			// Position 0 at the top means the header row is on screen. Release in
			// RELEASE_TO_REFRESH starts the latest-items load. Release while only pulling hides
			// the header again.
			if (getFirstVisiblePosition() == 0) {
				if (mRefreshState != REFRESHING) {
					if (mRefreshState == RELEASE_TO_REFRESH) {	
						
						prepareForRefresh();
					
						// Load the latest items after a short delay so the header shows it is refreshing
						mLatestHandler = new Handler();
						mLatestHandler.postDelayed(mLoadLatest, DEFAULT_DELAY_TIMER);
					} else if (mHeaderView.getVisibility() == View.VISIBLE && mRefreshState == PULL_TO_REFRESH) {
						resetHeader();
						// Scroll past the header back to the first item
						setSelection(1);
					}
				}
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Header part: during a touch scroll with row 0 or 1 first, the header is shown and the state
	 * follows the threshold. Any other first row resets it. A fling that reaches row 0 skips past
	 * the header.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		/*
		 * When the header view becomes fully visible we set the libraries
		 * state to release-to-refresh
		 */
		if (mHaveHeaderView && mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mRefreshState != REFRESHING) {
			DorrivelDebug.Log(TAG, "mRefreshState : " + mRefreshState + ", firstVisibleItem : " + firstVisibleItem);
			if (firstVisibleItem == 1 || firstVisibleItem == 0) {
				
				mHeaderView.setVisibility(VISIBLE);
				mRefreshImage.setVisibility(VISIBLE);
				mRefreshText.setVisibility(VISIBLE);
				mUpdatedText.setVisibility(VISIBLE);
				mUpdatedText.setText(R.string.Update_at_time);
				mUpdatedText.append(DorrivelUtil.updateTimeString());
			
					// The threshold is the sum of top and bottom. For example, top -20 and bottom
					// 40 give 20, below 60, so the state is pull. Top 10 and bottom 70 give 80, so
					// the state is release.
					if ((mHeaderView.getBottom() + mHeaderView.getTop()) < DEFAULT_HEADER_HEIGHT
							&& !mIsChanged) {
						mRefreshImage.clearAnimation();
						mRefreshImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
						mRefreshProgress.setVisibility(GONE);
						mRefreshImage.startAnimation(mReverseFlipAnimation);
						mRefreshText.setText(R.string.pull_to_refresh_label);
						
						mRefreshState = PULL_TO_REFRESH;
						mIsChanged = true;
						
					} else if (mIsChanged && (mHeaderView.getBottom() + mHeaderView.getTop()) >= DEFAULT_HEADER_HEIGHT) {
						mIsChanged = false;
						mRefreshImage.clearAnimation();
						mRefreshImage.startAnimation(mFlipAnimation);
						mRefreshText.setText(R.string.release_to_refresh_label);
						mRefreshState = RELEASE_TO_REFRESH;
					}
	
					DorrivelDebug.Log(TAG, "onScroll --- mHeaderView.setVisibility(View.VISIBLE)");				
			} else {
				DorrivelDebug.Log(TAG, "onScroll --- resetHeader");
				mRefreshImage.setVisibility(GONE);
				resetHeader();
			}
		}
		else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem == 0 && mRefreshState != REFRESHING) {

			DorrivelDebug.Log(TAG, "SCROLL_STATE_FLING---0");
			// A fling reached the top: keep the header hidden
			setSelection(1);
		}
		else if (mCurrentScrollState == SCROLL_STATE_FLING) {
			DorrivelDebug.Log(TAG, "SCROLL_STATE_FLING-1");
			
		}
		
		DorrivelDebug.Log(TAG, "mCurrentScrollState : " + mCurrentScrollState);

		// Position just past the last visible row; it is compared with totalItemCount, in which
		// the footer is the final position.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// Footer logic is skipped when there is no footer, no adapter or no items, or when all
		// rows fit on screen. The outside listener is still notified.
		if (!mHaveFooterView || mListAdapter == null || mListAdapter.getCount() <= 0 ||
			visibleItemCount == totalItemCount) {
			if (mOnScrollListener != null) {
				mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			return;
		}
					
		// The footer is the last list position, so totalItemCount - 1 means the last real item is reached
		if (firstVisibleItem != 0 && lastInScreen == (totalItemCount - 1)) {
			if (mRefreshState != REFRESHING && (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL || SCROLL_STATE_FLING == mCurrentScrollState)) {
				resetHeader();
				// Show the footer
				mFooterView.setVisibility(VISIBLE);
				mMore.setVisibility(VISIBLE);
				mMoreProgress.setVisibility(VISIBLE);
			}
			
		}
		else if (firstVisibleItem != 0 && lastInScreen == totalItemCount)	{
			// Only load more once the footer is actually visible
			if (mRefreshState != REFRESHING &&  
				mFooterView.getVisibility() == View.VISIBLE) {
				// REFRESHING blocks a second post while scroll callbacks keep arriving with the
				// footer on screen.
				resetHeader();
				mRefreshState = REFRESHING;
				
				mMoreHandler = new Handler();
				mMoreHandler.postDelayed(mLoadMore, DEFAULT_DELAY_TIMER);
			}
		}
		
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Only records the state for onScroll before forwarding it.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mCurrentScrollState = scrollState;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
	
	/**
	 * Switches the header to its loading look and sets REFRESHING, which stops dragging and state
	 * changes until onRefreshComplete.
	 */
	public void prepareForRefresh() {
		resetHeaderPadding();
		// Show the progress instead of the arrow
		mRefreshImage.setVisibility(GONE);
		mRefreshImage.setImageDrawable(null);
		mRefreshProgress.setVisibility(VISIBLE);
		
		mRefreshText.setText(R.string.Loading);

		// Show
		mRefreshText.setVisibility(View.VISIBLE);
		
		mUpdatedText.setVisibility(View.VISIBLE);

		mRefreshState = REFRESHING;		
	}
	
	/**
	 * Passing false does nothing; the header is hidden again only through resetHeader.
	 */
	public void showLoadingAnimation(boolean show) {
		if (show && mHeaderView != null) {
			mHeaderView.setVisibility(View.VISIBLE);
			mUpdatedText.setText(R.string.Update_at_time);
			mUpdatedText.append(DorrivelUtil.updateTimeString());
			prepareForRefresh();
		}
	}
	
	/**
	 * Implemented by the owner to load data; loadType is LOADING_LATEST_INFO or
	 * LOADING_STORED_INFO.
	 */
	public interface OnRefreshListener {
		
		/**
		 * Method called when a refresh is requested
		 */
		void onRefresh(int loadType);
	}
	
	public void SetOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}
	
	/**
	 * Cancels both pending runnables, including the one now running, so a load is never delivered
	 * twice. Without a listener, the state stays REFRESHING.
	 */
	public void RefreshListView(int loadType) {
		if (mLatestHandler != null) {
			mLatestHandler.removeCallbacks(mLoadLatest);
			mLatestHandler = null;
		}
		if (mMoreHandler != null) {
			mMoreHandler.removeCallbacks(mLoadMore);
			mMoreHandler = null;
		}
		
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh(loadType);
		}
	}
	
	/**
	 * Resets the list to a normal state after a refresh
	 */
	public void onRefreshComplete(int loadType) {
		
		// After a stored-items load, the header is reset and the footer hidden. If the header is
		// still on screen, the list scrolls past it, which needs a set adapter. After a latest
		// load only the footer is hidden.
		if (mHeaderView != null && loadType == LOADING_STORED_INFO) {
			
			resetHeader();
			if (mHeaderView != null && mHeaderView.getBottom() > 0) {
				invalidateViews();
				if (mListAdapter.getCount() > 0)
					setSelection(1);
			}
	
			if (mFooterView != null) {
				mMore.setVisibility(GONE);
				mMoreProgress.setVisibility(GONE);
				mFooterView.setVisibility(GONE);
			}
		}
		else if (mFooterView != null && loadType == LOADING_LATEST_INFO) {
			mFooterView.setVisibility(GONE);
			mMore.setVisibility(GONE);
			mMoreProgress.setVisibility(GONE);
		}
		// Every load type ends here, re-enabling pulls and footer loads.
		mRefreshState = PULL_TO_REFRESH;
	}
	
}
