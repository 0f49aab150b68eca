package com.brimeria.crowdsourcedcaller;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the service's message after a verified OTP or a registration: the first of its extras
 * that it was given.
 */
public class AddUserActivity extends HelpActivity 
{
	String[] extras = { "otpmessage", "message" };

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
		String text = null;
		for (int i = 0; text == null && i < extras.length; i++) 
		{
			text = getIntent().getStringExtra(extras[i]);
		}
		((TextView) findViewById(R.id.msg)).setText(text);
	}
}
