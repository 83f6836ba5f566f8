/*
 * Collects new-account details, fills the country spinner from the server, and sends the
 * registration in the background. bindViews starts CountriesTask right away; if the list cannot be
 * fetched, the user is sent back to LoginActivity. submitSignup checks that every field and a
 * country are set before SignupTask runs. A reply equal to AppConfig.createdStatus sets
 * signupSucceeded, and from then on closing any message dialog returns to the login screen. Any
 * other reply is parsed as JSON holding error messages.
 */
package com.dalrerix.cfbookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrerix.cfbookreader.c.AsyncResult;
import com.dalrerix.cfbookreader.c.CountryItem;
import com.dalrerix.cfbookreader.c.HttpRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupActivity extends Activity {

	public Spinner countrySpinner;
	private EditText usernameField;
	private EditText passwordField;
	private EditText emailField;
	private EditText workplaceField;
	private String username="";
	private String password="";
	private String email="";
	private String workplace="";
	/**
	 * Stays empty while the "Please Select" placeholder is chosen, which blocks submission.
	 */
	private String countryId="";
	private ProgressDialog progressDialog;
	/**
	 * Once true, pressing OK on any dialog from showMessage opens the login screen.
	 */
	private boolean signupSucceeded;
	private SignupTask signupTask;
	private CountriesTask countriesTask;

	private void openLogin(){		
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		finish();
	}

	private void showMessage(String title, String message){

		AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if(signupSucceeded){
					openLogin();
				}
			}
		});
		alert.setTitle(title);
		alert.setMessage(message);
		alert.show();

	}


	private void initOptions(){

	}

	/**
	 * The country fetch starts before the listeners are attached. The spinner stays empty until
	 * CountriesTask fills it.
	 */
	private void bindViews(){
		usernameField=(EditText) findViewById(R.id.etUsername);
		passwordField=(EditText) findViewById(R.id.etPassword);
		emailField=(EditText) findViewById(R.id.etEmail);
		workplaceField=(EditText) findViewById(R.id.etWorkplace);
		countrySpinner=(Spinner) findViewById(R.id.spCountry);
		countriesTask = new CountriesTask();
		countriesTask.execute(new String[] {});


		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Every item comes from CountriesTask, so each one is a CountryItem; position 0 is
				// the placeholder with an empty id.
				CountryItem item = (CountryItem)parent.getItemAtPosition(position);
				countryId= item.getId();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		findViewById(R.id.tvCreateAccount).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				try {
					submitSignup();
				} catch (Exception e) {
					showMessage("Error", e.getMessage());
					e.printStackTrace(); 
				}	
			}
		});

		findViewById(R.id.tvSignupClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openLogin();
			}
		});

		// Fires once after 500 ms and posts an empty runnable to the UI thread. It then cancels
		// its own timer, which ends the timer's thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {					
					}
				});
				timer.cancel();
			}
		}, 500);     
	}

	/**
	 * Creates a new task on every tap, since an AsyncTask can run only once.
	 */
	private void submitSignup(){
		Log.v("CFBookReader", " sendSignupRequest() called");
		signupTask = new SignupTask();

		username=usernameField.getText().toString();
		password=passwordField.getText().toString();
		email=emailField.getText().toString();
		workplace=workplaceField.getText().toString();

		Log.v("CFBookReader", " username:"+username.length()+" password:"+password.length());

		// All five values must be non-empty. The argument order here is the order register
		// receives them.
		if(username!=null && password!=null && email !=null && workplace !=null && countryId !=null && username.length()!=0 && password.length()!=0 && email.length()!=0 && countryId.length()!=0 && workplace.length()!=0){
			signupTask.execute(new String[] {username, password, email, workplace, countryId });
		}else{
			showMessage("Message", "All fields are required. Please fill them in.");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_layout);
		initOptions();
		bindViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the login screen and finishes this one.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			openLogin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The background step wraps either the reply or the exception in AsyncResult. onPostExecute
	 * then sorts the result into success, field errors or failure.
	 */
	private class SignupTask extends AsyncTask<String, Void, AsyncResult<Object>> {
		protected void onPostExecute(AsyncResult<Object> response) {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			Exception exp=null;
			if(response.getException()!=null){
				exp=response.getException();
			}else{
				Log.v("CFBookReader", " "+response.getValue());
				// Success is recognized only by an exact match with AppConfig.createdStatus.
				if(response.getValue().equals(AppConfig.createdStatus)){
					AlertDialog.Builder alert = new AlertDialog.Builder(SignupActivity.this);  
					alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							if(signupSucceeded){
								openLogin();
							}
						}
					});
					alert.setTitle("Success");

					alert.setMessage(Html.fromHtml("<p>You have been successfully signed up. You can log in now using your credentials.</p>"));
					AlertDialog myDialog =  alert.show();

					// Makes links inside the HTML message tappable.
					TextView messageText = (TextView) myDialog.findViewById(android.R.id.message);
					messageText.setMovementMethod(LinkMovementMethod.getInstance());
					// Set after the dialog is shown but before the user can press OK, so its
					// handler opens the login screen.
					signupSucceeded=true;
					return;

				}else{
					try {
						// Any other reply is parsed as a JSON object. A top-level error_message
						// and each username, email or password message under "user" opens its own
						// dialog, so several dialogs can stack.
						JSONObject jsnObject = new JSONObject(response.getValue().toString());
						if(jsnObject.has("error_message")){
							showMessage("Error", jsnObject.getString("error_message"));
						}

						if(jsnObject.has("user")){
							if(jsnObject.getJSONObject("user").has("username")){
								showMessage("Username Error", jsnObject.getJSONObject("user").getString("username"));
							}
							if(jsnObject.getJSONObject("user").has("email")){
								showMessage("Email Error", jsnObject.getJSONObject("user").getString("email"));
							}
							if(jsnObject.getJSONObject("user").has("password")){
								showMessage("Password Error", jsnObject.getJSONObject("user").getString("password"));
							}
						}
						// Returns here, so only the exception paths reach the stack trace print
						// below.
						return;
					} catch (Exception e) {
						exp=e;
						showMessage("Error", e.getMessage());	
					}										
				}
			}			
			// Reached only with a non-null exp. That is either a task exception, which gets no
			// dialog, or a parse error already shown above.
			exp.printStackTrace(); 			
		}

		protected AsyncResult<Object> doInBackground(String... params) {
			try {
				final HttpRequester httpRequester = new HttpRequester(getApplicationContext(), null);
				String result=httpRequester.register(params[0], params[1], params[2], params[3], params[4]);
				return new AsyncResult<Object>(result);
			} catch (Exception e) {
				return new AsyncResult<Object>(e);
			}			

		}    

		protected void onPreExecute() {
		}
	}


	private class CountriesTask extends AsyncTask<String, Void, AsyncResult<Object>> {
		protected void onPostExecute(AsyncResult<Object> response) {
			Exception exp=null;
			if(response.getException()!=null){
				exp=response.getException();
				exp.printStackTrace();
				// Without the list no country can be chosen, so the screen falls back to login.
				Toast toast = Toast.makeText(getApplicationContext(), "Can't connect to the server at the moment.", Toast.LENGTH_LONG);			
				toast.show();
				openLogin();
			}else{
				try {
					// Expects an "objects" array whose items carry "id" and "name" strings. A
					// missing key throws and is shown in an error dialog.
					JSONObject jsnObject = new JSONObject(response.getValue().toString());
					JSONArray countryArray = jsnObject.getJSONArray("objects");
					List<CountryItem> spinnerArray =  new ArrayList<CountryItem>();
					// The placeholder has an empty id, so choosing it fails the check in
					// submitSignup.
					spinnerArray.add(new CountryItem("", "Please Select"));

					if(countryArray!=null) {
						for(int i=0;i<countryArray.length();i++){
							String id=countryArray.getJSONObject(i).getString("id");
							String name=countryArray.getJSONObject(i).getString("name");
							spinnerArray.add(new CountryItem(id, name));
						}
					} 		

					// ArrayAdapter shows each CountryItem through its toString.
					ArrayAdapter<CountryItem> spinnerArrayAdapter = new ArrayAdapter<CountryItem>(SignupActivity.this.getApplicationContext(), 
							R.layout.spinner_item, spinnerArray);
					countrySpinner.setAdapter(spinnerArrayAdapter);			

				} catch (Exception e) {
					exp=e;
					showMessage("Error", e.getMessage());	
					exp.printStackTrace();
				}		
			}
		}

		protected AsyncResult<Object> doInBackground(String... params) {
			try {
				final HttpRequester httpRequester = new HttpRequester(getApplicationContext(), null);
				String countryResponse=httpRequester.requestData();		
				return new AsyncResult<Object>(countryResponse);
			} catch (Exception e) {
				return new AsyncResult<Object>(e);
			}			

		}    

		protected void onPreExecute() {
		}
	}
}
