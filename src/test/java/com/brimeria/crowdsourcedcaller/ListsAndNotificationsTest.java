/*
 * Robolectric tests of the user list screens, the push service and the notification screens. They
 * check the web pages' URLs and Up target, the offline guard, and a push message's path from the
 * system notification through the stored list and back. They also check that device_id is removed
 * on unregistration.
 */
package com.brimeria.crowdsourcedcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ListsAndNotificationsTest extends ServiceTestBase 
{
	@Test
	public void userListButtonsOpenTheServicePages() 
	{
		loggedIn(5, 12);
		UserListActivity lists = open(UserListActivity.class);
		lists.findViewById(R.id.approvedUserButton).performClick();
		assertEquals("ApprovedUserListActivity", started(lists));
		lists.findViewById(R.id.nonApprovedUserButton).performClick();
		assertEquals("NonApprovedUserListActivity", started(lists));

		ApprovedUserListActivity approved = open(ApprovedUserListActivity.class);
		WebView page = (WebView) approved.findViewById(R.id.approveduserwv);
		// The URL is the base, then crowdcaller/, the list name and the user id, 5 here.
		assertEquals(CommonUtilities.BASE_URL + "crowdcaller/approvedUserList/id_user/5", shadowOf(page).getLastLoadedUrl());
		NonApprovedUserListActivity pending = open(NonApprovedUserListActivity.class);
		page = (WebView) pending.findViewById(R.id.approveduserwv);
		assertEquals(CommonUtilities.BASE_URL + "crowdcaller/nonApprovedUserList/id_user/5", shadowOf(page).getLastLoadedUrl());
		// The Up item calls onBackPressed, which starts the parent inherited from
		// ApprovedUserListActivity.
		shadowOf(pending).clickMenuItem(android.R.id.home);
		assertEquals("UserListActivity", started(pending));

		offline();
		UserListActivity offlineLists = open(UserListActivity.class);
		offlineLists.findViewById(R.id.approvedUserButton).performClick();
		assertEquals("There is no Internet Connection.", alert());
		// Offline, the button shows the alert and starts nothing.
		assertNull(started(offlineLists));
	}

	/**
	 * Builds one push intent with a single extra and runs the service on it synchronously, so its
	 * effects are visible on return.
	 */
	private Intent push(String key, String value) 
	{
		Intent message = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		message.putExtra(key, value);
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		return message;
	}

	@Test
	public void pushMessageIsStoredListedAndOpened() 
	{
		// MainActivity creates the notification table that the stored message lands in.
		open(MainActivity.class);
		storedUser(5);
		push("message", "Calling drive starts at ten tomorrow morning in every ward");

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first posted notification carries the full message as its title.
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Calling drive starts at ten tomorrow morning in every ward", shadowOf(posted).getContentTitle().toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());

		NotificationListActivity list = open(NotificationListActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.notificationList);
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		TextView name = (TextView) rows.getChildAt(0).findViewById(R.id.notification_name);
		// The row shows the first 35 characters, "Calling drive starts at ten tomorro", followed
		// by " .... ".
		assertEquals("Calling drive starts at ten tomorro .... ", name.getText().toString());
		// Tapping a row opens NotificationActivity with the full text, not the shortened row.
		rows.getChildAt(0).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		NotificationActivity shown = open(NotificationActivity.class, open);
		assertEquals("Calling drive starts at ten tomorrow morning in every ward",
				((TextView) shown.findViewById(R.id.msg)).getText().toString());
		shown.onBackPressed();
		// NotificationActivity's parent is NotificationListActivity, so back returns to the list.
		assertEquals("NotificationListActivity", started(shown));
	}

	@Test
	public void updatePushPostsAnUpdateNotification() 
	{
		// An "update" extra instead of "message" also posts a notification with its text as the
		// title.
		push("update", "A new version is out");
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("A new version is out", shadowOf(posted).getContentTitle().toString());
	}

	@Test
	public void unregisteringForgetsTheDeviceId() 
	{
		// A device_id is saved first so the test can see it removed.
		prefs().edit().putString("device_id", "dev-1").commit();
		Intent gone = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		gone.putExtra("unregistered", "dev-1");
		Robolectric.buildIntentService(GCMIntentService.class, gone).create().handleIntent();
		assertFalse(prefs().contains("device_id"));
	}
}
