/*
 * Static helpers shared by the Robolectric tests. setUp copies the server's data folder and starts
 * BookServer once per JVM, and tests then drive activities by typing, clicking and pumping the
 * main looper. Waiting is done by polling: waitUntil sleeps, then idles the main looper so that
 * work posted by background threads is delivered. Tests call setUp before anything else, since it
 * also resets the ReaderPrefs singleton.
 */
package com.dalrerix.cfbookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bookserver.BookServer;

import com.dalrerix.cfbookreader.c.HttpRequester;
import com.dalrerix.cfbookreader.c.ReaderPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives the app as a user does, against the book server stand-in started in-process. */
final class AppDriver {

	/** The data folder the in-process server serves: a copy of stubs/server/data that tests may change. */
	static File data;
	/**
	 * Static, so one server serves every test class in the JVM until stopServer.
	 */
	private static BookServer server;
	/**
	 * Counts sign-ups so each user name differs within a run.
	 */
	private static int users;

	private AppDriver() {
	}

	/**
	 * Starts the server once on the port of the host setting, and forgets the preferences that the
	 * app's ReaderPrefs singleton kept from an earlier test's application.
	 */
	static void setUp() throws Exception {
		// Only the first setUp copies and starts; later calls reuse the same folder, so a test
		// that edits the data must put it back.
		if (server == null) {
			data = Files.createTempDirectory("bookserver").toFile();
			try (Stream<Path> files = Files.walk(new File("stubs/server/data").toPath())) {
				Path from = new File("stubs/server/data").toPath();
				// Files.walk yields parents before children, so each directory is created before
				// the files inside it; the root itself maps onto data, which REPLACE_EXISTING lets
				// the copy replace while it is still empty.
				for (Path p : (Iterable<Path>) files::iterator) {
					Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// The port is taken from AppConfig.host, so the app's requests reach this server.
			server = BookServer.start(URI.create(AppConfig.host).getPort(), data);
		}
		// Clearing the static field by reflection makes the next getInstance build prefs for the
		// current test's application.
		Field instance = ReaderPrefs.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Stops the server; the next setUp starts it again. */
	static void stopServer() {
		server.stop();
		server = null;
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new user, signed up on the server through the app's own HttpRequester. */
	static String signUp() {
		// The counter and nanoTime make each name unique, so every test gets a fresh account.
		String name = "reader" + (++users) + "x" + System.nanoTime();
		// The password "secret" is the one openReader types.
		new HttpRequester(context(), null).register(name, "secret", name + "@example.org", "Lab", "3");
		return name;
	}

	/** Starts the app from its launcher intent, as Android does. */
	static Activity start() throws Exception {
		return open(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
	}

	static Activity open(Intent intent) throws Exception {
		// Loads the intent's component class by name so Robolectric can build that activity, and
		// setup() takes it through create, start and resume to visible.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the next activity the app starts and opens it. */
	static Activity next() throws Exception {
		return open(nextIntent());
	}

	/** Waits for the next activity the app starts. */
	static Intent nextIntent() throws Exception {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started activity is seen
		// once.
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Logs in on the form, then waits for the reader to import the book. */
	static MainActivity logIn(String user) throws Exception {
		MainActivity main = openReader(user);
		// A dialog with this title marks the end of the import.
		waitUntil(() -> "Book Updated".equals(dialogTitle()));
		return main;
	}

	/** Logs in on the form and opens the reader it starts. */
	static MainActivity openReader(String user) throws Exception {
		Activity login = start();
		type(login, R.id.etLoginUsername, user);
		type(login, R.id.etLoginPassword, "secret");
		click(login, R.id.tvLogin);
		return (MainActivity) next();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idles so that whatever the click posts to the main thread runs before the caller checks.
		idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String dialogTitle() {
		// Returns the latest dialog shown even if it was dismissed; callers compare instances to
		// tell a new one from an old one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The thirty-second limit counts from the first check.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives background threads time, and idle then runs what they posted.
			Thread.sleep(20);
			idle();
		}
	}
}
