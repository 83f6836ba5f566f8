/*
 * Drives the log-in, forgot-password and sign-up screens end to end through AppDriver's helpers
 * against the book server. Each test checks which activity next() gives, which dialog or toast
 * appears, and what ReaderPrefs has saved. Users created here get System.nanoTime() appended to
 * their names, so names never clash across tests that share the running server. Checks that depend
 * on a server answer are polled with waitUntil. Checks the app makes before any request are
 * asserted at once.
 */
package com.dalrerix.cfbookreader;

import static com.dalrerix.cfbookreader.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.dalrerix.cfbookreader.c.HttpRequester;
import com.dalrerix.cfbookreader.c.ReaderPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, forgot password and sign up, against the book server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from AppDriver's state rather than relying
		// on the order of other tests.
		AppDriver.setUp();
	}

	@Test
	public void logInSavesTheCredentialsAndOpensTheBook() throws Exception {
		// The log-in below succeeds with the password secret, so the user that signUp() returns
		// must have been registered with that password.
		String user = signUp();
		Activity login = start();
		type(login, R.id.etLoginUsername, user);
		type(login, R.id.etLoginPassword, "secret");
		click(login, R.id.tvLogin);
		// next() gives the activity started by the last action; a successful log-in must lead to
		// MainActivity.
		Activity main = next();
		assertTrue(main instanceof MainActivity);
		// The book JSON reaches MainActivity as an intent extra under AppConfig.resultJsonKey; the
		// check looks for Getting Started as a quoted JSON string inside it.
		assertTrue(main.getIntent().getStringExtra(AppConfig.resultJsonKey).contains("\"Getting Started\""));
		assertEquals(user, ReaderPrefs.getInstance(main).getUserid());
		assertEquals("secret", ReaderPrefs.getInstance(main).getPassword());
		// The Book Updated dialog appears some time after MainActivity starts, so it is polled for
		// rather than asserted at once.
		waitUntil(() -> "Book Updated".equals(dialogTitle()));
	}

	@Test
	public void logInRefusesAnEmptyFieldAndAWrongPassword() throws Exception {
		Activity login = start();
		type(login, R.id.etLoginUsername, signUp());
		// The password is still empty here, so the app refuses before sending anything, which is
		// why the message is asserted without waiting.
		click(login, R.id.tvLogin);
		assertEquals("Please enter username/password", dialogMessage());
		type(login, R.id.etLoginPassword, "wrong");
		click(login, R.id.tvLogin);
		// A wrong password is only refused after the server answers 401, so this message has to be
		// waited for.
		waitUntil(() -> "Please enter valid username/password".equals(dialogMessage()));
		// A failed log-in saves nothing, and ReaderPrefs then gives an empty string, not null.
		assertEquals("", ReaderPrefs.getInstance(login).getUserid());
	}

	@Test
	public void forgotPasswordOpensTheRecoveryPage() throws Exception {
		Activity login = start();
		click(login, R.id.tvForgotPassword);
		// The recovery page opens as an ACTION_VIEW intent rather than as an app screen, so it is
		// read from Robolectric's record of started activities instead of through next().
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(AppConfig.host + "/password-reset/recover/", intent.getDataString());
	}

	private SignupActivity openSignup() throws Exception {
		click(start(), R.id.tvSignup);
		SignupActivity signup = (SignupActivity) next();
		// The country list arrives from the server after the screen opens; until the spinner has
		// an adapter, submit could not select a country.
		waitUntil(() -> signup.countrySpinner.getAdapter() != null);
		return signup;
	}

	private void submit(SignupActivity signup, String user, String email) {
		type(signup, R.id.etUsername, user);
		type(signup, R.id.etPassword, "secret");
		type(signup, R.id.etEmail, email);
		type(signup, R.id.etWorkplace, "Lab");
		// Position 0 holds the Please Select prompt, so 4 is a real country; the test below shows
		// it is Côte d'Ivoire.
		signup.countrySpinner.setSelection(4);
		// Lets the selection take effect before the click reads the form.
		idle();
		click(signup, R.id.tvCreateAccount);
	}

	@Test
	public void signUpCreatesAUserWhoCanLogIn() throws Exception {
		SignupActivity signup = openSignup();
		Spinner countries = signup.countrySpinner;
		assertEquals("Please Select", countries.getAdapter().getItem(0).toString());
		// An accented name in the list shows the country names were decoded as UTF-8.
		assertEquals("Côte d'Ivoire", countries.getAdapter().getItem(4).toString());
		String user = "new" + System.nanoTime();
		submit(signup, user, user + "@example.org");
		waitUntil(() -> "Success".equals(dialogTitle()));
		// Only pressing the neutral button of the Success dialog moves on to LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(next() instanceof LoginActivity);
		assertTrue(logIn(user) != null);
	}

	@Test
	public void oneRequesterReadsTheCountriesAsUtf8ThenSignsUp() {
		HttpRequester requester = new HttpRequester(context(), null);
		// The same requester that read the countries then registers a user, so a read followed by
		// a post on one instance is covered. The country is sent as the bare id string 3.
		assertTrue(requester.requestData().contains("\"Côte d'Ivoire\""));
		String user = "one" + System.nanoTime();
		assertEquals(AppConfig.createdStatus, requester.register(user, "secret", user + "@example.org", "Lab", "3"));
	}

	@Test
	public void signUpShowsTheServersFieldErrors() throws Exception {
		String taken = signUp();
		SignupActivity signup = openSignup();
		// A taken name with a valid email makes the server answer 400 with only a username error.
		submit(signup, taken, "ok@example.org");
		waitUntil(() -> "Username Error".equals(dialogTitle()));
		// A fresh name with a malformed email gives only the email error.
		submit(signup, "free" + System.nanoTime(), "not-an-email");
		waitUntil(() -> "Email Error".equals(dialogTitle()));
		// With one field empty the app refuses locally, with its own message, and the result is
		// asserted without waiting.
		type(signup, R.id.etWorkplace, "");
		click(signup, R.id.tvCreateAccount);
		assertEquals("All fields are required. Please fill them in.", dialogMessage());
	}

	@Test
	public void closeAndBackReturnToLogIn() throws Exception {
		click(openSignup(), R.id.tvSignupClose);
		assertTrue(next() instanceof LoginActivity);
		// The back key is delivered straight to onKeyDown with a null event, and the activity must
		// still return to log-in.
		openSignup().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(next() instanceof LoginActivity);
	}

	@Test
	public void signUpWithTheServerDownReturnsToLogIn() throws Exception {
		// With the server down the countries cannot load. next() first gives SignupActivity, then
		// the LoginActivity it falls back to, along with a toast.
		stopServer();
		click(start(), R.id.tvSignup);
		next();
		assertTrue(next() instanceof LoginActivity);
		assertEquals("Can't connect to the server at the moment.", ShadowToast.getTextOfLatestToast());
	}
}
