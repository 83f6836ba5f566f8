/*
 * Each test starts from AppDriver.setUp and drives the launcher, login and reader as a user would.
 * Screens are checked by the ViewFlipper child shown and by the header text. Going offline is done
 * by clearing the active network in the shadow ConnectivityManager.
 */
package com.dalrerix.cfbookreader;

import static com.dalrerix.cfbookreader.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.dalrerix.cfbookreader.c.ReaderPrefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, the log-in by itself, About and log out. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * A null active network is what the app sees as offline for the rest of the test.
	 */
	private static void goOffline() {
		shadowOf((ConnectivityManager) context().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startShowsTheLogInFormAndMakesTheAppFolder() throws Exception {
		Activity login = start();
		assertTrue(login instanceof LoginActivity);
		assertEquals(View.VISIBLE, login.findViewById(R.id.tvLogin).getVisibility());
		// The app folder under external files exists at start, before any login.
		assertTrue(new File(login.getExternalFilesDir(null), ".CFBookReader").isDirectory());
	}

	@Test
	public void aboutShowsTheDescriptionAndBackReturns() throws Exception {
		MainActivity main = logIn(signUp());
		ViewFlipper flipper = main.findViewById(R.id.vfPageContainer);
		click(main, R.id.ivContextMenu);
		click(main, R.id.llInfoContextMenu);
		// Flipper child 3 is About, and 0 is Contents.
		assertEquals(3, flipper.getDisplayedChild());
		assertEquals("About", text(main.getWindow().getDecorView(), R.id.tvHeader));
		assertFalse(text(main.getWindow().getDecorView(), R.id.tvLastUpdatedAt).isEmpty());
		ReaderPrefs prefs = ReaderPrefs.getInstance(main);
		// The description zip is unpacked into a folder named by the sha1 of its zip name, and the
		// WebView loads that folder's index.html.
		String about = new File(main.getExternalFilesDir(null), ".CFBookReader/" + prefs.sha1(prefs.getZippedDescription()) + "/index.html").getAbsolutePath();
		assertEquals("file://" + about, shadowOf((WebView) main.findViewById(R.id.wvAboutUs)).getLastLoadedUrl());
		assertTrue(new File(about).isFile());
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals("Contents", text(main.getWindow().getDecorView(), R.id.tvHeader));

		// Opening About from Bookmarks makes back return to Bookmarks, child 2, not to Contents.
		click(main, R.id.ivContextMenu);
		click(main, R.id.llBookmarksContextMenu);
		click(main, R.id.ivContextMenu);
		click(main, R.id.llInfoContextMenu);
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals("Bookmarks", text(main.getWindow().getDecorView(), R.id.tvHeader));
	}

	@Test
	public void aBookReplyThatIsNoBookShowsNoChapters() throws Exception {
		File contents = new File(data, "book/contents.txt");
		byte[] book = Files.readAllBytes(contents.toPath());
		// The contents file becomes a single indented page line with no chapter heading, and
		// finally restores it because later tests share the data folder.
		Files.write(contents.toPath(), "  page 101 welcome.html".getBytes());
		try {
			// openReader, not logIn: no import dialog is awaited here.
			MainActivity main = openReader(signUp());
			assertEquals("No chapter available.", text(main.getWindow().getDecorView(), R.id.tvHomeErrorMsg));
			main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
			// Back on the empty contents closes the reader.
			assertTrue(main.isFinishing());
		} finally {
			Files.write(contents.toPath(), book);
		}
	}

	@Test
	public void logOutBlanksTheCredentialsAndKeepsTheBook() throws Exception {
		MainActivity main = logIn(signUp());
		click(main, R.id.ivContextMenu);
		click(main, R.id.llLogoutContextMenu);
		assertTrue(main.isFinishing());
		ReaderPrefs prefs = ReaderPrefs.getInstance(main);
		// Logout sets the saved id and password to empty strings, but the downloaded flag stays
		// set.
		assertEquals("", prefs.getUserid());
		assertEquals("", prefs.getPassword());
		assertTrue(prefs.isDataDownloaded());
	}

	@Test
	public void savedCredentialsLogInByThemselves() throws Exception {
		String user = signUp();
		// With credentials saved, the login form moves on to the reader without any typing.
		logIn(user).finish();
		start();
		assertTrue(next() instanceof MainActivity);
	}

	@Test
	public void offlineStartShowsTheStoredBook() throws Exception {
		// A first online run imports the book, so the later offline start has data to show.
		logIn(signUp()).finish();
		goOffline();
		start();
		MainActivity main = (MainActivity) next();
		assertEquals(0, ((ViewFlipper) main.findViewById(R.id.vfPageContainer)).getDisplayedChild());
		android.widget.LinearLayout list = main.findViewById(R.id.llChapterList);
		assertEquals("Getting Started", text(list.getChildAt(0), R.id.tvSectionHeading));
		// Clicking a top chapter opens its pages on flipper child 1.
		list.getChildAt(0).performClick();
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.vfPageContainer)).getDisplayedChild());
	}

	@Test
	public void offlineFirstStartNeedsTheInternet() throws Exception {
		// Offline with nothing downloaded yet, the app only shows this message.
		goOffline();
		start();
		assertEquals("The application needs an internet connection for the initial run.", dialogMessage());
	}
}
