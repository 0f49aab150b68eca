/*
 * Runs at each launch and shows no screen of its own. It creates the local tables and asks for a
 * push registration when no device_id is saved. It then starts either the dashboard or login, and
 * finishes.
 */
package com.brimeria.crowdsourcedcaller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

/**
 * The launcher: prepares the local tables and the push registration, then opens the dashboard
 * for a saved user or the login screen.
 */
public class MainActivity extends Activity 
{
	private final String MyPREFERENCES = "AAPKACALL";
	private static final String SAMPLE_DB_NAME = "csc.sqlite";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SQLiteDatabase sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, MODE_PRIVATE, null);
		// IF NOT EXISTS makes running this on every launch harmless. Login and the notification
		// screens use these tables without creating them.
		sampleDB.execSQL("CREATE TABLE IF NOT EXISTS user (id_user INTEGER)");
		sampleDB.execSQL("CREATE TABLE IF NOT EXISTS notification (id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, timestamp TEXT)");
		sampleDB.close();

		SharedPreferences prfs = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE);
		// The registration reply arrives later through the push service, so device_id may still be
		// empty when the next screen sends it.
		if (prfs.getString("device_id", "").equals("")) 
		{
			Log.v(CommonUtilities.TAG, "asking for a push registration");
			GCMRegistrar.register(this, CommonUtilities.GCM_SENDER_ID);
		}

		Intent i = new Intent();
		// Logout removes id_user, and the default 0 then sends the user to login.
		if (prfs.getInt("id_user", 0) != 0) 
		{
			i.setClass(this, InitialActivity.class);
		}
		else 
		{
			i.setClass(this, LoginActivity.class);
		}
		startActivity(i);
		// Finishing keeps this launcher off the back stack.
		finish();
	}
}
