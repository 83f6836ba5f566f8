/*
 * Stand-in for the support library's ViewPager, with the shrunk listener name f that the app
 * calls: the fragments of a c.a.a.a.j adapter stand side by side, each as wide as the pager, and
 * the current one is in view. A horizontal swipe turns one page; pulling past the first or the last
 * page pulls an app.widget.edge.EdgeEffectCompat glow at that edge, released when the finger lifts.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import app.widget.edge.EdgeEffectCompat;
import c.a.a.a.j;

public class ViewPager extends ViewGroup {

	/** Told as the pager scrolls and when a page is selected. */
	public interface f {
		/** The scroll state changed: 0 idle, 1 dragged. */
		void a(int state);

		/** Scrolled: the page at the left of the view, the part of it scrolled off, in width and in pixels. */
		void a(int position, float positionOffset, int positionOffsetPixels);

		/** The page at the position became the current one. */
		void b(int position);
	}

	private j adapter;
	private int currentItem;
	private f listener;
	private final EdgeEffectCompat leftEdge;
	private final EdgeEffectCompat rightEdge;
	private final int touchSlop;
	private final int minFlingVelocity;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		leftEdge = new EdgeEffectCompat(context);
		rightEdge = new EdgeEffectCompat(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(j newAdapter) {
		if (adapter != null) {
			adapter.a((DataSetObserver) null);
			adapter.a((ViewGroup) null);
		}
		adapter = newAdapter;
		currentItem = 0;
		scrollTo(0, 0);
		if (adapter != null) {
			adapter.a(observer);
			populate();
		}
	}

	public j getAdapter() {
		return adapter;
	}

	public void setOnPageChangeListener(f listener) {
		this.listener = listener;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Shows the page at the position, told to the listener when it is another one. */
	public void setCurrentItem(int item) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		item = Math.max(0, Math.min(item, count - 1));
		boolean changed = item != currentItem;
		currentItem = item;
		// This stub jumps straight to the page. It also reports a zero-offset scroll even when the
		// item is unchanged. The support library's ViewPager instead smooth-scrolls once it has
		// been laid out, and does nothing when the item is already the current one.
		scrollTo(item * getWidth(), 0);
		if (listener != null) {
			listener.a(item, 0, 0);
			if (changed) {
				listener.b(item);
			}
		}
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.a();
	}

	private void populate() {
		adapter.a(this);
		if (currentItem >= getCount()) {
			currentItem = Math.max(0, getCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	private int positionOf(View child) {
		for (int i = 0; i < getCount(); i++) {
			if (adapter.a(i).getView() == child) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		// Children get the pager's whole measured size with padding ignored, unlike the support
		// library's ViewPager, which subtracts the padding first.
		int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidth, childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			int position = positionOf(getChildAt(i));
			getChildAt(i).layout(position * width, 0, (position + 1) * width, b - t);
		}
		if (!dragging) {
			scrollTo(currentItem * width, 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		leftEdge.setSize(h, w);
		rightEdge.setSize(h, w);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchDown(ev);
		} else if (action == MotionEvent.ACTION_MOVE && !dragging) {
			startDragIfHorizontal(ev);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getCount() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging) {
					startDragIfHorizontal(ev);
				}
				if (dragging) {
					dragTo(ev.getX());
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					float distance = ev.getX() - downX;
					float velocity = distance * 1000 / Math.max(1, ev.getEventTime() - ev.getDownTime());
					int item = currentItem;
					if (Math.abs(distance) > getWidth() / 3 || Math.abs(velocity) > minFlingVelocity) {
						item += distance < 0 ? 1 : -1;
					}
					endDrag();
					setCurrentItem(item);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					endDrag();
					scrollTo(currentItem * getWidth(), 0);
				}
				break;
			default:
				break;
		}
		return true;
	}

	private void touchDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		lastX = downX;
		dragging = false;
	}

	private void startDragIfHorizontal(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			dragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (listener != null) {
				listener.a(1);
			}
		}
	}

	private void dragTo(float x) {
		int width = getWidth();
		if (width == 0) {
			return;
		}
		float scroll = getScrollX() + lastX - x;
		lastX = x;
		float last = (getCount() - 1) * width;
		if (scroll < 0) {
			leftEdge.onPull(-scroll / width);
			scroll = 0;
		} else if (scroll > last) {
			rightEdge.onPull((scroll - last) / width);
			scroll = last;
		}
		scrollTo((int) scroll, 0);
		int position = (int) scroll / width;
		int offsetPixels = (int) scroll - position * width;
		if (listener != null) {
			listener.a(position, offsetPixels / (float) width, offsetPixels);
		}
		postInvalidateOnAnimation();
	}

	private void endDrag() {
		dragging = false;
		leftEdge.release();
		rightEdge.release();
		if (listener != null) {
			// Idle follows the drag at once, with no settling state 2 between, unlike the support
			// library's ViewPager, which reports settling while the page animates into place.
			listener.a(0);
		}
		postInvalidateOnAnimation();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		boolean needsInvalidate = false;
		if (!leftEdge.isFinished()) {
			int restore = canvas.save();
			canvas.rotate(270);
			canvas.translate(-height, 0);
			needsInvalidate |= leftEdge.draw(canvas);
			canvas.restoreToCount(restore);
		}
		if (!rightEdge.isFinished()) {
			int restore = canvas.save();
			canvas.rotate(90);
			canvas.translate(0, -getCount() * width);
			needsInvalidate |= rightEdge.draw(canvas);
			canvas.restoreToCount(restore);
		}
		if (needsInvalidate) {
			postInvalidateOnAnimation();
		}
	}
}
