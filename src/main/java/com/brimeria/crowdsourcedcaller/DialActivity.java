/*
 * Fills the screen from the name, phone_no and address extras. On the dial button it starts a call
 * to the saved number.
 */
package com.brimeria.crowdsourcedcaller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the citizen that the dashboard fetched, and places the call to that number.
 */
public class DialActivity extends HelpActivity 
{
	/**
	 * Kept in a field so that the click listener, which runs later, uses the number read in
	 * onCreate.
	 */
	String phone_no;

	public DialActivity() 
	{
		layout = R.layout.dial_layout;
		title = " Call Citizen ";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		phone_no = in.getStringExtra("phone_no");
		((TextView) findViewById(R.id.fullname1)).setText(in.getStringExtra("name"));
		((TextView) findViewById(R.id.contactnumber1)).setText(phone_no);
		((TextView) findViewById(R.id.address)).setText(in.getStringExtra("address"));
		Button dialButton = (Button) findViewById(R.id.dialButton);
		dialButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// ACTION_CALL places the call at once rather than opening the dialer. For
				// 9123456780 the URI is tel:9123456780. The platform requires the CALL_PHONE
				// permission for it.
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_no)));
			}
		});
	}
}
