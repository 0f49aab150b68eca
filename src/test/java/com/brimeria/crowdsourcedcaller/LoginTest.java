/*
 * Robolectric tests of LoginActivity. One checks a successful login's request fields, saved
 * preferences, stored user row and next screen. Others check the three failure messages and the
 * register button.
 */
package com.brimeria.crowdsourcedcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class LoginTest extends ServiceTestBase 
{
	private LoginActivity login(String phone, String password) 
	{
		// MainActivity creates the user table that a successful login inserts into.
		open(MainActivity.class);
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.username, phone);
		type(login, R.id.password, password);
		login.findViewById(R.id.loginButton).performClick();
		// Lets LoginTask finish before the caller checks its results.
		runTasks();
		return login;
	}

	@Test
	public void loginSavesTheUserAndOpensTheDashboard() 
	{
		prefs().edit().putString("device_id", "dev-1").commit();
		replies.put("login", "{\"userdata\":[{\"id_user\":\"5\",\"user_type\":\"12\"}]}");
		LoginActivity login = login("9876543210", "secret1");

		// The logindata JSON carries the trimmed number and the saved device_id.
		assertTrue(sent.get("login").contains("\"phone_no\":\"9876543210\""));
		assertTrue(sent.get("login").contains("\"device_id\":\"dev-1\""));
		assertEquals(5, prefs().getInt("id_user", 0));
		assertEquals(12, prefs().getInt("user_type", 0));
		SQLiteDatabase db = app.openOrCreateDatabase("csc.sqlite", Context.MODE_PRIVATE, null);
		Cursor cc = db.rawQuery("SELECT id_user FROM user", null);
		assertTrue(cc.moveToFirst());
		assertEquals(5, cc.getInt(0));
		db.close();
		assertEquals("InitialActivity", started(login));
	}

	@Test
	public void wrongBlankOrOfflineLoginIsTold() 
	{
		replies.put("login", "0");
		LoginActivity login = login("9876543210", "wrong");
		assertEquals("Invalid Mobile Number or Password.", alert());
		// A "0" reply saves nothing.
		assertEquals(0, prefs().getInt("id_user", 0));

		// A password of one space is trimmed to blank. No request is made, so no runTasks is
		// needed.
		type(login, R.id.password, " ");
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("Please enter mobile number and password.", alert());

		offline();
		// The connection is checked before the fields, so even with the blank password the
		// connection message shows.
		login.findViewById(R.id.loginButton).performClick();
		assertEquals("There is no Internet Connection.", alert());
	}

	@Test
	public void registerButtonOpensSelfRegistration() 
	{
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.registerButton).performClick();
		assertEquals("RegisterActivity", started(login));
	}
}
