/*
 * Backs a list of notifications built from three parallel lists of ids, texts and dates, which the
 * constructor zips into DataModel rows. Each row shows a shortened text and its date. Tapping a
 * row opens NotificationActivity with that row's id and full text. Item ids are simply positions.
 */
package com.brimeria.crowdsourcedcaller;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends BaseAdapter 
{

	ArrayList<Integer> notification_id = new ArrayList<Integer>();
	ArrayList<String> notification=new ArrayList<String>();
	ArrayList<String> notification_date=new ArrayList<String>();

	ArrayList<DataModel> listArray;
	/**
	 * The three lists are read by index up to notification_id.size(), so the other two must be at
	 * least that long or the loop throws IndexOutOfBoundsException; extra trailing entries in them
	 * are ignored.
	 */
	public CustomAdapter(ArrayList<Integer> notification_id,ArrayList<String> notification,ArrayList<String> notification_date) 
	{
		this.notification_id=notification_id;	
		this.notification=notification;
		this.notification_date=notification_date;

		Log.v(CommonUtilities.TAG,"CustomAdapter : Length of notification Array is "+notification_id.size()+" "+notification.size());
		listArray = new ArrayList<DataModel>(notification_id.size());

		for(int i=0; i<notification_id.size();i++)
		{
			Log.v(CommonUtilities.TAG," "+notification_id.get(i)+ " "+notification.get(i));
			listArray.add(new DataModel(notification_id.get(i), notification.get(i),notification_date.get(i)));
		}

	}

	@Override
	public int getCount() 
	{
		return listArray.size();
	}
	@Override
	public Object getItem(int position) 
	{
		return listArray.get(position);
	}
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) 
	{
		// A recycled row is reused as-is, and every field and the click listener are reset below,
		// so stale data from its earlier position never remains.
		if (convertView == null) 
		{
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_notification_item, parent, false);
		}
		final DataModel model = listArray.get(index);

		TextView tv_notification = (TextView)convertView.findViewById(R.id.notification_name);
		String s = model.getNotification();
				// Text of 35 or more characters is cut to its first 35 and suffixed; for example a
				// 40-character message becomes 35 characters plus " .... ", 41 in all, and a
				// 35-character one still gets the suffix.
				if(s.length()>=35)
				{
					s=s.substring(0, 35)+" .... ";
				}
				Log.v(CommonUtilities.TAG,"String "+s);
				tv_notification.setText(s);
		
		TextView tv_notification_date = (TextView)convertView.findViewById(R.id.notification_date);
		tv_notification_date.setText(model.getNotificationDate());
		
		// The listener is attached again on every bind, so a recycled view opens the row now at
		// index and not the one it first showed.
		convertView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Log.v(CommonUtilities.TAG,model.getIDNotification() +" == "+model.getNotification()+" == "+model.getNotificationDate());
				Intent i = new Intent(v.getContext(), NotificationActivity.class);
				i.putExtra("notification_id",model.getIDNotification());
				i.putExtra("notification",model.getNotification());
				v.getContext().startActivity(i);
			}
		});
		return convertView;
	}

}
