/*
 * Lets the user whose id is stored under id_user change their password. The button handler checks
 * connectivity and the three fields, then starts the resetPwd task, which posts the id and
 * passwords as one JSON form field to the changePassword endpoint with any saved cookies attached.
 * The task passes its outcome to the UI thread through the resmsg and successFlag fields, which
 * doInBackground writes and onPostExecute reads. A response body of exactly "1" counts as success;
 * any other body is shown as the error text. Up, Back and the success dialog each open
 * InitialActivity and finish this screen.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity 
{
	/**
	 * Name of the private preferences file that supplies id_user.
	 */
	private final String MyPREFERENCES = "AAPKACALL";
	ConnectionDetector cd;
	Button chngpwdButton;
	EditText oldpwd,newpwd,retypenewpwd;
	int id_user;
	/**
	 * Set by doInBackground and read by onPostExecute; AsyncTask runs the latter after the former
	 * returns, so the values are complete when read.
	 */
	String resmsg = "";
	Boolean successFlag = false;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pwd_layout);
		cd = new ConnectionDetector(this);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(Html.fromHtml("<font color='#FFFFFF'> Reset Password </font>"));
		SharedPreferences prfs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		// The default passed is the field's current value, which is still 0 here, so a missing key
		// leaves id_user at 0.
		this.id_user = prfs.getInt("id_user",this.id_user);
		oldpwd =(EditText)findViewById(R.id.oldpwd);
		newpwd =(EditText)findViewById(R.id.newpwd);
		retypenewpwd =(EditText)findViewById(R.id.retypenewpwd);

		chngpwdButton =(Button)findViewById(R.id.chngpwdButton);
		chngpwdButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(cd.isConnectingToInternet()) 
				{
					// Checks run in order: connectivity, then non-empty trimmed old and new
					// passwords, then a match with the confirmation; only the first failing check
					// shows an alert.
					if(!newpwd.getText().toString().trim().equals("") && !oldpwd.getText().toString().trim().equals("")) 
					{
						// The confirmation has no separate emptiness check, because it must equal
						// the new password, which is already known to be non-empty.
						if(newpwd.getText().toString().trim().equals(retypenewpwd.getText().toString().trim())) 
						{
							new resetPwd().execute();
						}
						else
						{
							// Only the confirmation is cleared, so the user keeps the old and new
							// passwords and retypes just the mismatched field.
							retypenewpwd.setText("");
							showAlert("Please enter confirm password same as password." );
						}
					}
					else 
					{
						showAlert("Please provide old and new password.");
					}
				}
				else
				{
						showAlert("There is no Internet Connection." );
				}

			}
		});
	}
	public void showAlert(String msg) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ChangePwdActivity.this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.change_pwd, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home : 
		{
			Intent i = new Intent();	
			i.setClass(ChangePwdActivity.this, InitialActivity.class);
			startActivity(i);
			finish();
			break;
		}
		}
		return true;
	}
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		Intent i = new Intent();	
		i.setClass(ChangePwdActivity.this, InitialActivity.class);
		startActivity(i);
		finish();		
	}
	/**
	 * Disables the button for the length of the request so that repeated taps cannot start
	 * overlapping password changes; onPostExecute enables it again.
	 */
	class resetPwd extends AsyncTask <Void, Void, Void>
	{    
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			chngpwdButton.setEnabled(false);
		}
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			String responseBody ="";
			// All three password fields are sent trimmed, matching the trimmed values the click
			// handler compared.
			JSONObject json = new JSONObject();
			try 
			{
				json.put("id_user",id_user);
				json.put("old_pwd",oldpwd.getText().toString().trim());
				json.put("new_pwd",newpwd.getText().toString().trim());
				json.put("retype_new_pwd",retypenewpwd.getText().toString().trim());
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/changePassword");
			Log.v(CommonUtilities.TAG,CommonUtilities.BASE_URL+"crowdcaller/changePassword");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

			try
			{
				// The whole JSON object travels as the value of a single url-encoded form
				// parameter named changepwd.
				nameValuePairs.add(new BasicNameValuePair("changepwd", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Log.v(CommonUtilities.TAG, "Request for reset password");
				try 
				{   
					CommonUtils utl = new CommonUtils(ChangePwdActivity.this);
					// When cookies are stored, they are copied into a new store on this client so
					// the request carries them; with none, the client starts with its own empty
					// store.
					List<Cookie> cookies = utl.loadSharedPreferencesCookie();
					if (cookies != null) 
					{
						CookieStore cookieStore = new BasicCookieStore();
						for (int i = 0; i < cookies.size(); i++) 
						{
							cookieStore.addCookie(cookies.get(i));
						}
						httpclient.setCookieStore(cookieStore);
					}
					HttpResponse response = httpclient.execute(httppost);
					responseBody = EntityUtils.toString(response.getEntity());
					Log.v(CommonUtilities.TAG, "Response after reset password : "+responseBody);
				}
				catch (ClientProtocolException e) 
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
					// On an IOException the body becomes a retry message, and onPostExecute later
					// shows it in the failure alert.
					responseBody = "Please Try Again Later.";
				}
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			catch(Exception ec)
			{
				Log.v(CommonUtilities.TAG, "exception is "+ec.toString());
			}

			resmsg= responseBody;
			// Success needs the trimmed body to be exactly "1"; for example " 1\n" succeeds, while
			// "true" or "10" fails and is shown verbatim.
			if(responseBody.trim().equals("1"))
			{
				successFlag =true;
			}
			else
			{
				successFlag=false;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			chngpwdButton.setEnabled(true);
			if(successFlag)
			{
				// The success dialog waits for OK before leaving, so the confirmation is seen
				// before navigation to InitialActivity.
				AlertDialog.Builder builder = new AlertDialog.Builder(ChangePwdActivity.this);
				builder.setMessage("Your password changed succesfully.");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						Intent i = new Intent();	
						i.setClass(ChangePwdActivity.this, InitialActivity.class);
						startActivity(i);
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				showAlert(resmsg);
			}
		}
	}          

}
