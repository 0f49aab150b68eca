/*
 * Drives a form that either registers a new account or, when a user id is already stored in
 * preferences, adds a user under that account; the stored id picks the mode, the title and which
 * of two panels shows. Location fields cascade: GetState fills the state spinner, picking a state
 * runs GetDistrict, and picking a district with a nonzero id runs GetAssembly. Each of these tasks
 * fills parallel id and name lists that the spinner listeners index by position. Fields are
 * checked on focus loss and again on submit, where checkValidation and checkPassword must both
 * pass before RegisterTask posts everything as one JSON form field and routes by the server's
 * reply. Network work runs in AsyncTasks that hand view changes back through runOnUiThread and
 * share session cookies through preferences.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ConnectException;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for both new registration and adding a user. Its fields hold the views, the selected
 * location ids and the lists the background tasks fill, and all of them are shared between the UI
 * thread and the AsyncTask inner classes.
 */
@SuppressLint("NewApi")
public class RegisterActivity extends Activity{

	Button registerButton;
	EditText firstName;
	EditText lastName;
	EditText contactnumber;
	EditText email;
	EditText address;
	EditText city;
	EditText password;
	EditText referername;
	EditText refereremail;
	EditText referernumber;
	EditText cpassword;
	EditText districttxt;
	EditText assemblytxt;
	TextView userId;
	EditText ward,booth,voter_no;
	/**
	 * Set to "M" or "F" by the radio listener; it stays null until a button with tag "1" or "2" is
	 * checked, and it is sent as is in the JSON.
	 */
	String gender;
	/**
	 * Each selected id is read from the matching id list at the spinner position; 0 means no list
	 * entry is chosen, and then the free-text district or assembly field is used instead.
	 */
	int assembly_id;
	int state_id,district_id;
	/**
	 * Defaults to 0 and is replaced from preferences in onCreate; every later mode decision in
	 * this class compares it with 0.
	 */
	int id_user=0;
	int user_type;
	ConnectionDetector cd ;
	GoogleCloudMessaging gcm;
	
	Spinner state,district,assembly;
	 
    
	/**
	 * Each pair of lists is parallel: index i of an id list belongs to index i of the name list,
	 * and the name list backs the spinner adapter. This lets a spinner position be mapped straight
	 * to a server id.
	 */
	ArrayList<Integer> stateIds=new ArrayList<Integer>();
	ArrayList<String> stateNames=new ArrayList<String>();
	ArrayList<Integer> assemblyIds=new ArrayList<Integer>();
	ArrayList<String> assemblyNames=new ArrayList<String>();
	ArrayList<Integer> districtIds=new ArrayList<Integer>(); 
	ArrayList<String> districtNames=new ArrayList<String>();
	
	
	//Radio Button
	RadioGroup genderrg;
	
	//Check Box 
	CheckBox checkbox1,checkbox2;
	/**
	 * Sum of the integer tags of the checked permission boxes; 0 means no box is checked, which
	 * checkValidation rejects in add-user mode. It is sent as user_type.
	 */
	int permission=0;
	String gender_value = "";
	/**
	 * Device id read from preferences; it is only sent when registering, not when adding a user.
	 */
	String regid;
	/**
	 * Name of the preference file that holds id_user, user_type and device_id.
	 */
	private final String MyPREFERENCES = "AAPKACALL";
	
	 
	LinearLayout linear2,linear3;
	LinearLayout dislin,disspilin,assemlin,assemspilin;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		cd = new ConnectionDetector(this); 
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// id_user 0 means nobody is logged in, which selects registration mode below.
		SharedPreferences prfs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		id_user = prfs.getInt("id_user", id_user);
		user_type= prfs.getInt("user_type", user_type);
		// An empty string is used when no device id has been stored.
		regid = prfs.getString("device_id", "");
		Log.v("CrowdSourcedCaller","RegisterActivity id user : "+id_user+" regid = "+regid);
		
		firstName  = (EditText)findViewById(R.id.firstName);
		lastName = (EditText)findViewById(R.id.lastName);
		districttxt = (EditText)findViewById(R.id.districttxt);
		assemblytxt = (EditText)findViewById(R.id.assemblytxt);
		contactnumber = (EditText)findViewById(R.id.contactnumber);
		email = (EditText)findViewById(R.id.email);
		city= (EditText)findViewById(R.id.city);
		state= (Spinner)findViewById(R.id.state);
		
		district  = (Spinner)findViewById(R.id.district);
		
		assembly= (Spinner)findViewById(R.id.assembly);
		
		ward= (EditText) findViewById(R.id.ward);
		booth= (EditText) findViewById(R.id.booth);
		voter_no= (EditText) findViewById(R.id.voter_no);
		password = (EditText)findViewById(R.id.password);
		cpassword= (EditText)findViewById(R.id.cpassword);
		
		
		checkbox1 = (CheckBox)findViewById(R.id.checkbox1);
		checkbox2 = (CheckBox)findViewById(R.id.checkbox2);
		
		// Both boxes share one listener class, which tells them apart by comparing the view it
		// receives.
		checkbox1.setOnCheckedChangeListener(new myCheckBoxChangeClicker());
		checkbox2.setOnCheckedChangeListener(new myCheckBoxChangeClicker());
		
		// The listener only reports later changes, so boxes already checked by the layout are
		// added here. Each tag must parse as an integer or parseInt throws.
		if(checkbox1.isChecked()){
			permission = permission+Integer.parseInt(checkbox1.getTag().toString());
		}
		
		if(checkbox2.isChecked()){
			permission = permission+Integer.parseInt(checkbox2.getTag().toString());
		}
		
		genderrg = (RadioGroup)findViewById(R.id.gender);
		
		// Maps the checked button's tag to a gender letter; any tag other than "1" or "2" leaves
		// the previous gender in place.
		genderrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup genderRadioGroup, int checkedId) {
                // find which radio button is selected
                RadioButton radioButton = (RadioButton) findViewById(checkedId);
	              gender_value = radioButton.getTag().toString();
                if(gender_value.equals("1"))
                {
                	gender ="M";
                }
                else if(gender_value.equals("2"))
                {
                	gender ="F";
                }

            }

        });
		
		referername = (EditText)findViewById(R.id.referername);
		refereremail= (EditText)findViewById(R.id.refereremail);
		
		disspilin = (LinearLayout)findViewById(R.id.disspilin);
		dislin = (LinearLayout)findViewById(R.id.dislin);
		assemspilin= (LinearLayout)findViewById(R.id.assemspilin);
		assemlin= (LinearLayout)findViewById(R.id.assemlin);
	    
		
		
		linear2= (LinearLayout)findViewById(R.id.linear2);
		linear3 = (LinearLayout)findViewById(R.id.linear3);
		userId = (TextView)findViewById(R.id.userId);
		referernumber = (EditText)findViewById(R.id.referernumber);
		registerButton  = (Button)findViewById(R.id.registerButton);	
		
		
		// A logged-in user switches the screen to add-user mode. The text put into userId is what
		// RegisterTask sends as id_user, so registration mode sends "0".
		if(id_user != 0){
			getActionBar().setTitle( Html.fromHtml("<font color='#FFFFFF'> Add User </font>") );
			linear2.setVisibility(View.GONE);
			linear3.setVisibility(View.VISIBLE);
			userId.setText(id_user+"");
			
		}
		else {
			getActionBar().setTitle( Html.fromHtml("<font color='#FFFFFF'> User Registration </font>") );
			linear2.setVisibility(View.VISIBLE);
			linear3.setVisibility(View.GONE);
			userId.setText("0");
		}
		
		Log.v("CrowdSourcedCaller", "internet availability : "+cd.isConnectingToInternet()); 
		
		// Checked only when focus leaves a non-blank field: an invalid number is wiped and an
		// alert is shown. The raw text is passed because checkMobileNumber trims it itself.
		contactnumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus == false) {
	            	if(contactnumber.getText().toString().trim().length() > 0){
 					   boolean response = checkMobileNumber(contactnumber.getText().toString());
 					  if(response == false){
 						 contactnumber.setText("");
 						showAlert("Please Enter a Valid Mobile Number.");
 					  }
 				   }
	            }
	        }
	    });
		
		// Same focus-loss pattern for the user's email: a blank field is allowed, and an invalid
		// one is cleared.
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus == false) {
	            	if(email.getText().toString().trim().length() > 0 ){
 					   boolean response = isValidEmail(email.getText().toString());
 					  if(response == false){
 						 email.setText("");
 						showAlert("Invalid Mail ID.");
 					  }
 				   }
	            }
	        }
	    });
		
		// The referrer email follows the same rule: blank passes, and an invalid one is cleared
		// with an alert.
		refereremail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus == false) {
	            	if(refereremail.getText().toString().trim().length() > 0 ){
 					   boolean response = isValidEmail(refereremail.getText().toString());
 					  if(response == false){
 						refereremail.setText("");
 						showAlert("Invalid Mail ID.");
 					  }
 				   }
	            }
	        }
	    });
		
		// The referrer number is checked with the same ten-digit rule as the user's own number.
		referernumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus == false) {
	            	if(referernumber.getText().toString().trim().length() > 0){
 					   boolean response = checkMobileNumber(referernumber.getText().toString());
 					  if(response == false){
 						referernumber.setText("");
 						showAlert("Please Enter a Valid Mobile Number.");
 					  }
 				   }
	            }
	        }
	    });
		
	// Submission order is connectivity first, then checkValidation, then checkPassword. Only when
	// all three pass is a new RegisterTask started, and each failure ends in a single alert.
	registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(cd.isConnectingToInternet()){
									boolean val = checkValidation();
									if(val == true){
										boolean flag = checkPassword();
										if(flag == true){
										 Log.v("CrowdSourcedCaller", " Registering ...");
										 new RegisterTask().execute();
										}
										else {
											// On a password mismatch only the confirmation field
											// is cleared, so the user retypes just that field.
											cpassword.setText("");
											showAlert("Please Enter the same password");
										}
									}
				}
				else {
					showAlert("There is no Internet Connection.");
				}
			}
		});
	
	// Starts the state load. The listeners below are registered in the same call, and the adapter
	// is set later on the UI thread, so the state listener is already in place when the spinner
	// reports its first selection.
	new GetState().execute();
	
	state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// The position indexes stateIds, which GetState fills in the same order as the spinner
			// names. Each selection starts a fresh district load, and that load resets the
			// district and assembly choices.
			state_id  =  stateIds.get(position);
			new GetDistrict().execute();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	});
	
	district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long id) {
			// An id of 0 shows the free-text assembly field and skips the assembly request. Any
			// other id shows the assembly spinner and fetches that district's assemblies.
			district_id = districtIds.get(position);
			if(district_id == 0){
				assemlin.setVisibility(View.VISIBLE);
				assemspilin.setVisibility(View.GONE);
			}
			else {
				assemlin.setVisibility(View.GONE);
				assemspilin.setVisibility(View.VISIBLE);
				new GetAssembly().execute();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
		
	});
	
	assembly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int position, long id) {
			// The assembly id is looked up by position in the same way; the log line records both
			// the position and the resulting id.
			assembly_id  = assemblyIds.get(position);
			Log.v("CrowdSourcedCaller", 
					"assembly changed position="+position+", id="+id+" assembly id="+assembly_id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	});
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	
	public boolean checkMobileNumber(String number){
		boolean flag = false;
		// Accepts exactly ten characters in the range 1000000000 to 9999999999, so ten digits with
		// no leading zero. For example, "0123456789" parses to 123456789, falls below the low
		// bound and is rejected. Non-numeric text, such as a space or a dash, is rejected too.
		if (number.trim().length() == 10){
			BigInteger Number;
			try {
				Number = new BigInteger(number.trim());
			} catch (NumberFormatException e) {
				return false;
			}
			BigInteger MobileNumber_low = new BigInteger("1000000000");
			BigInteger MobileNumber_high = new BigInteger("9999999999");
			int value_low = Number.compareTo(MobileNumber_low);
			int value_high = Number.compareTo(MobileNumber_high);
			// BigInteger.compareTo returns exactly -1, 0 or 1, so these tests mean low <= number
			// <= high.
			if ((value_low == 1 || value_low == 0) && (value_high == -1 || value_high == 0)){
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Shows a toast and posts the number to the checkPhone endpoint, then logs the reply. Both
	 * return paths give false, whatever the server answers.
	 */
	public Boolean mobileNumberExist(String num) throws ClientProtocolException, IOException{
		Toast.makeText(this, "Check for Existence User....", Toast.LENGTH_LONG).show();
		 DefaultHttpClient httpclient = new DefaultHttpClient();
		  Log.v("CrowdSourcedCaller", CommonUtilities.BASE_URL+"crowdcaller/checkPhone/phone_no/"+num);
		 HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/checkPhone/phone_no/"+num);
		 try {
			 HttpResponse response = httpclient.execute(httppost);
	         String responseBody = EntityUtils.toString(response.getEntity());
	         Log.v("CrowdSourcedCaller", "Response after checking : " + responseBody );
			 
			 
		 } catch(Exception e){
			 Log.v("CrowdSourcedCaller", "Exception :"+ e.toString());
			 return false;
		 }
		return false;
	}
	
	
	/**
	 * Null or empty input is rejected by TextUtils.isEmpty. Other input must match Android's
	 * Patterns.EMAIL_ADDRESS across the whole string; a partial match is not enough.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
		    return false;
		} else {
		    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
	
/**
 * Runs the checks in a fixed order and stops at the first failure, showing exactly one alert and
 * returning false. The email branch and the final else run the same password, permission and
 * referrer checks; the only difference is that a non-blank email must be valid first.
 */
public boolean checkValidation(){
		
		boolean flag = false;
		Log.v("CrowdSourcedCaller", "validating .."+state_id+","+district_id+","+assembly_id+"==="+districttxt.getText().toString()+","+assemblytxt.getText().toString());
		if ((firstName.getText().toString().trim().length() == 0)
			|| (contactnumber.getText().toString().trim().length() == 0)
			|| (password.getText().toString().trim().length() == 0)
			|| (cpassword.getText().toString().trim().length() == 0)
			|| (city.getText().toString().trim().length() == 0)
			|| (state_id == 0)
			|| ( (district_id == 0) && (districttxt.getText().toString().trim().length() <= 0 || 
					districttxt.getText().toString().trim().equals("")) )
			|| ( (assembly_id == 0) && (assemblytxt.getText().toString().trim().length() <= 0 || 
					assemblytxt.getText().toString().trim().equals("")) )
			){
			
			showAlert("Mandatory fields should not be blank");
		}
		else if (password.getText().toString().trim().length() > 20
				|| password.getText().toString().trim().length() < 6){
			showAlert("Password length should be in between 6 to 20");
			
		}
		else if (checkMobileNumber(contactnumber.getText().toString().trim()) == false){
			showAlert("Please give a valid Mobile Number");
		}
		else if (email.getText().toString().trim().length() > 0){
			if (isValidEmail(email.getText().toString()) == false){
				showAlert("Please give a valid Email ID");
			}
			else {
				
			String password_int = password.getText().toString().trim();
			String cpassword_int = cpassword.getText().toString().trim();
			if(!password_int.equals(cpassword_int)){
				showAlert("Confirm Password should be same as Password");
			}
			else {
				
					// In add-user mode at least one permission box must be checked. In
					// registration mode the referrer name and number are required, the referrer
					// email is optional but must be valid if given, and the referrer number must
					// pass the ten-digit check.
					if(id_user != 0){
						if(permission == 0){
							showAlert("Please give the permisson");
						}
						else {
						
							flag = true;
						}
					}
					else {
						if((referername.getText().toString().trim().length() == 0) 
								 || (referernumber.getText().toString().trim().length() == 0)){
							showAlert("Please fill up Referer Detail");
						}
						else if ((refereremail.getText().toString().trim().length() >0) 
							&& (isValidEmail(refereremail.getText().toString()) == false)){
							showAlert("Please give a valid Email ID of referer");
						}
						else if (checkMobileNumber(referernumber.getText().toString().trim()) == false){
							showAlert("Please give a valid Mobile Number of Referer");
						}
						else {
						
							flag = true;
						}
					}
			
			}
					
				
			}
			
		}
		else{
			String password_int = password.getText().toString().trim();
			String cpassword_int = cpassword.getText().toString().trim();
			if(!password_int.equals(cpassword_int)){
				showAlert("Confirm Password should be same as Password");
			}
			else {
				
					if(id_user != 0){
						if(permission == 0){
							showAlert("Please give the permisson");
						}
						else {
						
							flag = true;
						}
					}
					else {
						if((referername.getText().toString().trim().length() == 0) 
								 || (referernumber.getText().toString().trim().length() == 0)){
							showAlert("Please fill up Referer Detail");
						}
						else if ((refereremail.getText().toString().trim().length() >0) 
							&& (isValidEmail(refereremail.getText().toString()) == false)){
							showAlert("Please give a valid Email ID of referer");
						}
						else if (checkMobileNumber(referernumber.getText().toString().trim()) == false){
							showAlert("Please give a valid Mobile Number of Referer");
						}
						else {
						
							flag = true;
						}
					}
				}
			
		}
		return flag;
	}
	
	/**
	 * Both values are trimmed before comparing, so "secret " and "secret" count as equal.
	 */
	public boolean checkPassword(){
		String password_int = password.getText().toString().trim();
		String cpassword_int = cpassword.getText().toString().trim();
		
		Log.v("CrowdSourcedCaller","comparing password and cpwd");
		if(password_int.equals(cpassword_int)){
			return true;
		}
		else {
		
			return false;
		}
	}
	
	/**
	 * Builds a dialog on this Activity, so it must run on the UI thread; this is why the
	 * background tasks post their alerts through runOnUiThread.
	 */
	public void showAlert(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setMessage(msg);
	     builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.dismiss();
	               }
	           });
	       builder.show(); 
	}
	
	/**
	 * Sends the form to the register endpoint and acts on the reply. The button is disabled from
	 * onPreExecute until onPostExecute, so repeated taps cannot start a second request while one
	 * is running.
	 */
	class RegisterTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			registerButton.setText("Registering ......");
			registerButton.setEnabled(false);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			JSONObject json = null;
			try {
			   json = new JSONObject();
			   // id_user is taken from the userId view, which onCreate set to the logged-in id or
			   // to "0".
			   json.put("id_user", userId.getText().toString().trim() );
			   json.put("first_name", firstName.getText().toString().trim() );
			   json.put("last_name",  lastName.getText().toString().trim() );
			   json.put("phone_no", contactnumber.getText().toString().trim() );
			   json.put("email",  email.getText().toString().trim() );
			   json.put("city", city.getText().toString().trim() );
			   json.put("state",  state_id );
			   // The district is sent as a numeric id when one is chosen; otherwise the untrimmed
			   // free text goes in the same key. The assembly below works the same way.
			   if(district_id != 0)json.put("district", district_id );
			   else json.put("district", districttxt.getText().toString() );
			   
			   if(assembly_id != 0)json.put("assembly", assembly_id );
			   else json.put("assembly", assemblytxt.getText().toString() );
			   
			   json.put("ward",  ward.getText().toString().trim() );
			   json.put("booth", booth.getText().toString().trim() );
			   json.put("voter_no", voter_no.getText().toString().trim() );
			   json.put("password", password.getText().toString().trim() );
			   json.put("ref_by_name", referername.getText().toString() );
			   json.put("ref_by_email", refereremail.getText().toString() );
			   json.put("ref_by_phone", referernumber.getText().toString() );
			   json.put("gender", gender );
			   // The permission sum goes out as user_type; in registration mode it is whatever the
			   // boxes currently add up to.
			   json.put("user_type", permission);
			   // Only a new registration carries the stored device id; in add-user mode the key is
			   // sent empty.
			   if(id_user != 0){
				   json.put("device_id", "");
			   }
			   else {
				   json.put("device_id", regid);
			   }
			} catch(JSONException e){
			   Log.v("CrowdSourcedCaller", "Error creating json object "+e.toString());
			}
			
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/register");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("registerdata", json.toString()));
			// the request carries the password, so only its size is logged
			Log.v("CrowdSourcedCaller"," request value count : "+nameValuePairs.size());
			
	         try {
				// The whole JSON travels as one url-encoded form field. An
				// UnsupportedEncodingException from building the entity is caught at the outer
				// level and is only printed.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				try {
					HttpResponse response = httpclient.execute(httppost);
			         String responseBody = EntityUtils.toString(response.getEntity());
			         Log.v("CrowdSourcedCaller", "Response after Registration : " + responseBody );
			         // A reply containing "@@@" is split into parts. For example, "1@@@abc" gives
			         // two parts and leads to the OTP screen with the entered number, while three
			         // parts lead to AddUserActivity or InitialActivity depending on the mode. Any
			         // other part count navigates nowhere and shows no alert.
			         if(responseBody.trim().contains("@@@")){
			        	 String arr[]=responseBody.trim().split("@@@", -1);
			        	 Log.v("CrowdSourcedCaller","length of the response array is "+arr.length);
			        	 // Trailing empty parts are kept, so "1@@@8@@@" with no message still
			        	 // yields 3.
			        	 if(arr.length == 2){
			        		 runOnUiThread(new Runnable() {
								public void run() {
			        		 Intent i = new Intent();
								i.setClass(RegisterActivity.this, OTPActivity.class);
								i.putExtra("contactnumber",contactnumber.getText().toString().trim());
								startActivity(i);
								finish();
								}
			        		 });
			        	 }
			        		 else if (arr.length == 3){
			        			 runOnUiThread(new Runnable() {
										public void run() {
											
											// This branch only runs in registration mode, where
											// userId reads "0", so "0" is passed as user_id along
											// with the third reply part as the message.
											if(id_user == 0){
							        		 Intent i = new Intent();
												i.setClass(RegisterActivity.this, AddUserActivity.class);
												i.putExtra("user_id", userId.getText().toString().trim());
												i.putExtra("message", arr[2].trim());
												startActivity(i);
												finish();
											}
											else {
												Intent i = new Intent();
												i.setClass(RegisterActivity.this,InitialActivity.class);
												i.putExtra("user_id", userId.getText().toString().trim());
												startActivity(i);
												finish();
												
											}
										}
									});
			        			 
			        		 }
			        	 }
			         else if(responseBody.trim().equals("0")){
			        	 runOnUiThread(new Runnable() {
								public void run() {
									showAlert("User Already Exists.");
								}
							});
			         }
			         else if(responseBody.trim().equals("2")){
			        	 runOnUiThread(new Runnable() {
								public void run() {
									showAlert("Registration Failed. Please Try Again Later.");
								}
							});
			         }
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							showAlert("Registration Failed. Please Try Again Later.");
						}
					});
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception ec) {
				Log.v("CrowdSourcedCaller","exception is "+ec.toString());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after doInBackground returns in every case, so the button is restored even when
			// a navigation Runnable has already been posted.
			registerButton.setText("REGISTER");
			registerButton.setEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation returns to MainActivity when nobody is logged in and to InitialActivity
		// otherwise, then finishes this screen. true is returned for every menu item.
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	Intent i = new Intent();
	    	Log.v("CrowdSourcedCaller","id_user "+id_user);
	    	if (id_user == 0){
				i.setClass(RegisterActivity.this, MainActivity.class);
			}
			else {
				i.setClass(RegisterActivity.this, InitialActivity.class);
			}
			startActivity(i);
			finish();
	        break;
	    }
		return true;
	}
	
	/**
	 * Fetches the state list under a progress dialog and fills the state spinner. Setting that
	 * adapter leads to a selection, which starts the district cascade.
	 */
	class GetState extends AsyncTask<Void, Void, Void>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(RegisterActivity.this, "", "Loading Registration Screen ...", true);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        // Prepare a request object
			HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/stateData");
	        // Execute the request
	        try 
	        {
	        	// Saved cookies are loaded into a fresh store before the request, and the client's
	        	// cookies are saved back afterwards. The three location tasks share session
	        	// cookies through preferences in this way.
	        	CommonUtils utl = new CommonUtils(RegisterActivity.this);
	        	List<Cookie> cookies = utl.loadSharedPreferencesCookie();
	        	if (cookies != null){
	               CookieStore cookieStore=new BasicCookieStore();
	               for(int i=0; i<cookies.size(); i++) {
	               	cookieStore.addCookie(cookies.get(i));
	               }
	               httpclient.setCookieStore(cookieStore);
	            }
	            try {
					HttpResponse response = httpclient.execute(httppost);
	                String responseBody = EntityUtils.toString(response.getEntity());
	                List<Cookie> cookies_list = httpclient.getCookieStore().getCookies();
	                utl.saveSharedPreferencesCookies(cookies_list);
	                // Only a substring test guards the parse. A body containing "state" that is
	                // not the expected JSON throws JSONException, which the outer catch handles.
	                if(responseBody.contains("state") ){
	                	JSONObject o = new JSONObject(responseBody);
						JSONArray states = o.getJSONArray("state");
						Log.v("CrowdSourcedCaller", "Number of states is "+states.length());
						for (int i = 0; i < states.length(); i++) {
					        JSONObject finalOne = states.getJSONObject(i);
					        // Each id arrives as a string and is parsed to int. A non-numeric id
					        // throws NumberFormatException, which ends the loop and reaches the
					        // outer catch.
					        int stateId = Integer.parseInt(finalOne.getString("id_state"));
					        stateIds.add(stateId);
					        String stateName = finalOne.getString("state_name");
					        stateNames.add(stateName);
					    }
						try {
				    		// The adapter wraps stateNames itself, and view changes have to be
				    		// made on the UI thread, so the spinner is updated from a posted
				    		// Runnable.
				    		runOnUiThread(new Runnable() {
								public void run() {
									ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(RegisterActivity.this,
											android.R.layout.simple_spinner_dropdown_item, 
											stateNames);
									state.setAdapter(spinnerAdapter);
								}
							});
			    		}catch (Exception e) {
			    			Log.v("CrowdSourcedCaller", "Exception:- "+e.toString());
						}
	                }
	                else {
	                	runOnUiThread(new Runnable() {
							public void run() {
	                	showAlert("Unable to get States.");
	                	// Dismisses the dialog together with the alert; onPostExecute checks
	                	// isShowing before dismissing again.
	                	if(pd.isShowing() && pd != null) pd.dismiss();
							}
						});
	                }
	            } catch(final ConnectException e){
		        	runOnUiThread(new Runnable() {
						public void run() {
			        	Toast.makeText(RegisterActivity.this, "Connection Exception.Data send failed."+e.toString(), Toast.LENGTH_LONG).show();
						}
					});
		       } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							showAlert("Unable to get States.");
						}
					});
				}
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(pd.isShowing() && pd != null) pd.dismiss();
		}
	}

	/**
	 * Keeps permission equal to the sum of the checked boxes' tags. For example, if the tags were
	 * 1 and 2, checking both gives 3, and unchecking the first leaves 2.
	 */
	class myCheckBoxChangeClicker implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {

				if(buttonView == checkbox1){
					permission+=Integer.parseInt(checkbox1.getTag().toString());
				}
				if(buttonView == checkbox2){
					permission+=Integer.parseInt(checkbox2.getTag().toString());
				}
				
			}
			else {
				// unchecking removes the box's value again
				if(buttonView == checkbox1){
					permission-=Integer.parseInt(checkbox1.getTag().toString());
				}
				if(buttonView == checkbox2){
					permission-=Integer.parseInt(checkbox2.getTag().toString());
				}
			}
			
		}
		
	}
	
	
	/**
	 * Loads the districts for state_id. Before the request, onPreExecute resets the selected ids,
	 * both list pairs and both free-text fields, so a district or assembly from the previous state
	 * can't be submitted.
	 */
	class GetDistrict extends AsyncTask<Void, Void, Void>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			district_id = 0;
			assembly_id = 0;
			districtIds.clear();
			districtNames.clear();
			districttxt.setText("");
			assemblyIds.clear();
			assemblyNames.clear();
			assemblytxt.setText("");
			pd = ProgressDialog.show(RegisterActivity.this, "", "Loading Registration Screen ...", true);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        // Prepare a request object
	        Log.v("CrowdSourcedCaller"," URL :"+CommonUtilities.BASE_URL+"crowdcaller/districtData/id_state/"+state_id);
			HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/districtData/id_state/"+state_id);
	        try 
	        {
	        	CommonUtils utl = new CommonUtils(RegisterActivity.this);
	        	List<Cookie> cookies = utl.loadSharedPreferencesCookie();
	        	if (cookies != null){
	               CookieStore cookieStore=new BasicCookieStore();
	               for(int i=0; i<cookies.size(); i++) {
	               	cookieStore.addCookie(cookies.get(i));
	               }
	               httpclient.setCookieStore(cookieStore);
	            }
	            try {
					HttpResponse response = httpclient.execute(httppost);
	                String responseBody = EntityUtils.toString(response.getEntity());
	                List<Cookie> cookies_list = httpclient.getCookieStore().getCookies();
	                utl.saveSharedPreferencesCookies(cookies_list);
		            // A bare "0" means the state has no district list: both free-text fields are
		            // shown, both spinners are hidden, and the lists are cleared again on the UI
		            // thread.
		            if(responseBody.trim().equals("0") ){
		            	Log.v("CrowdSourcedCaller", "no district");
		            		runOnUiThread(new Runnable() {
								public void run() {
				                	districtIds.clear();
				        			districtNames.clear();
				        			districttxt.setText("");
				        			assemblyIds.clear();
				        			assemblyNames.clear();
				        			assemblytxt.setText("");
				        			dislin.setVisibility(View.VISIBLE);
				        			disspilin.setVisibility(View.GONE);
				        			assemlin.setVisibility(View.VISIBLE);
				        			assemspilin.setVisibility(View.GONE);
									}
								});
	            	
	                }
	                else {
	                	
	                	// When the body contains "district", it is parsed into the district lists
	                	// and the spinner replaces the text field. Any other reply leaves the
	                	// screen as onPreExecute left it.
	                	if(responseBody.contains("district")){
	                		
	                		Log.v("CrowdSourcedCaller", "District found");
	                	JSONObject o = new JSONObject(responseBody);
						JSONArray districts = o.getJSONArray("district");
						Log.v("CrowdSourcedCaller", "Number of district is "+districts.length());
						for (int i = 0; i < districts.length(); i++) {
					        JSONObject finalOne = districts.getJSONObject(i);
					        // As with states, each id string must parse as an integer; a failure
					        // here lands in the outer catch.
					        int districtId = Integer.parseInt(finalOne.getString("id_district"));
					        districtIds.add(districtId);
					        String districtName = finalOne.getString("district_name");
					        districtNames.add(districtName);
					    }
						try {
				    		runOnUiThread(new Runnable() {
								public void run() {
									ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(RegisterActivity.this,
											android.R.layout.simple_spinner_dropdown_item, 
											districtNames);
									district.setAdapter(spinnerAdapter);
									dislin.setVisibility(View.GONE);
				        			disspilin.setVisibility(View.VISIBLE);
								}
							});
			    		}catch (Exception e) {
			    			Log.v("CrowdSourcedCaller", "Exception:- "+e.toString());
						}
	                }
	                	
	                }
	            } catch(final ConnectException e){
		        	runOnUiThread(new Runnable() {
						public void run() {
			        	Toast.makeText(RegisterActivity.this, "Connection Exception.Data send failed."+e.toString(), Toast.LENGTH_LONG).show();
						}
					});
		       } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(pd.isShowing() && pd != null) pd.dismiss();
		}
	}
	
	/**
	 * Loads the assemblies for the current state and district pair without a progress dialog. Only
	 * the assembly lists are cleared first, because the district choice is unchanged.
	 */
	class GetAssembly extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			assemblyIds.clear();
			assemblyNames.clear();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			
			DefaultHttpClient httpclient = new DefaultHttpClient();
	        // Prepare a request object
			HttpPost httppost = new HttpPost(CommonUtilities.BASE_URL+"crowdcaller/assemblyData/id_state/"+state_id+"/id_district/"+district_id);
	        // Execute the request
	        try 
	        {
	        	CommonUtils utl = new CommonUtils(RegisterActivity.this);
	        	List<Cookie> cookies = utl.loadSharedPreferencesCookie();
	        	if (cookies != null){
	               CookieStore cookieStore=new BasicCookieStore();
	               for(int i=0; i<cookies.size(); i++) {
	               	cookieStore.addCookie(cookies.get(i));
	               }
	               httpclient.setCookieStore(cookieStore);
	            }
	            try {
					HttpResponse response = httpclient.execute(httppost);
	                String responseBody = EntityUtils.toString(response.getEntity());
	                List<Cookie> cookies_list = httpclient.getCookieStore().getCookies();
	                utl.saveSharedPreferencesCookies(cookies_list);
	                Log.v("CrowdSourcedCaller","assembly responseBody"+ responseBody);
	                // The assembly name is read from the key "assembly", the same word that the
	                // substring test here and the array key use. A reply without that word leaves
	                // the lists empty and the spinner untouched.
	                if(responseBody.contains("assembly") ){
	                	
	                	JSONObject o = new JSONObject(responseBody);
						JSONArray assemblies = o.getJSONArray("assembly");
						Log.v("CrowdSourcedCaller", "Number of assembly is "+assemblies.length());
						for (int i = 0; i < assemblies.length(); i++) {
					        JSONObject finalOne = assemblies.getJSONObject(i);
					        int assemblyId = Integer.parseInt(finalOne.getString("id_assembly"));
					        assemblyIds.add(assemblyId);
					        String assemblyName = finalOne.getString("assembly");
					        assemblyNames.add(assemblyName);
					    }
						try {
				    		runOnUiThread(new Runnable() {
								public void run() {
									ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(RegisterActivity.this,
											android.R.layout.simple_spinner_dropdown_item, 
											assemblyNames);
									assembly.setAdapter(spinnerAdapter);
								}
							});
			    		}catch (Exception e) {
			    			Log.v("CrowdSourcedCaller", "Exception:- "+e.toString());
						}
	                	
	                }
	            } catch(final ConnectException e){
		        	// A refused connection gives a toast, as in the other loaders. Other IO errors
		        	// are only printed.
		        	runOnUiThread(new Runnable() {
						public void run() {
			        	Toast.makeText(RegisterActivity.this, "Connection Exception.Data send failed."+e.toString(), Toast.LENGTH_LONG).show();
						}
					});
		       } catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this screen; the same routing as Up then opens MainActivity
		// or InitialActivity depending on whether a user is logged in.
		super.onBackPressed();
		Intent i = new Intent();
    	Log.v("CrowdSourcedCaller","id_user "+id_user);
    	if (id_user == 0){
			i.setClass(RegisterActivity.this, MainActivity.class);
		}
		else {
			i.setClass(RegisterActivity.this, InitialActivity.class);
		}
		startActivity(i);
		finish();
	}
}
