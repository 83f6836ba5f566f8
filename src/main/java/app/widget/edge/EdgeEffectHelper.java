/*
 * A static bridge that casts the opaque effect to EdgeEffect and calls the matching method.
 * Passing any other object fails with a ClassCastException.
 */
package app.widget.edge;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

class EdgeEffectHelper {

	public static Object create(Context context) {
		return new EdgeEffect(context);
	}

	public static void finish(Object effect) {
		((EdgeEffect) effect).finish();
	}

	/**
	 * Always returns true, whatever the pull distance.
	 */
	public static boolean onPull(Object effect, float deltaDistance) {
		((EdgeEffect) effect).onPull(deltaDistance);
		return true;
	}

	public static boolean draw(Object effect, Canvas canvas) {
		return ((EdgeEffect) effect).draw(canvas);
	}

	public static boolean isFinished(Object effect) {
		return ((EdgeEffect) effect).isFinished();
	}

	/**
	 * Calls onRelease and then reports whether the effect is already finished.
	 */
	public static boolean release(Object effect) {
		EdgeEffect e = (EdgeEffect) effect;
		e.onRelease();
		return e.isFinished();
	}

	public static void setSize(Object edge, int width, int height) {
		((EdgeEffect) edge).setSize(width, height);
	}
}
