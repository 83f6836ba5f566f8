/*
 * Stand-in for the support library's fragment pager adapter, under the shrunk names the app calls:
 * a() is the count, a(int) the fragment at a position, b() tells the pager that they changed. The
 * pager calls a(ViewGroup) to make the fragments in it exactly the adapter's, through the fragment
 * manager f.
 */
package c.a.a.a;

import android.database.DataSetObserver;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class j {

	private final f fragmentManager;
	private final ArrayList<d> added = new ArrayList<d>();
	private DataSetObserver observer;

	public j(f fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/** The number of fragments. */
	public abstract int a();

	/** The fragment at the position. */
	public abstract d a(int position);

	/** Tells the pager that the fragments changed. */
	public void b() {
		if (observer != null) {
			observer.onChanged();
		}
	}

	/** The pager that is told of changes, or null. */
	public void a(DataSetObserver observer) {
		this.observer = observer;
	}

	/**
	 * Removes the fragments this adapter added that it no longer holds, and adds the new ones into
	 * the container; a null container removes them all.
	 */
	public void a(ViewGroup container) {
		ArrayList<d> wanted = new ArrayList<d>();
		for (int i = 0; container != null && i < a(); i++) {
			wanted.add(a(i));
		}
		for (d fragment : new ArrayList<d>(added)) {
			if (!wanted.contains(fragment)) {
				fragmentManager.a(fragment);
				added.remove(fragment);
			}
		}
		for (d fragment : wanted) {
			if (!added.contains(fragment)) {
				fragmentManager.a(container.getId(), fragment);
				added.add(fragment);
			}
		}
	}
}
