/*
 * Decides at launch whether to log in automatically, open the main screen offline, or wait for the
 * user's credentials. Logins run on a background task. onCreate creates the storage folder and
 * then calls setupViews, which reads saved credentials from ReaderPrefs. A successful LoginTask
 * saves the credentials it used and passes the server's reply to MainActivity; a failure only
 * shows a dialog. The username and password fields carry the values from attemptLogin or
 * setupViews through to the task's completion handler.
 */
package com.dalrerix.cfbookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrerix.cfbookreader.c.AsyncResult;
import com.dalrerix.cfbookreader.c.HttpRequester;
import com.dalrerix.cfbookreader.c.ReaderPrefs;

import java.io.File;
import java.io.IOException;

public class LoginActivity extends Activity {
	/**
	 * Full-screen, non-cancelable dialog shown while a login runs and dismissed in
	 * LoginTask.onPostExecute.
	 */
	private Dialog progressDialog;
	private LoginTask loginTask;
	private boolean ready;
	/**
	 * Text of the last successful login reply.
	 */
	private String authResult="";
	private String username="";
	private String password="";
	private File appFolder;
	/**
	 * Read from ReaderPrefs only on the offline path, and required there before opening the main
	 * screen.
	 */
	private boolean hasSession=false;

	/**
	 * The reply reaches MainActivity under AppConfig.resultJsonKey, and the offline path passes an
	 * empty string. finish removes this screen, so Back from the main screen does not return here.
	 */
	private void openMainActivity(String resultJson){		
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra(AppConfig.resultJsonKey, resultJson);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
		finish();
	}

	private void showMessage(String title, String message){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if(ready){
				}
			}
		});
		alert.setTitle(title);
		alert.setMessage(message);
		alert.show();

	}

	/**
	 * Reuses an existing folder under the app's external files directory. If mkdirs fails it
	 * throws IOException, which onCreate shows in a dialog before continuing setup.
	 */
	private void createAppFolder() throws IOException {
		appFolder = new File(getExternalFilesDir(null), ".CFBookReader");

		if(appFolder.exists()){
			Log.v("CFBookReader", "LoginActivity-AppFolder-exist-"+appFolder.getAbsolutePath());
		}else{
			if(!appFolder.mkdirs()) {
				Log.v("CFBookReader", "LoginActivity-AppFolder-not created");
				throw new IOException("Can not create folder to store images ("+appFolder.getAbsolutePath());
			}else{
				Log.v("CFBookReader", "LoginActivity-AppFolder-created-"+appFolder.getAbsolutePath());
			}
		}
	}

	private void openSignup(){		
		Intent i = new Intent(this, SignupActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Called once from onCreate. It may start a login or leave this screen before wiring the
	 * buttons below.
	 */
	private void setupViews(){

		// Online: if saved credentials are non-empty, LoginTask starts at once. Otherwise nothing
		// happens until the user taps login.
		if (isInternetAvailable()) {

			username=ReaderPrefs.getInstance(getApplicationContext()).getUserid();
			password=ReaderPrefs.getInstance(getApplicationContext()).getPassword();				

			if(username.length()!=0 && password.length()!=0 && username!=null && password!=null){
				loginTask = new LoginTask();
				this.loginTask.execute(new String[] { username, password });
			}
		}else{
			// Offline: the main screen opens with an empty reply only if credentials are saved and
			// ReaderPrefs reports downloaded data. A first run without a connection gets an error
			// dialog.
			username=ReaderPrefs.getInstance(getApplicationContext()).getUserid();
			password=ReaderPrefs.getInstance(getApplicationContext()).getPassword();
			hasSession=ReaderPrefs.getInstance(getApplicationContext()).isDataDownloaded();
			if(username.length()!=0 && password.length()!=0 && username!=null && password!=null && hasSession){	
				openMainActivity("");				
			}else{
				showMessage("Error", "The application needs an internet connection for the initial run.");
			}

		}


		findViewById(R.id.tvLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Hides the keyboard before the login starts and the progress dialog appears.
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.etLoginPassword).getWindowToken(), 0);

				try {
					attemptLogin();
				} catch (Exception e) {
					e.printStackTrace();
					showMessage("Error", e.getMessage());
				}
			}
		});


		findViewById(R.id.tvSignup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openSignup();
			}
		});

		findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the server's password reset page in a browser, using AppConfig.host.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.host+"/password-reset/recover/"));
				startActivity(browserIntent);
			}
		});


		TextView header = (TextView) findViewById(R.id.tvSignupMsg);
		header.setTypeface(null, Typeface.ITALIC);

		// These locals shadow the username and password fields; they only set the italic style on
		// the inputs.
		EditText username = (EditText) findViewById(R.id.etLoginUsername);
		username.setTypeface(null, Typeface.ITALIC);

		EditText password = (EditText) findViewById(R.id.etLoginPassword);
		password.setTypeface(null, Typeface.ITALIC);

	}

	/**
	 * Stores the typed values in the fields that onPostExecute later saves to ReaderPrefs. Empty
	 * input shows a message and starts no task.
	 */
	private void attemptLogin() {	 

		username = ((EditText)findViewById(R.id.etLoginUsername)).getText().toString();
		password = ((EditText)findViewById(R.id.etLoginPassword)).getText().toString();

		if(username.length()!=0 && password.length()!=0 && username!=null && password!=null){

			loginTask = new LoginTask();
			this.loginTask.execute(new String[] { username, password });
		}else{
			showMessage("Error", "Please enter username/password");
		}

	}



	/**
	 * Runs the login off the UI thread and wraps either the reply or the thrown exception in
	 * AsyncResult. onPostExecute then handles both cases on the UI thread without a try block.
	 */
	private class LoginTask extends AsyncTask<String, Void, AsyncResult<Object>> {
		protected void onPostExecute(AsyncResult<Object> response) {

			if(response.getException()!=null){
				response.getException().printStackTrace();
				showMessage("Error", "Please enter valid username/password");
			}else{
				// Replaces the login form with the progress layout before MainActivity starts.
				setContentView(R.layout.process_dialog) ;	
				// The reply's toString becomes the text passed to MainActivity. Credentials are
				// saved only after a successful login.
				authResult=response.getValue().toString();
				ReaderPrefs.getInstance(getApplicationContext()).setUserid(username);
				ReaderPrefs.getInstance(getApplicationContext()).setPassword(password);
				openMainActivity(authResult);
			}
			// Runs on both outcomes, so the dialog is gone once the task ends.
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		protected AsyncResult<Object> doInBackground(String... params) {
			try {
				final HttpRequester httpRequester = new HttpRequester(getApplicationContext(), null);				
				return new AsyncResult<Object>(httpRequester.login(params[0], params[1]));
			} catch (Exception e) {
				return new AsyncResult<Object>(e);
			}			
		}    

		protected void onPreExecute() {
			showProgressDialog();		
		}
	}

	/**
	 * Returns false when there is no active network. Returns true only when the network is both
	 * available and connected.
	 */
	public boolean isInternetAvailable() {
		Log.v("CFBookReader", "isInternetAvailable() called");
		ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(mgr.getActiveNetworkInfo()==null) return false;

		if (mgr != null) {
			if (mgr.getActiveNetworkInfo().isAvailable() && mgr.getActiveNetworkInfo().isConnected()) {
				return true;
			} 
		} 
		Log.v("CFBookReader", "Internet connection not present");
		return false; 
	}

	/**
	 * Returns early if a dialog is already showing, so a second login does not stack another one.
	 */
	public void showProgressDialog() {
		if ((this.progressDialog != null) && this.progressDialog.isShowing()) {
			return;
		}
		this.progressDialog = new Dialog(this, android.R.style.Theme);
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setContentView(R.layout.process_dialog);
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because window features cannot be requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_page);

		try {
			createAppFolder();
		} catch (Exception e) {
			showMessage("Error", e.getMessage());
			e.printStackTrace();
		}

		setupViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly.
		if(keyCode == KeyEvent.KEYCODE_BACK) {			
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
