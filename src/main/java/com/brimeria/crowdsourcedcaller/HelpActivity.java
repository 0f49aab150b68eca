package com.brimeria.crowdsourcedcaller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;

/**
 * Shows the help text. The other screens that only show what they were given extend it: each
 * names its layout, its title and the screen that Up and back return to.
 */
@SuppressLint("NewApi")
public class HelpActivity extends Activity 
{
	int layout = R.layout.activity_help;
	String title = " Help ";
	Class<?> parent = InitialActivity.class;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(layout);
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (item.getItemId() == android.R.id.home) 
		{
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		Intent i = new Intent();
		i.setClass(this, parent);
		startActivity(i);
		finish();
	}
}
