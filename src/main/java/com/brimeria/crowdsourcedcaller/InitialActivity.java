/*
 * Shows the user dashboard after login. onCreate reads the stored user id, user type and device id
 * from shared preferences and uses permission bits in the user type to decide which buttons to
 * show. If a connection is present, it starts getUserStatus in the background to fill the call
 * statistics panel. The initiate button runs getNewUser, which fetches a random citizen and hands
 * its details to DialActivity. Each navigation, including logout, finishes this activity; logout
 * also clears the preferences and the local user table first.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.service.MarketService;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are shared between onCreate, the menu handlers and the two AsyncTasks:
 * doInBackground writes them on a worker thread and onPostExecute reads them on the UI thread.
 */
@SuppressLint("NewApi")
public class InitialActivity extends Activity {
	
	Button createCallerButton,initiateButton,userListButton,notificationButton;
	/**
	 * Preference file that holds id_user, user_type and device_id; onCreate reads it and logout
	 * wipes it.
	 */
	private final String MyPREFERENCES = "AAPKACALL";
	/**
	 * Result flags: getNewUser sets hasUser and getUserStatus sets userstatus in doInBackground,
	 * and each is read back in the matching onPostExecute.
	 */
	Boolean hasUser = false,userstatus = false;
	/**
	 * id_user comes from preferences and is sent with every request and navigation; id_citizen is
	 * filled by getNewUser; user_type is a bit set tested against CommonUtilities flags.
	 */
	int id_user,id_citizen,user_type;
	ConnectionDetector cd;
	/**
	 * name, address and phone_no hold the last citizen parsed by getNewUser; resStatus keeps the
	 * raw status body when it has no "userstatus" text.
	 */
	String regid,resStatus = null,name,address,phone_no;
	/**
	 * Local SQLite file whose user table is read by checkUser and emptied on logout.
	 */
	private static final String SAMPLE_DB_NAME = "csc.sqlite";
	private SQLiteDatabase sampleDB;
	
	LinearLayout userstatistic;
	TextView connected_call_yet_txt,connected_call_yesterday_txt,connected_call_today_txt,
				missed_call_yet_txt,missed_call_yesterday_txt,missed_call_today_txt;
	
	/**
	 * Counters parsed by getUserStatus; they stay 0 until a response parses.
	 */
	int connected_call_yet = 0,connected_call_yesterday = 0,connected_call_today = 0,missed_call_yet = 0,
			missed_call_yesterday = 0,missed_call_today = 0;
	
	/**
	 * Stays null if the package lookup fails, so About would then show "null".
	 */
	String appversion = null;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_layout);
		MarketService ms = new MarketService(this);
		// Starts the library's store version check, using the device's default locale.
		ms.locale(Locale.getDefault().toString()).force(true).level(0).checkVersion();
		cd = new ConnectionDetector(this);
		ActionBar bar = getActionBar();
		bar.setTitle(Html.fromHtml("<font color='#FFFFFF'> User Dashboard </font>"));
		SharedPreferences prfs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		// The fallback is the field's own value, which is 0 on a fresh activity, so a missing key
		// gives id 0.
		id_user = (prfs.getInt("id_user", id_user));
		user_type = (prfs.getInt("user_type", user_type));
		regid = (prfs.getString("device_id",""));
		Log.v("CrowdSourcedCaller","InitialActivity id user : "+id_user+", user type : "+user_type);
		
		try {
			appversion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e3) {
			e3.printStackTrace();
		}
		
		userstatistic = (LinearLayout)findViewById(R.id.userstatistic);
		
		notificationButton = (Button) findViewById(R.id.notificationButton);
		initiateButton = (Button) findViewById(R.id.initiateButton);
		createCallerButton = (Button) findViewById(R.id.createCallerButton);
		userListButton = (Button) findViewById(R.id.userListButton);
		
		connected_call_yet_txt = (TextView)findViewById(R.id.connected_call_yet_txt);
		connected_call_yesterday_txt = (TextView)findViewById(R.id.connected_call_yesterday_txt);
		connected_call_today_txt = (TextView)findViewById(R.id.connected_call_today_txt);
		
		missed_call_yet_txt = (TextView)findViewById(R.id.missed_call_yet_txt);
		missed_call_yesterday_txt = (TextView)findViewById(R.id.missed_call_yesterday_txt);
		missed_call_today_txt = (TextView)findViewById(R.id.missed_call_today_txt);
		
		// Each flag is shown only when all of its bits are set in user_type, so a user type with
		// both flags set shows all three optional buttons.
		if((user_type & CommonUtilities.CANDIAL) == CommonUtilities.CANDIAL){
			initiateButton.setVisibility(View.VISIBLE);
		}
		if((user_type & CommonUtilities.USERCREATE) == CommonUtilities.USERCREATE){
			createCallerButton.setVisibility(View.VISIBLE);
			userListButton.setVisibility(View.VISIBLE);
		}
		
		// The panel starts hidden, and only a parsed status response reveals it; when offline it
		// stays hidden.
		userstatistic.setVisibility(View.GONE);
		
		// Check if Internet present
		if (cd.isConnectingToInternet()) {
			// Internet Connection is present
			new getUserStatus().execute();
		}else{
			// No status task runs on this path, so the statistics panel is never filled.
			showAlert("There is no Internet Connectivity. Please connect to internet first");
		}
		
		notificationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each navigation finishes this activity, so the dashboard is not left on the back
				// stack.
				Intent i = new Intent();
        		i.setClass(InitialActivity.this, NotificationListActivity.class);
        		startActivity(i);
        		finish();
			}
		});
		
		initiateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check if Internet present
				if (cd.isConnectingToInternet()) {
					// Internet Connection is present
					new getNewUser().execute();
				}else{
					// Connectivity is checked on every tap; offline, no task starts and the button
					// stays enabled.
					showAlert("There is no Internet Connection.");
				}
				
			}
		});
		
		createCallerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent();
        		i.setClass(InitialActivity.this, RegisterActivity.class);
        		// The target screen receives the logged-in user id as an int extra.
        		i.putExtra("id_user", id_user);
        		startActivity(i);
        		finish();
				
			}
		});
		
		userListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent();
        		i.setClass(InitialActivity.this, UserListActivity.class);
        		i.putExtra("id_user", id_user);
        		startActivity(i);
        		finish();
				
			}
		});
		
	}
	
	/**
	 * Opens the local database, walks every row of the user table and keeps the first column of
	 * the last row, returning true when that value is nonzero. An empty table, or a last row
	 * holding 0, gives false.
	 */
	public boolean checkUser(){
		Log.v("CrowdSourcedCaller","Checking user ...");
		boolean returnstatus = false;
		int return_value = 0;
		// The database is opened per call and closed after the cursor, before returning.
		sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, MODE_PRIVATE, null);
		Cursor cc = sampleDB.rawQuery("SELECT * FROM user", null);
		
		if(cc != null  )  
          {  
                if (cc.moveToFirst()) {
                	do {
                		return_value = cc.getInt(0);
                	}while (cc.moveToNext());
                }
                cc.close();
          }
		sampleDB.close();
		Log.v("CrowdSourcedCaller","return_value : "+return_value);
		if(return_value != 0){
			returnstatus = true;
		}
		return returnstatus;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.initial, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_about:
				// appversion is filled once in onCreate from the package info.
				showAlert("You are using application version "+appversion);
				return true;
			case R.id.action_chgpwd:
				Intent i = new Intent();
        		i.setClass(InitialActivity.this, ChangePwdActivity.class);
        		i.putExtra("id_user", id_user);
        		startActivity(i);
        		finish();
				return true;
			case R.id.action_help:
				Intent ih = new Intent();
        		ih.setClass(InitialActivity.this, HelpActivity.class);
        		startActivity(ih);
        		finish();
				return true;
			case R.id.action_logout:
				SharedPreferences settings = getApplicationContext().getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
				// commit writes synchronously, so the preferences are already empty when
				// LoginActivity starts.
				settings.edit().clear().commit();
				Log.v("CrowdSourcedCaller","clear SharedPreferences");
				SharedPreferences prfs = getApplicationContext().getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
				// After the clear, each key is missing and the current field value is returned as
				// the default. id_user and user_type therefore keep their in-memory values, while
				// regid becomes "".
				id_user = (prfs.getInt("id_user", id_user));
				user_type = (prfs.getInt("user_type", user_type));
				regid = (prfs.getString("device_id",""));
				sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, MODE_PRIVATE, null);
				// Removes every stored user row, so the checkUser call that follows logs a return
				// value of 0.
				String query = "DELETE FROM user";
		    	sampleDB.execSQL(query);
				sampleDB.close();
				Log.v("CrowdSourcedCaller","delete table");
				checkUser();
				Intent in = new Intent();
        		in.setClass(InitialActivity.this, LoginActivity.class);
        		startActivity(in);
        		finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * One-button dialog used for the offline messages, the About text and the empty citizen
	 * result.
	 */
	public void showAlert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();   
		}
		});
		builder.show();
	}
	
	@Override
	public void onBackPressed() {
	      // Asks before closing; "No" has a null listener, so that button only dismisses the
	      // dialog.
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setMessage("Do you want to close the Application ?");
	      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	            InitialActivity.this.finish();
	         }
	      });
	      builder.setNegativeButton("No", null);
	      AlertDialog alert = builder.create();
	      alert.show();
    }
	
	/**
	 * Fetches a random citizen for id_user, parses it into the activity fields and, on success,
	 * opens DialActivity. The initiate button is disabled before the request so repeated taps
	 * cannot start a second task.
	 */
	class getNewUser extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Getting the dialog
        	initiateButton.setEnabled(false);
        	// Indeterminate progress dialog; both branches of onPostExecute dismiss it.
        	pd = ProgressDialog.show(InitialActivity.this, "", "Getting detail of calling number ...", true);
        }
 		
		@Override
		protected Void doInBackground(Void... params) {
			HttpResponse response = null;
			String responseBody = null;
			DefaultHttpClient httpclient = new DefaultHttpClient(); 
 			Log.v("CrowdSourcedCaller",CommonUtilities.BASE_URL+"crowdcaller/getRandomUser/id_user/"+id_user);
	        // The user id is appended as a path segment; the POST carries no body.
	        HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/getRandomUser/id_user/"+id_user);
	        try {
 				// Any failure of the request leaves response null, which ends in hasUser false and
 				// the "No Citizen Found" alert.
 				response = httpclient.execute(httppost);
 			} catch (Exception e) {
 			}
 			
	        try {
	        	// No response when the request failed
	        	if (response != null) {
	        		responseBody = EntityUtils.toString(response.getEntity());
	        	}
			} catch (ParseException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        
			Log.v("CrowdSourcedCaller","User Response : "+responseBody);
			
			// A trimmed body of "0" means no citizen. Otherwise the body is expected to be an
			// object with a "userdata" array of citizen objects.
			if(responseBody != null && !responseBody.trim().equals("0"))  {
				try
				{
					JSONObject object = new JSONObject(responseBody);
					JSONArray oa = object.getJSONArray("userdata");
						// Each entry overwrites the same fields, so with several entries only the
						// last is passed on.
						for(int i = 0; i < oa.length(); i++)
						{
							JSONObject finalres = oa.getJSONObject(i);
							// id_citizen arrives as a string. A non-numeric value throws, is
							// caught below and logged, and no citizen is shown.
							id_citizen = Integer.parseInt(finalres.getString("id_citizen"));
							name = finalres.getString("name");
							phone_no = finalres.getString("phone_no");
							address = finalres.getString("address");
							
							Log.v("CrowdSourcedCaller","User data 1  : "+id_citizen+","+name+","+phone_no+","+address+", "+id_user);
						 }
						// Reached only after every entry parses; any JSON or number error goes to
						// the catch instead.
						hasUser = true;
				} catch (Exception e) {
					Log.v("CrowdSourcedCaller","Exception : "+e.toString());
					hasUser = false;
			    }
			}else {
				hasUser = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(hasUser) {
				Log.v("CrowdSourcedCaller"," InitialActivity User data 2 : "+id_citizen+","+name+","+phone_no+","+address+", "+id_user);
				if ((pd != null) && pd.isShowing()) {
					pd.dismiss();
				}
				// The citizen fields travel as extras together with id_user, and finish removes
				// the dashboard.
				Intent i = new Intent();
        		i.setClass(InitialActivity.this, DialActivity.class);
        		i.putExtra("id_user", id_user);
        		i.putExtra("id_citizen", id_citizen);
        		i.putExtra("name", name);
        		i.putExtra("phone_no", phone_no);
        		i.putExtra("address", address);
        		startActivity(i);
        		finish();
			} else {
				// The disabled button is restored only on this path. The success path finishes the
				// activity instead.
				if ((pd != null) && pd.isShowing()) {
					pd.dismiss();
				}
				initiateButton.setEnabled(true);
				showAlert("No Citizen Found.");
			}
		}
	}
	
	/**
	 * Fetches the call counters for id_user without a progress dialog and shows the statistics
	 * panel only when the response parses.
	 */
	class getUserStatus extends AsyncTask<Void, Void, Void> {
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 		
		@Override
		protected Void doInBackground(Void... params) {
			HttpResponse response = null;
			String resBody = null;
			DefaultHttpClient httpclient = new DefaultHttpClient(); 
 			Log.v("CrowdSourcedCaller","URL :"+CommonUtilities.BASE_URL+"crowdcaller/callerStatus/id_user/"+id_user);
	        // Same URL pattern as getNewUser, with the user id as the last path segment.
	        HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/callerStatus/id_user/"+id_user);
	        try {
 				response = httpclient.execute(httppost);
 			} catch (Exception e) {
 			}
 			
	        try {
	        	// No response when the request failed
	        	if (response != null) {
	        		resBody = EntityUtils.toString(response.getEntity());
	        	}
			} catch (ParseException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	        
			Log.v("CrowdSourcedCaller","User status Response : "+resBody);
			
			// Parsing is tried only when the body contains the text "userstatus"; for example, a
			// body of "0" or a failed request goes straight to the hidden panel.
			if(resBody != null && resBody.trim().contains("userstatus"))  {
				try
				{
					JSONObject object = new JSONObject(resBody);
					JSONArray oa = object.getJSONArray("userstatus");
						for(int i = 0; i < oa.length(); i++)
						{
							JSONObject finalres = oa.getJSONObject(i);
							// The counters arrive as strings. The last array entry wins, and a bad
							// value or a missing array leaves the panel hidden.
							connected_call_yet = Integer.parseInt(finalres.getString("connected_call_yet"));
							connected_call_yesterday = Integer.parseInt(finalres.getString("connected_call_yesterday"));
							connected_call_today = Integer.parseInt(finalres.getString("connected_call_today"));
							missed_call_yet = Integer.parseInt(finalres.getString("missed_call_yet"));
							missed_call_yesterday = Integer.parseInt(finalres.getString("missed_call_yesterday"));
							missed_call_today = Integer.parseInt(finalres.getString("missed_call_today"));
							
							Log.v("CrowdSourcedCaller","User status data : "
									+connected_call_yet + "," 
									+connected_call_yesterday + ","
									+connected_call_today + ","
									+missed_call_yet + "," 
									+missed_call_yesterday + ", "
									+missed_call_today);
						 }
						// Set only after every entry parses, so a partial failure still hides the
						// panel even though some counters may already have changed.
						userstatus = true;
				} catch (Exception e) {
					Log.v("CrowdSourcedCaller","Exception : "+e.toString());
					userstatus = false;
			    }
			}else {
				userstatus = false;
				resStatus = resBody;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(userstatus) {
				userstatistic.setVisibility(View.VISIBLE);
				
				Log.v("CrowdSourcedCaller","User status data : "
						+connected_call_yet + "," 
						+connected_call_yesterday + ","
						+connected_call_today + ","
						+missed_call_yet + "," 
						+missed_call_yesterday + ", "
						+missed_call_today);
				
				// Each value gets a leading space, so a count of 5 is shown as " 5".
				connected_call_yet_txt.setText(" "+connected_call_yet);
				connected_call_yesterday_txt.setText(" "+connected_call_yesterday);
				connected_call_today_txt.setText(" "+connected_call_today);
				missed_call_yet_txt.setText(" "+missed_call_yet);
				missed_call_yesterday_txt.setText(" "+missed_call_yesterday);
				missed_call_today_txt.setText(" "+missed_call_today);
				
			} else {
				// Also covers the offline-free case where the request failed, keeping the panel
				// hidden as set in onCreate.
				userstatistic.setVisibility(View.GONE);
			}
		}
	}
}
