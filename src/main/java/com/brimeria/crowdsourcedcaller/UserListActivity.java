/*
 * Works as a menu that leads either to the approved or the non-approved user list. Each button
 * checks connectivity when tapped. When online it starts the chosen list and finishes this screen;
 * when offline it shows alert code 1. Up and Back both go to InitialActivity.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

@SuppressLint("NewApi")
public class UserListActivity extends Activity {
	Button approvedUserButton;
	Button nonApprovedUserButton;
	ConnectionDetector cd;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list_webview);
		cd = new ConnectionDetector(this);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(Html.fromHtml("<font color='#FFFFFF'> User List </font>"));
		approvedUserButton = (Button) findViewById(R.id.approvedUserButton);
		nonApprovedUserButton = (Button) findViewById(R.id.nonApprovedUserButton);
		approvedUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connectivity is checked at tap time rather than once in onCreate, so the check
				// reflects the current network state.
				if (cd.isConnectingToInternet()) {
					Intent i = new Intent();
					i.setClass(UserListActivity.this,
							ApprovedUserListActivity.class);
					startActivity(i);
					// finish() removes this chooser from the back stack once the list screen has
					// started.
					finish();
				} else {
					showAlert(1);
				}
			}
		});
		nonApprovedUserButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cd.isConnectingToInternet()) {
					Intent i = new Intent();
					i.setClass(UserListActivity.this,
							NonApprovedUserListActivity.class);
					startActivity(i);
					finish();
				} else {
					showAlert(1);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_list, menu);
		return true;
	}

	/**
	 * Maps an alert code to a message, and only code 1 is mapped. Any other code leaves msg empty,
	 * which gives a dialog with just an OK button.
	 */
	public void showAlert(int arg) {
		String msg = "";
		switch (arg) {
		case 1:
			msg = "There is no Internet Connection.";
			break;
		}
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent();
			i.setClass(this, InitialActivity.class);
			startActivity(i);
			finish();
			break;
		}
		// Returns true for every item, so every item counts as handled even though only home acts.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Activity's default onBackPressed already finishes this screen. The explicit start sends
		// Back to InitialActivity whatever lies below on the stack.
		super.onBackPressed();
		Intent i = new Intent();
		i.setClass(this, InitialActivity.class);
		startActivity(i);
		finish();
	}
}
