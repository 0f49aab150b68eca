package com.brimeria.crowdsourcedcaller;

/**
 * Shows the service's page of the users this user added that are not yet approved.
 */
public class NonApprovedUserListActivity extends ApprovedUserListActivity 
{
	public NonApprovedUserListActivity() 
	{
		title = " Non Approved User List ";
		list = "nonApprovedUserList";
	}
}
