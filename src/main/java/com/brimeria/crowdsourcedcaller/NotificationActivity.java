package com.brimeria.crowdsourcedcaller;

/**
 * Shows one notification: from the list, or from a push message's system notification.
 */
public class NotificationActivity extends AddUserActivity 
{
	public NotificationActivity() 
	{
		extras = new String[] { "notification", "message" };
		title = " Notification ";
		parent = NotificationListActivity.class;
	}
}
