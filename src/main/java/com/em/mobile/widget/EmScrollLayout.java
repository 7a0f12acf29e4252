/*
 * Lays its children side by side, each as wide as the view, and scrolls between them. A drag moves
 * the scroll position directly, clamped to the first and last pages. On release, a fast fling
 * turns one page and a slow release snaps to the nearest page; the move is animated by a Scroller
 * that computeScroll advances frame by frame. mCurScreen holds the settled page and is reapplied
 * on every measure.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.em.mobile.common.EmViewChangeListener;

/**
 * Horizontal pager of the product guide: each child fills the view and is one page. A drag or a
 * fling moves to the neighbouring page, and the listener gets the index of the page it settles on.
 */
public class EmScrollLayout extends ViewGroup {

	/**
	 * Release speed in pixels per second beyond which a fling turns the page, however short the
	 * drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen = 0;
	private float mLastMotionX;
	private boolean mDragging = false;
	private int mTouchSlop;
	private EmViewChangeListener mOnViewChangeListener;

	public EmScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(EmViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Each child gets the pager's own measure specs, so one page spans the view's width.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page in view after a size change; for example, page 2 at width 480
		// scrolls to 960.
		scrollTo(mCurScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Gone children are skipped and take no width.
			if (child.getVisibility() != View.GONE) {
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the animation runs, each frame moves to the Scroller's next position and asks for
		// another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/** Goes to the page that covers most of the view. */
	private void snapToDestination() {
		int screenWidth = getWidth();
		// Example: at width 480, scrollX 250 gives (250+240)/480 = 1, page 1; scrollX 230 gives
		// 470/480 = 0, page 0.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	private void snapToScreen(int whichScreen) {
		// Clamps the page into 0..childCount-1.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is twice the distance in milliseconds, so 480 px takes 960 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			invalidate();
		}
		mCurScreen = whichScreen;
		// The listener is told even when the page is unchanged.
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children keep taps; a horizontal drag past the touch slop is taken over by the pager.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				// A touch that lands during a running snap is intercepted at once, so the finger
				// can catch the moving page.
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal movement counts; restarting mLastMotionX here keeps the page
				// from jumping by the slop distance.
				if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
					mDragging = true;
					mLastMotionX = ev.getX();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		// Every event of the gesture is added so the release velocity can be measured.
		mVelocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					// Stops a running snap so the drag starts from where the page is now.
					mScroller.abortAnimation();
				}
				mLastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE: {
				// A finger moving left gives a positive deltaX, which scrolls toward the next
				// page.
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				// No dragging past the first or the last page.
				int maxScroll = (getChildCount() - 1) * getWidth();
				int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
				scrollTo(target, 0);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				// A positive velocity is a swipe to the right, which brings in the previous page.
				if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
					snapToScreen(mCurScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
					snapToScreen(mCurScreen + 1);
				} else {
					snapToDestination();
				}
				// The tracker is recycled on each release and obtained again on the next event.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				mDragging = false;
				break;
			}
		}
		// Every event is consumed so that the rest of the gesture keeps coming here.
		return true;
	}
}
