/*
 * Every scroll, whether a drag, a fling frame or a relayout, ends in the overridden scrollTo,
 * which keeps the position between 0 and the child's size minus the padded view.
 * onInterceptTouchEvent only watches a gesture until it passes the touch slop, then takes it from
 * the child. onTouchEvent then scrolls by the distance moved since the last saved point in
 * mLastMotionX/Y. On release it hands the finger's speed to an OverScroller, and computeScroll
 * steps the fling one frame at a time. The velocity tracker lives from the first touch event until
 * endTouch.
 */
package net.evvotec.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A FrameLayout holding one child that scrolls both horizontally and vertically, with fling.
 * Dragging works on motion deltas, so touch events replayed from another view (the TV guide keeps
 * its grid, channel column and time ruler together this way) scroll it the same distance.
 */
public class TwoDScrollView extends FrameLayout {

	/**
	 * Runs the flings; computeScroll reads its position every frame, and a new touch stops it.
	 */
	private OverScroller mScroller;
	/**
	 * Created on the first event of a gesture and recycled in endTouch, so each gesture measures
	 * its own velocity.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Slop and fling speeds come from ViewConfiguration, already scaled to the screen density.
	 */
	private int mTouchSlop;
	private int mMinimumVelocity;
	private int mMaximumVelocity;

	/**
	 * False between gestures. When false, the next move only records its point, so a gesture whose
	 * down went elsewhere does not jump.
	 */
	private boolean mHasLastMotion = false;
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Set once the slop is passed, or by a down during a fling; onInterceptTouchEvent returns it.
	 */
	private boolean mIsBeingDragged = false;

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mScroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	private int getScrollRangeX() {
		if (getChildCount() == 0)
			return 0;
		// Example: a child 2000 px wide in a 500 px view with 10 px padding on each side gives
		// 2000 - 480 = 1520; a narrower child gives 0.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getScrollRangeY() {
		if (getChildCount() == 0)
			return 0;
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	// The child takes the size it wants in both directions; a match_parent side at least fills the view
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
										   int parentHeightMeasureSpec, int heightUsed) {
		// FrameLayout's layout params extend MarginLayoutParams, so the cast holds for children it
		// created.
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		// The first pass is unbounded both ways, so the child reports its full content size, which
		// may be larger than this view.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The space inside padding, margins and used space. Example: 500 px spec, 10 px padding
		// and 5 px margins on each side give 470.
		int width = MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingLeft() - getPaddingRight()
				- lp.leftMargin - lp.rightMargin - widthUsed;
		int height = MeasureSpec.getSize(parentHeightMeasureSpec) - getPaddingTop() - getPaddingBottom()
				- lp.topMargin - lp.bottomMargin - heightUsed;
		// A side is stretched only when it is match_parent, smaller than the space, and the parent
		// gave a bound to fill.
		boolean fillWidth = lp.width == ViewGroup.LayoutParams.MATCH_PARENT && child.getMeasuredWidth() < width
				&& MeasureSpec.getMode(parentWidthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		boolean fillHeight = lp.height == ViewGroup.LayoutParams.MATCH_PARENT && child.getMeasuredHeight() < height
				&& MeasureSpec.getMode(parentHeightMeasureSpec) != MeasureSpec.UNSPECIFIED;
		if (fillWidth || fillHeight) {
			// The second pass is exact on both sides: the stretched side takes the space, and the
			// other keeps its first measured size.
			child.measure(
					fillWidth ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
					fillHeight ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
							: MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// After this the child has its new size, so the clamp in scrollTo uses the current range.
		super.onLayout(changed, left, top, right, bottom);
		// Keep the scroll inside the content after its size changed
		scrollTo(getScrollX(), getScrollY());
	}

	@Override
	public void scrollTo(int x, int y) {
		// Example: with a range of 1520, x = 1600 becomes 1520 and x = -30 becomes 0.
		x = Math.max(0, Math.min(x, getScrollRangeX()));
		y = Math.max(0, Math.min(y, getScrollRangeY()));
		if (x != getScrollX() || y != getScrollY())
			super.scrollTo(x, y);
	}

	@Override
	public void computeScroll() {
		// True while a fling runs. Asking for the next animation frame brings computeScroll back
		// until the scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true here takes the rest of the gesture. The child then gets a cancel, and
		// later events go to onTouchEvent.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				mLastMotionY = ev.getY();
				mHasLastMotion = true;
				// A touch during a fling stops it and takes the gesture
				mIsBeingDragged = !mScroller.isFinished();
				mScroller.forceFinished(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// The slop counts on either axis alone, measured from the down point, which is not
				// moved here.
				if (mHasLastMotion && (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop
						|| Math.abs(ev.getY() - mLastMotionY) > mTouchSlop))
					mIsBeingDragged = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mHasLastMotion = false;
				mIsBeingDragged = false;
				break;
		}
		// A gesture that stays within the slop is never taken, so taps and clicks still reach the
		// child.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker sees every event, including the down, so the release velocity covers the
		// whole drag.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A down that reaches here directly also stops a running fling.
				mScroller.forceFinished(true);
				mLastMotionX = ev.getX();
				mLastMotionY = ev.getY();
				mHasLastMotion = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// A gesture that began on a child (or in another view) starts from its first move
				if (mHasLastMotion) {
					// Example: last x 100.7, now 90.2. The delta is (int) 10.5 = 10, the view
					// scrolls 10 px right, and last x becomes 90.7, keeping the 0.5 for the next
					// move.
					int deltaX = (int) (mLastMotionX - ev.getX());
					int deltaY = (int) (mLastMotionY - ev.getY());
					scrollTo(getScrollX() + deltaX, getScrollY() + deltaY);
					// Keep the fraction the int delta dropped
					mLastMotionX -= deltaX;
					mLastMotionY -= deltaY;
				} else {
					mLastMotionX = ev.getX();
					mLastMotionY = ev.getY();
					mHasLastMotion = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// Pixels per second, capped at the device's maximum fling speed.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				int velocityY = (int) mVelocityTracker.getYVelocity();
				if (Math.abs(velocityX) > mMinimumVelocity || Math.abs(velocityY) > mMinimumVelocity) {
					// Negated because the content moves against the finger. The bounds keep the
					// fling inside the same range that scrollTo clamps to.
					mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY,
							0, getScrollRangeX(), 0, getScrollRangeY());
					postInvalidateOnAnimation();
				}
				// Runs after the fling has started, since fling reads the scroll position, not the
				// tracker.
				endTouch();
				break;

			case MotionEvent.ACTION_CANCEL:
				endTouch();
				break;
		}
		// Every event is consumed, even with nothing to scroll, so the gesture keeps coming here.
		return true;
	}

	/**
	 * Ends a gesture: the next move will re-anchor, and the tracker is released.
	 */
	private void endTouch() {
		mHasLastMotion = false;
		mIsBeingDragged = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
