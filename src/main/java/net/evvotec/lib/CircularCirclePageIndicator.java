package net.evvotec.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.viewpagerindicator.CirclePageIndicator;

import net.evvotec.app.dopa.adapter.BaseXmlFragmentPagerAdapter;

/**
 * A CirclePageIndicator for a pager that loops (BaseXmlFragmentPagerAdapter in infinite mode):
 * that pager has one wrap page before the first item and one after the last, so this draws one
 * circle per real item and fills the one of the real item shown. Paging, taps and the page change
 * listener work on the pager's own positions, as in CirclePageIndicator.
 */
public class CircularCirclePageIndicator extends CirclePageIndicator {

	private ViewPager mPager;
	private int mPage = 0;
	private float mPageOffset = 0;
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircularCirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintFill.setStyle(Paint.Style.FILL);
	}

	private boolean isCircular() {
		if (mPager == null)
			return false;
		PagerAdapter adapter = mPager.getAdapter();
		return (adapter instanceof BaseXmlFragmentPagerAdapter) && ((BaseXmlFragmentPagerAdapter) adapter).bInfinite;
	}

	@Override
	public void setViewPager(ViewPager view) {
		super.setViewPager(view);
		mPager = view;
		mPage = view.getCurrentItem();
		mPageOffset = 0;
		// The pager may already show a page other than the first
		super.setCurrentItem(mPage);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mPage = position;
		mPageOffset = positionOffset;
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mPage = position;
		mPageOffset = 0;
		super.onPageSelected(position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isCircular()) {
			super.onDraw(canvas);
			return;
		}

		final int count = mPager.getAdapter().getCount() - 2;
		if (count <= 0)
			return;

		// Pager position -> real item, as BaseXmlFragmentPagerAdapter maps them
		int page;
		if (mPage <= 0)
			page = count - 1;
		else if (mPage >= count + 1)
			page = 0;
		else
			page = mPage - 1;
		// The circle moves with the scroll, except across the wrap from the last item to the first
		float offset = (isSnap() || page >= count - 1) ? 0 : mPageOffset;

		boolean horizontal = getOrientation() == LinearLayout.HORIZONTAL;
		int longSize = horizontal ? getWidth() : getHeight();
		int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
		int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
		int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();

		final float radius = getRadius();
		final float threeRadius = radius * 3;
		final float shortOffset = shortPaddingBefore + radius;
		float longOffset = longPaddingBefore + radius;
		if (isCentered())
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);

		mPaintPageFill.setColor(getPageColor());
		mPaintStroke.setColor(getStrokeColor());
		mPaintStroke.setStrokeWidth(getStrokeWidth());
		mPaintFill.setColor(getFillColor());

		float pageFillRadius = radius;
		if (getStrokeWidth() > 0)
			pageFillRadius -= getStrokeWidth() / 2.0f;

		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			float dX = horizontal ? drawLong : shortOffset;
			float dY = horizontal ? shortOffset : drawLong;
			if (mPaintPageFill.getAlpha() > 0)
				canvas.drawCircle(dX, dY, pageFillRadius, mPaintPageFill);
			if (pageFillRadius != radius)
				canvas.drawCircle(dX, dY, radius, mPaintStroke);
		}

		float fillLong = longOffset + (page + offset) * threeRadius;
		canvas.drawCircle(horizontal ? fillLong : shortOffset, horizontal ? shortOffset : fillLong, radius, mPaintFill);
	}
}
