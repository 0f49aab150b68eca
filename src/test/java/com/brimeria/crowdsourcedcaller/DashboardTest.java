/*
 * Robolectric tests of the dashboard and the dial screen. Each test sets the saved user, the
 * service replies and the network state, then opens InitialActivity. It checks the visible
 * buttons, the fetched statistics, the alerts and the next started activity.
 */
package com.brimeria.crowdsourcedcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DashboardTest extends ServiceTestBase 
{
	/**
	 * The callerStatus reply is one object whose counts arrive as strings. The test reads back
	 * connected_call_yet and missed_call_today.
	 */
	private static final String STATUS = "{\"userstatus\":[{\"connected_call_yet\":\"7\",\"connected_call_yesterday\":\"2\","
			+ "\"connected_call_today\":\"1\",\"missed_call_yet\":\"4\",\"missed_call_yesterday\":\"0\",\"missed_call_today\":\"3\"}]}";

	@Test
	public void dashboardShowsFlaggedButtonsAndCallStatistics() 
	{
		// With user 5 and the value 12, all four flagged parts of the dashboard are expected to
		// show.
		loggedIn(5, 12);
		replies.put("callerStatus/id_user/5", STATUS);
		InitialActivity dashboard = open(InitialActivity.class);

		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.initiateButton).getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.createCallerButton).getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.userListButton).getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.userstatistic).getVisibility());
		// The counts are expected with a leading space: "7" in the reply shows as " 7".
		assertEquals(" 7", ((TextView) dashboard.findViewById(R.id.connected_call_yet_txt)).getText().toString());
		assertEquals(" 3", ((TextView) dashboard.findViewById(R.id.missed_call_today_txt)).getText().toString());
	}

	@Test
	public void userWithoutFlagsSeesOnlyNotificationsAndNoStatisticsWithoutAReply() 
	{
		// No callerStatus reply is set here, so the statistics block is expected to stay hidden.
		loggedIn(6, CommonUtilities.USERCREATE);
		InitialActivity dashboard = open(InitialActivity.class);
		assertEquals(View.GONE, dashboard.findViewById(R.id.initiateButton).getVisibility());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.userListButton).getVisibility());
		assertEquals(View.GONE, dashboard.findViewById(R.id.userstatistic).getVisibility());
	}

	@Test
	public void offlineDashboardSaysSo() 
	{
		// Offline, the dashboard's check runs on opening, before any button is tapped.
		offline();
		open(InitialActivity.class);
		assertEquals("There is no Internet Connectivity. Please connect to internet first", alert());
	}

	@Test
	public void initiateFetchesACitizenAndDialPlacesTheCall() 
	{
		loggedIn(5, CommonUtilities.CANDIAL);
		replies.put("getRandomUser/id_user/5", "{\"userdata\":[{\"id_citizen\":\"3\",\"name\":\"Asha Rao\","
				+ "\"phone_no\":\"9123456780\",\"address\":\"12 Park Road\"}]}");
		InitialActivity dashboard = open(InitialActivity.class);
		dashboard.findViewById(R.id.initiateButton).performClick();
		// The button starts a background request, and runTasks lets it finish before the next
		// started activity is read.
		runTasks();
		Intent dial = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(DialActivity.class.getName(), dial.getComponent().getClassName());

		// The intent the dashboard started carries name, phone_no and address, which DialActivity
		// reads as extras.
		DialActivity screen = open(DialActivity.class, dial);
		assertEquals("Asha Rao", ((TextView) screen.findViewById(R.id.fullname1)).getText().toString());
		assertEquals("12 Park Road", ((TextView) screen.findViewById(R.id.address)).getText().toString());
		screen.findViewById(R.id.dialButton).performClick();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes straight to the number through ACTION_CALL, not through the dialer.
		assertEquals("tel:9123456780", call.getDataString());
	}

	@Test
	public void noCitizenIsTold() 
	{
		loggedIn(5, CommonUtilities.CANDIAL);
		// "0" means no citizen is available, and the button is expected to be enabled again
		// afterwards.
		replies.put("getRandomUser/id_user/5", "0");
		InitialActivity dashboard = open(InitialActivity.class);
		dashboard.findViewById(R.id.initiateButton).performClick();
		runTasks();
		assertEquals("No Citizen Found.", alert());
		assertTrue(dashboard.findViewById(R.id.initiateButton).isEnabled());

		// A non-numeric id_citizen is expected to end the same way as "0", with no screen started.
		replies.put("getRandomUser/id_user/5", "{\"userdata\":[{\"id_citizen\":\"x\",\"name\":\"Asha Rao\"}]}");
		// Clears the dialogs seen so far, so the next check reads a dialog from this second tap.
		ShadowAlertDialog.reset();
		dashboard.findViewById(R.id.initiateButton).performClick();
		runTasks();
		assertEquals("No Citizen Found.", alert());
		assertNull(started(dashboard));
	}

	@Test
	public void menuHelpAboutLogoutAndBack() 
	{
		// Opening MainActivity first creates the local tables.
		open(MainActivity.class);
		loggedIn(5, 12);
		storedUser(5);
		InitialActivity dashboard = open(InitialActivity.class);

		shadowOf(dashboard).clickMenuItem(R.id.action_about);
		assertEquals("You are using application version 1.0", alert());

		shadowOf(dashboard).clickMenuItem(R.id.action_help);
		assertEquals("HelpActivity", started(dashboard));
		HelpActivity help = open(HelpActivity.class);
		assertTrue(((TextView) help.findViewById(R.id.helptxt)).getText().length() > 0);
		// HelpActivity's default parent is InitialActivity, so back starts the dashboard.
		help.onBackPressed();
		assertEquals("InitialActivity", started(help));

		dashboard = open(InitialActivity.class);
		// Back asks for confirmation. The negative button keeps the dashboard and the positive one
		// finishes it.
		dashboard.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to close the Application ?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		runTasks();
		assertFalse(dashboard.isFinishing());
		dashboard.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(dashboard.isFinishing());

		InitialActivity other = open(InitialActivity.class);
		assertTrue(other.checkUser());
		// Logout is expected to remove id_user from the preferences, make checkUser false and
		// start login.
		shadowOf(other).clickMenuItem(R.id.action_logout);
		assertFalse(prefs().contains("id_user"));
		assertFalse(other.checkUser());
		assertEquals("LoginActivity", started(other));
	}
}
