/*
 * Loads the service's web page for the saved user. The constructor sets the layout, title and Up
 * target, and onCreate reads id_user and builds the URL from list.
 */
package com.brimeria.crowdsourcedcaller;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the service's page of the users this user added that are approved.
 */
public class ApprovedUserListActivity extends HelpActivity 
{
	private final String MyPREFERENCES = "AAPKACALL";
	/**
	 * Path segment of the page. NonApprovedUserListActivity replaces it in its constructor, which
	 * runs before onCreate builds the URL.
	 */
	String list = "approvedUserList";

	public ApprovedUserListActivity() 
	{
		layout = R.layout.approved_user_webview;
		title = " Approved User List ";
		parent = UserListActivity.class;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This is 0 when nobody is saved, so the URL then ends in /id_user/0.
		int id_user = getSharedPreferences(MyPREFERENCES, MODE_PRIVATE).getInt("id_user", 0);
		WebView wv = (WebView) findViewById(R.id.approveduserwv);
		wv.loadUrl(CommonUtilities.BASE_URL + "crowdcaller/" + list + "/id_user/" + id_user);
	}
}
