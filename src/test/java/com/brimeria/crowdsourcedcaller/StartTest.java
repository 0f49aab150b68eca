/*
 * Checks a first launch: main finishes and opens login, the local tables exist with no user
 * stored, and handling the queued push registration saves a device id.
 */
package com.brimeria.crowdsourcedcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends ServiceTestBase 
{
	@Test
	public void firstStartMakesTablesRegistersForPushAndOpensLogin() 
	{
		MainActivity main = open(MainActivity.class);
		assertTrue(main.isFinishing());
		assertEquals("LoginActivity", started(main));
		SQLiteDatabase db = app.openOrCreateDatabase("csc.sqlite", Context.MODE_PRIVATE, null);
		// The insert only passes if the first start created the notification table; otherwise
		// execSQL throws.
		db.execSQL("INSERT INTO notification (description, timestamp) VALUES (?, ?)", new Object[] { "hello", "now" });
		assertEquals(0, db.rawQuery("SELECT id_user FROM user", null).getCount());
		db.close();

		// Robolectric does not run started services, so the registration intent is handed to
		// GCMIntentService by hand.
		Intent registration = shadowOf(main).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		assertFalse(prefs().getString("device_id", "").isEmpty());
	}
}
