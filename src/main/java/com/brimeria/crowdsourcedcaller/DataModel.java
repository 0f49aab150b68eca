/*
 * Holds one notification row, its integer id, text and date string, as read by CustomAdapter; each
 * field has a plain getter and setter, and the date is kept as display text rather than parsed.
 */
package com.brimeria.crowdsourcedcaller;

public class DataModel 
{
	private int notification_id;
	private String notification, notification_date;

	public DataModel(int notification_id, String notification, String notification_date) 
	{
		this.notification_id = notification_id;
		this.notification = notification;
		this.notification_date=notification_date;
	}

	public int getIDNotification() 
	{
		return notification_id;
	}

	public void setIDNotification(int id_notification) 
	{
		this.notification_id = id_notification;
	}

	public String getNotification() 
	{
		return notification;
	}

	public void setNotification(String notification) 
	{
		this.notification = notification;
	}

	public String getNotificationDate() 
	{
		return notification_date;
	}

	public void setNotificationDate(String notification_date) 
	{
		this.notification_date = notification_date;

	}

}
