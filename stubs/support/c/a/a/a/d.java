/*
 * Stand-in for the support library's fragment, under the shrunk names the app calls: an
 * android.app.Fragment whose view comes from a(LayoutInflater, ViewGroup, Bundle) and which starts
 * activities through a(Intent).
 */
package c.a.a.a;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.logging.ObjectFormatter;

public class d extends Fragment {

	/** Makes the fragment's view; none unless a subclass makes one. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	/** Starts an activity from this fragment. */
	public void a(Intent intent) {
		startActivity(intent);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		ObjectFormatter.appendIdentity(this, sb);
		if (getId() != 0) {
			sb.append(" #").append(Integer.toHexString(getId()));
		}
		sb.append('}');
		return sb.toString();
	}
}
