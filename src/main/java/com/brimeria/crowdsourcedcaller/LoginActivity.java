/*
 * The login button checks the connection and the two fields, then LoginTask posts them with the
 * push id on a background thread. Its onPostExecute stores id_user and user_type in the
 * preferences and a row in the local user table, then opens the dashboard. The register button
 * leaves for self registration instead.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs a volunteer in with mobile number and password, saves the user and opens the dashboard.
 */
public class LoginActivity extends Activity 
{
	private final String MyPREFERENCES = "AAPKACALL";
	/**
	 * Same database file that MainActivity opens, where it creates the user table this screen
	 * inserts into.
	 */
	private static final String SAMPLE_DB_NAME = "csc.sqlite";
	EditText username, password;
	Button loginButton, registerButton;
	ConnectionDetector cd;
	String regid;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		cd = new ConnectionDetector(this);
		getActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'> Login </font>"));
		// Empty when no push registration has been saved yet, and it is then sent as an empty
		// device_id.
		regid = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).getString("device_id", "");
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.loginButton);
		registerButton = (Button) findViewById(R.id.registerButton);

		loginButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Connectivity is checked before the fields, so an offline user with blank fields
				// sees the connection message.
				if (cd.isConnectingToInternet()) 
				{
					// Fields are trimmed, so a password of only spaces counts as blank. The same
					// trimmed values are what LoginTask sends.
					if (username.getText().toString().trim().length() > 0 && password.getText().toString().trim().length() > 0) 
					{
						new LoginTask().execute();
					}
					else 
					{
						showAlert("Please enter mobile number and password.");
					}
				}
				else 
				{
					showAlert("There is no Internet Connection.");
				}
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent();
				i.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(i);
				// Finishing takes the login screen off the back stack.
				finish();
			}
		});
	}

	public void showAlert(String msg) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Runs the request off the UI thread. The reply string, or null on any failure, decides what
	 * onPostExecute shows.
	 */
	class LoginTask extends AsyncTask<Void, Void, String> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// Stops a second tap from starting another request while this one runs; every outcome
			// in onPostExecute enables it again.
			loginButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			String responseBody = null;
			try 
			{
				JSONObject json = new JSONObject();
				json.put("phone_no", username.getText().toString().trim());
				json.put("password", password.getText().toString().trim());
				json.put("device_id", regid);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL + "crowdcaller/login");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				// The service takes one form field, logindata, whose value is the JSON text
				// holding phone_no, password and device_id.
				nameValuePairs.add(new BasicNameValuePair("logindata", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				responseBody = EntityUtils.toString(response.getEntity());
				// The client's session cookies are stored after each reply so later requests can
				// send them. This replaces any cookies saved before.
				new CommonUtils(LoginActivity.this).saveSharedPreferencesCookies(httpclient.getCookieStore().getCookies());
			} 
			catch (Exception e) 
			{
				// Any failure, network or JSON, leaves responseBody null, which onPostExecute
				// reports as a retry message.
				Log.v(CommonUtilities.TAG, "login failed " + e.toString());
			}
			return responseBody;
		}

		@Override
		protected void onPostExecute(String responseBody) 
		{
			super.onPostExecute(responseBody);
			loginButton.setEnabled(true);
			if (responseBody == null) 
			{
				showAlert("Please Try Again Later.");
				return;
			}
			// The service answers "0" for bad credentials; anything else is parsed as JSON.
			if (responseBody.trim().equals("0")) 
			{
				showAlert("Invalid Mobile Number or Password.");
				return;
			}
			try 
			{
				// Only the first entry of userdata is used. Ids arrive as strings, so
				// {"id_user":"5","user_type":"12"} gives the ints 5 and 12.
				JSONArray oa = new JSONObject(responseBody).getJSONArray("userdata");
				JSONObject user = oa.getJSONObject(0);
				int id_user = Integer.parseInt(user.getString("id_user"));
				int user_type = Integer.parseInt(user.getString("user_type"));
				// These preferences are what MainActivity checks on the next launch: a non-zero
				// id_user goes straight to the dashboard.
				SharedPreferences.Editor editor = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).edit();
				editor.putInt("id_user", id_user);
				editor.putInt("user_type", user_type);
				editor.commit();
				SQLiteDatabase sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, MODE_PRIVATE, null);
				// The id is bound as an argument rather than joined into the SQL text.
				sampleDB.execSQL("INSERT INTO user (id_user) VALUES (?)", new Object[] { id_user });
				sampleDB.close();
			} 
			catch (Exception e) 
			{
				// A reply that isn't the expected JSON, or a database error, shows the same
				// message as a failed request and stays on this screen.
				showAlert("Please Try Again Later.");
				return;
			}
			Intent i = new Intent();
			i.setClass(LoginActivity.this, InitialActivity.class);
			startActivity(i);
			// Finishing removes login from the back stack, so back from the dashboard doesn't
			// return here.
			finish();
		}
	}
}
