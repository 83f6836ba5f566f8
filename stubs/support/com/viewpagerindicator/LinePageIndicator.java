/*
 * Stand-in for the page indicator library's line indicator: one short line a page of the pager,
 * the current page's line in another colour, centred in the view.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class LinePageIndicator extends View implements PageIndicator {

	private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float lineWidth;
	private final float gapWidth;
	private ViewPager viewPager;
	private ViewPager.f listener;
	private int currentPage;

	public LinePageIndicator(Context context) {
		this(context, null);
	}

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The library's indicator reads line width, gap width, stroke width and both colours from
		// the attributes and its default style; this stub ignores attrs for these and always uses
		// the fixed values below.
		float density = getResources().getDisplayMetrics().density;
		lineWidth = 12 * density;
		gapWidth = 4 * density;
		unselectedPaint.setColor(Color.parseColor("#BDBDBD"));
		unselectedPaint.setStrokeWidth(3 * density);
		selectedPaint.setColor(Color.parseColor("#1A4D7A"));
		selectedPaint.setStrokeWidth(3 * density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().a();
		float left = (getWidth() - count * lineWidth - (count - 1) * gapWidth) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			float x = left + i * (lineWidth + gapWidth);
			canvas.drawLine(x, y, x + lineWidth, y, i == currentPage ? selectedPaint : unselectedPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (selectedPaint.getStrokeWidth() * 4) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// The library's indicator throws IllegalStateException when the pager has no adapter and
		// returns early for the pager it already follows; this stub takes any pager, and onDraw
		// then draws no lines while there is no adapter.
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.f listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void a(int state) {
		if (listener != null) {
			listener.a(state);
		}
	}

	@Override
	public void a(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.a(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void b(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.b(position);
		}
	}
}
