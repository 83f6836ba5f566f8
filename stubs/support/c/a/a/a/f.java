/*
 * Stand-in for the support library's fragment manager, under the shrunk name the app calls: adds
 * and removes fragments at once through the activity's own android.app.FragmentManager. When a
 * transaction fails, the manager's state goes to the log through app.logging.LogWriter and the
 * failure is rethrown.
 */
package c.a.a.a;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

import app.logging.LogWriter;

import java.io.PrintWriter;

public class f {

	private static final String TAG = "FragmentManager";

	private final FragmentManager manager;

	public f(FragmentManager manager) {
		this.manager = manager;
	}

	/** Adds the fragment into the view whose id is containerId. */
	public void a(int containerId, d fragment) {
		commit(manager.beginTransaction().add(containerId, fragment));
	}

	/** Removes the fragment and its view. */
	public void a(d fragment) {
		commit(manager.beginTransaction().remove(fragment));
	}

	private void commit(FragmentTransaction transaction) {
		try {
			transaction.commitNow();
		} catch (RuntimeException ex) {
			Log.e(TAG, String.valueOf(ex));
			Log.e(TAG, "Activity state:");
			PrintWriter pw = new PrintWriter(new LogWriter(TAG));
			manager.dump("  ", null, pw, new String[] {});
			pw.flush();
			throw ex;
		}
	}
}
