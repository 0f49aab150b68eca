/*
 * Shows the notifications stored in the app's local SQLite database as a list. onCreate sets up
 * the screen and starts getNotificationList, which reads every row of the notification table into
 * three parallel lists on a worker thread. Back on the UI thread, the task either toasts that
 * there is nothing to show or hands the lists to CustomAdapter. Both Up and Back start
 * InitialActivity and finish this screen.
 */
package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class NotificationListActivity extends Activity {
	Context context;
	ListView notificationList;
	private SQLiteDatabase sampleDB;
	private static final String SAMPLE_DB_NAME = "csc.sqlite";
	private final String MyPREFERENCES = "AAPKACALL";
	/**
	 * These three lists are parallel: index i in each holds the id, description and timestamp of
	 * the same row. They are filled in a single pass and passed to CustomAdapter in that order.
	 */
	ArrayList<String> notification = new ArrayList<String>();
	ArrayList<Integer> notification_id = new ArrayList<Integer>();
	ArrayList<String> notification_date = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list_layout);
		notificationList = (ListView) findViewById(R.id.notificationList);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(Html
				.fromHtml("<font color='#FFFFFF'> Notifications List </font>"));
		// The query runs off the UI thread, and the ListView is only bound later, in
		// onPostExecute.
		new getNotificationList().execute();
	}

	/**
	 * The steps run in a fixed order: onPreExecute shows a modal spinner, doInBackground fills the
	 * activity's lists, and onPostExecute closes the spinner and binds or reports them.
	 */
	class getNotificationList extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(NotificationListActivity.this, "",
					"Loading Screen ...", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The private database file is opened, or created if it is absent, on every load. It
			// is closed before returning, so no connection outlives the query.
			sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, MODE_PRIVATE, null);
			Cursor cc = sampleDB
					.rawQuery(
							"SELECT id,description,timestamp FROM notification",
							null);
			if (cc != null) {
				// moveToFirst returns false for an empty table, so no rows are added and
				// onPostExecute reports that there are no notifications.
				if (cc.moveToFirst()) {
					do {
						notification_id.add(cc.getInt(0));
						notification.add(cc.getString(1));
						notification_date.add(cc.getString(2));
					} while (cc.moveToNext());
				}
				cc.close();
			}
			sampleDB.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd.isShowing() && pd != null) {
				pd.dismiss();
			}
			// onPostExecute already runs on the UI thread, so runOnUiThread runs this toast at
			// once rather than queueing it.
			if (notification_id.size() == 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(NotificationListActivity.this,
								"There is no Notification available.",
								Toast.LENGTH_LONG).show();
					}
				});
			} else {
				CustomAdapter customAdapter = new CustomAdapter(
						notification_id, notification, notification_date);
				notificationList.setAdapter(customAdapter);
				customAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up starts InitialActivity as a new screen and finish() drops this one, so this list
			// is not left on the back stack.
			Intent i = new Intent();
			i.setClass(this, InitialActivity.class);
			startActivity(i);
			finish();
			break;
		}
		// Returns true for every item, so every item counts as handled even though only home does
		// anything.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Activity's default onBackPressed already finishes this screen. Starting InitialActivity
		// afterwards makes Back land there whatever lies below on the stack.
		super.onBackPressed();
		Intent i = new Intent();
		i.setClass(this, InitialActivity.class);
		startActivity(i);
		finish();
	}
}
