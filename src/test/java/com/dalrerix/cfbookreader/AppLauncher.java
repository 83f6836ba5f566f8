/*
 * Runs as a single test that prints instead of asserting. print walks the decor view depth-first,
 * writing each visible EditText as hint and text and each non-empty TextView. After a login it
 * waits for either a dialog or a started activity, whichever comes first.
 */
package com.dalrerix.cfbookreader;

import static com.dalrerix.cfbookreader.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from the manifest's launcher activity, against the book server
 * at AppConfig.host (the README's start command), and prints what the screen shows. With
 * -Dapp.user and -Dapp.password it logs in on the form and prints the book's contents.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Activity screen = start();
		print(screen);
		String user = System.getProperty("app.user");
		if (user != null) {
			type(screen, R.id.etLoginUsername, user);
			type(screen, R.id.etLoginPassword, System.getProperty("app.password", ""));
			click(screen, R.id.tvLogin);
			final Intent[] started = new Intent[1];
			// A dialog on the login form ends the wait with no reader; otherwise the started
			// intent is kept in started[0], and the || skips that lookup once a dialog is there.
			waitUntil(() -> dialogMessage() != null
					|| (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			if (started[0] != null) {
				screen = open(started[0]);
				// Waits for the reader to show its dialog before printing the screen.
				waitUntil(() -> dialogMessage() != null);
				print(screen);
			}
			System.out.println("Dialog: " + dialogTitle() + ": " + dialogMessage());
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not visible hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
