package app.widget.edge;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

class EdgeEffectHelper {

	public static Object create(Context context) {
		return new EdgeEffect(context);
	}

	public static void finish2(Object effect) {
		((EdgeEffect) effect).finish();
	}

	public static boolean onPull2(Object effect, float deltaDistance) {
		((EdgeEffect) effect).onPull(deltaDistance);
		return true;
	}

	public static boolean draw2(Object effect, Canvas canvas) {
		return ((EdgeEffect) effect).draw(canvas);
	}

	public static boolean isFinished2(Object effect) {
		return ((EdgeEffect) effect).isFinished();
	}

	public static boolean release(Object effect) {
		EdgeEffect e = (EdgeEffect) effect;
		e.onRelease();
		return e.isFinished();
	}

	public static void setSize2(Object edge, int width, int height) {
		((EdgeEffect) edge).setSize(width, height);
	}
}
