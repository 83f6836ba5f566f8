/*
 * Stand-in for the support library's fragment activity, under the shrunk name the app calls:
 * a() gives the fragment manager f, which hands on to the activity's own FragmentManager.
 */
package c.a.a.a;

import android.app.Activity;

public class e extends Activity {

	private f fragmentManager;

	/** The fragment manager of this activity. */
	public f a() {
		if (fragmentManager == null) {
			fragmentManager = new f(getFragmentManager());
		}
		return fragmentManager;
	}
}
