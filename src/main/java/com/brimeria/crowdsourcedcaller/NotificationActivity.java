package com.brimeria.crowdsourcedcaller;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows one notification: from the list, or from a push message's system notification.
 */
public class NotificationActivity extends HelpActivity 
{
	public NotificationActivity() 
	{
		layout = R.layout.notification_layout;
		title = " Notification ";
		parent = NotificationListActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		String notification = getIntent().getStringExtra("notification");
		if (notification == null) 
		{
			notification = getIntent().getStringExtra("message");
		}
		((TextView) findViewById(R.id.notifi)).setText(notification);
	}
}
