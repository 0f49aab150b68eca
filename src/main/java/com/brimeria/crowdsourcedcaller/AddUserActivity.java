package com.brimeria.crowdsourcedcaller;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the service's message after a verified OTP or a registration.
 */
public class AddUserActivity extends HelpActivity 
{
	public AddUserActivity() 
	{
		layout = R.layout.adduser_layout;
		title = " Registration ";
		parent = MainActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("otpmessage");
		if (message == null) 
		{
			message = getIntent().getStringExtra("message");
		}
		((TextView) findViewById(R.id.msg)).setText(message);
	}
}
