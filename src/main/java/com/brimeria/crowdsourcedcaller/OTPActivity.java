/*
 * Checks a one-time password typed by the user against the server. The button first requires a
 * network connection and a non-blank entry, then runs OTPVerification. That task disables the
 * button and posts the OTP together with the stored device_id as JSON inside a form field to the
 * verifyUser endpoint. The reply decides what happens next: a body containing "@@@" opens
 * AddUserActivity with the text after the first marker, "2" asks for a valid OTP, and anything
 * else asks the user to try later. Up and Back return to MainActivity.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends Activity {
	EditText otpnumber;
	Button otpButton;
	private final String MyPREFERENCES = "AAPKACALL";
	/**
	 * Read once in onCreate from the preferences key device_id. It is an empty string if nothing
	 * was stored, and it is sent as is alongside the OTP.
	 */
	String regid;
	GoogleCloudMessaging gcm;
	/**
	 * Written on the worker thread and read inside the Runnable posted to the UI thread, so the
	 * value is shared through this field.
	 */
	String message = "";
	ConnectionDetector cd;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otp_layout);
		cd = new ConnectionDetector(this);
		SharedPreferences mainAuthPrefs = getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		regid = mainAuthPrefs.getString("device_id", "");
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(Html
				.fromHtml("<font color='#FFFFFF'> OTP Verification </font>"));
		otpnumber = (EditText) findViewById(R.id.otpnumber);
		otpButton = (Button) findViewById(R.id.otpButton);
		otpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (cd.isConnectingToInternet()) {
					// Because of trim, an entry of only spaces counts as blank, and the trimmed
					// value is also what gets sent.
					if (otpnumber.getText().toString().trim().length() > 0) {
						new OTPVerification().execute();
					} else {
						showAlert("You can not leave OTP field Blank.");
					}
				} else {
					showAlert("There is no Internet Connection.");
				}
			}
		});
	}

	/**
	 * Opens a dialog whose only button, OK, just dismisses it. It must be called on the UI thread,
	 * which is why the background task posts its calls through runOnUiThread.
	 */
	public void showAlert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ot, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent();
			i.setClass(this, MainActivity.class);
			startActivity(i);
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent i = new Intent();
		i.setClass(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	class OTPVerification extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While the request is in flight the button is disabled, so a second tap cannot start
			// a parallel verification. onPostExecute restores the label and the enabled state.
			otpButton.setText("Verifying ....");
			otpButton.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			JSONObject json = null;
			try {
				// The payload looks like {"otp":"1234","device_id":"..."} and is sent as the value
				// of a single form field named verifydata.
				json = new JSONObject();
				json.put("otp", otpnumber.getText().toString().trim());
				json.put("device_id", regid);
			} catch (JSONException e) {
				Log.v("CrowdSourcedCaller", "Error creating json object "
						+ e.toString());
			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL
					+ "crowdcaller/verifyUser");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("verifydata", json
					.toString()));
			try {
				// UrlEncodedFormEntity URL-encodes the pair, so the request body is verifydata=
				// followed by the encoded JSON text.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// The request carries the OTP, so its contents are not logged
				Log.v("CrowdSourcedCaller", " OTP verification request sent");
				try {
					HttpResponse response = httpclient.execute(httppost);
					String responseBody = EntityUtils.toString(response
							.getEntity());
					Log.v("CrowdSourcedCaller",
							"Response after OTP verification : " + responseBody);
					// Example: the reply "ok@@@Welcome@@@x" contains the marker, so it takes this
					// branch, and arr[1] is "Welcome", the text between the first and second
					// markers.
					if (responseBody.trim().contains("@@@")) {
						// A limit of -1 keeps trailing empty strings. A reply such as "ok@@@"
						// therefore still splits into two parts, with arr[1] equal to "", instead
						// of a one-element array.
						String[] arr = responseBody.split("@@@", -1);
						message = arr[1];
						// Views may only be touched on the main thread, so each outcome is posted
						// there. Calling finish() removes the OTP screen once AddUserActivity has
						// started.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(OTPActivity.this,
										"OTP Verification is successful.",
										Toast.LENGTH_SHORT).show();
								Intent i = new Intent();
								i.setClass(OTPActivity.this,
										AddUserActivity.class);
								i.putExtra("otpmessage", message);
								startActivity(i);
								finish();
							}
						});
					} else if (responseBody.trim().equals("2")) {
						Log.v("CrowdSourcedCaller", "result is 2");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAlert("Please Enter a Valid OTP Number.");
							}
						});

					} else {
						Log.v("CrowdSourcedCaller", "result is in else case");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showAlert("Please Try Again Later.");
							}
						});
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// A network failure is told as a failed verification.
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showAlert("Please Try Again Later.");
						}
					});
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ec) {
				Log.v("CrowdSourcedCaller", "exception is " + ec.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			otpButton.setText("OTP VERIFICATION");
			otpButton.setEnabled(true);
		}
	}
}
