/*
 * Wraps a platform edge-glow effect behind an API-level check. One implementation is chosen when
 * the class loads, and every call is routed to it together with the opaque effect object it
 * created. On API 14 and above, calls go through EdgeEffectHelper to a real EdgeEffect. Below that
 * level, a stub holds no effect and does nothing. Each instance keeps its own effect object and
 * passes it unchanged on every call.
 */
package app.widget.edge;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;

public class EdgeEffectCompat {
	 /**
	  * Operations take the effect as a plain Object, so the stub and the API 14 version share one
	  * set of signatures.
	  */
	 interface EdgeEffectImpl {
	        Object create(Context context);
	        void setSize(Object edge, int width, int height);
	        boolean release(Object edge);
	        boolean onPull(Object edge, float deltaDistance);
	        boolean draw(Object edge, Canvas canvas);
	        boolean isFinished(Object edge);
	        void finish(Object edge);
	    }

	    /**
	     * Used below API 14. create returns null and the effect is never touched. isFinished
	     * returns true, so a caller drawing until finished stops at once.
	     */
	    static class EdgeEffectStub implements EdgeEffectImpl {
	        @Override public Object create(Context context) { return null; }
	        @Override public void setSize(Object edge, int width, int height) { }
	        @Override public boolean release(Object edge) { return false; }
	        @Override public boolean onPull(Object edge, float deltaDistance) { return false; }
	        @Override public boolean draw(Object edge, Canvas canvas) { return false; }
	        @Override public boolean isFinished(Object edge) { return true; }
	        @Override public void finish(Object edge) { }
	    }

	    /**
	     * Each method only forwards to EdgeEffectHelper, which does all the casting to the
	     * platform class.
	     */
	    static class EdgeEffectApi14 implements EdgeEffectImpl {
	        @Override public Object create(Context context) {
	            return EdgeEffectHelper.create(context);
	        }
			@Override public void setSize(Object edge, int width, int height) {
				EdgeEffectHelper.setSize(edge, width, height);
			}
	        @Override public boolean release(Object edge) {
	        	return EdgeEffectHelper.release(edge);
	        }

	        @Override public boolean onPull(Object edge, float deltaDistance) {
	            return EdgeEffectHelper.onPull(edge, deltaDistance);
	        }

	        @Override public boolean draw(Object edge, Canvas canvas) {
	            return EdgeEffectHelper.draw(edge, canvas);
	        }

	        @Override public boolean isFinished(Object edge) {
	            return EdgeEffectHelper.isFinished(edge);
	        }

	        @Override public void finish(Object edge) {
	            EdgeEffectHelper.finish(edge);
	        }
	    }

	    /**
	     * Chosen once in the static block and shared by every instance.
	     */
	    private static final EdgeEffectImpl IMPL;
	    
	    static {
	    	final int version = Build.VERSION.SDK_INT;
	    	IMPL = version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH? new EdgeEffectApi14() : new EdgeEffectStub();
	    }

	    /**
	     * Null whenever the stub is in use.
	     */
	    private Object effect;
	    
	    public EdgeEffectCompat(Context context) {
	    	effect = IMPL.create(context);
	    }
	    
	    public void finish() {
	    	IMPL.finish(effect);
	    }
	    public void setSize(int width, int height) {
	    	IMPL.setSize(effect, width, height);
	    }
	    
	    public boolean onPull(float deltaDistance) {
	        return IMPL.onPull(effect, deltaDistance);
	    }
	    
	    public boolean draw(Canvas canvas) {
	        return IMPL.draw(effect, canvas);
	    }
	    
	    public boolean isFinished() {
	        return IMPL.isFinished(effect);
	    }
	    
	    /**
	     * Returns whether the effect is finished after the release; the stub always returns false.
	     */
	    public boolean release() {
	    	return IMPL.release(effect);
	    }
}
