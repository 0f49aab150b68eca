/*
 * Handles push-service callbacks: registration changes go to ServerUtilities, and incoming
 * messages become system notifications. A payload may carry "update", "message" or both, and each
 * is handled on its own. A message is shown only when the local csc.sqlite user table yields a
 * non-zero id_user. In that case it is toasted on the main thread, stored with a timestamp in the
 * notification table, and posted as a notification. Message and update notifications share
 * notification id 1, so each one posted replaces whichever is currently shown.
 */
package com.brimeria.crowdsourcedcaller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService 
{
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	Context ctx;
	private static final String SAMPLE_DB_NAME = "csc.sqlite";
	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	static final String PROPERTY_APP_VERSION = "appVersion";
	private static SQLiteDatabase sampleDB;
	int id_user =0 ;


	public GCMIntentService()
	{
		super(CommonUtilities.GCM_SENDER_ID);	
		Log.v(CommonUtilities.TAG,"GCMIntentService");	

	}
	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		Log.v(CommonUtilities.TAG,"onRegistered");
		// Sends the new registration id to the server through ServerUtilities, passing "1" as the
		// second argument.
		ServerUtilities.register(context,"1",registrationId);
	}
	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		Log.v(CommonUtilities.TAG,"onUnRegistered");
		ServerUtilities.unregister(context, registrationId);
	}
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Log.v(CommonUtilities.TAG,"Message came");

		String message = intent.getExtras().getString("message");
		String update = intent.getExtras().getString("update");
		Log.v(CommonUtilities.TAG,"message :"+message +"  Update:"+update);
		// The two checks are independent rather than if/else, so a payload with both keys produces
		// an update notification followed by a message notification, and the second replaces the
		// first.
		if(update!=null) 
		{
			Log.v(CommonUtilities.TAG,"1");
			generateUpdateNotification(context, update);

		}	
		if(message!=null) 
		{
			Log.v(CommonUtilities.TAG,"2");
			// The database is opened, read and closed for this query alone, then opened again
			// later for the insert, so no handle stays open between pushes.
			sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, Context.MODE_PRIVATE, null);
			String query = "SELECT id_user FROM user";
			Cursor cc = sampleDB.rawQuery(query, null);
			if ((cc != null) && (cc.moveToFirst())) 
			{
				// The loop leaves id_user holding the last row's value; with no rows it keeps its
				// previous value, which is 0 on a fresh instance and suppresses the message.
				do {
					id_user = cc.getInt(0);
				}while (cc.moveToNext());
			}
			if (cc != null) cc.close();
			sampleDB.close();
			Log.v(CommonUtilities.TAG,"id_user="+id_user);

			if(id_user!=0) 
			{
				Log.v(CommonUtilities.TAG,"Message is ("+message+")");
				// onMessage runs on the service's worker, whose looper quits once the message is
				// handled, so the toast is shown from the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() 
				{
					public void run() 
					{
						Toast.makeText(context, "MESSAGE " + message, Toast.LENGTH_LONG).show();
					}
				});

				// The timestamp is stored as formatted text, for example "05-03-2024 14:07:09",
				// and not as epoch millis, so it sorts as a string only within the same day.
				SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				Date now = new Date();
				String strDate = sdfDate.format(now);

				if (message != null) 
				{
					ContentValues cv = new ContentValues();
					cv.put("description",message);
					cv.put("timestamp",strDate);
					sampleDB = openOrCreateDatabase(SAMPLE_DB_NAME, Context.MODE_PRIVATE, null);
					sampleDB.insert("notification",null, cv);
					sampleDB.close();	

					generateNotification(context, message);
				}
			}
		}	
	}
	@Override
	protected void onDeletedMessages(Context context, int total) 
	{
		Log.v(CommonUtilities.TAG,"Received deleted messages notification");
	}
	@Override
	public void onError(Context context, String errorId) 
	{
		Log.v(CommonUtilities.TAG, "Received error: " + errorId);
	}	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) 
	{
		Log.v(CommonUtilities.TAG,"Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Tapping opens NotificationActivity with the message as an extra. SINGLE_TOP with CLEAR_TOP
	 * reuses an instance already on top instead of stacking a new one.
	 */
	private static void generateNotification(Context context, String message) 
	{	
		Log.v(CommonUtilities.TAG,"message");
		int icon = R.drawable.app_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();	
		notification.when=when;
		notification.icon=icon;

		Intent notificationIntent = new Intent(context,	NotificationActivity.class);
		notificationIntent.putExtra("message", message);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
		// tapping an older notification still delivers the newest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		notification.extras.putCharSequence(Notification.EXTRA_TITLE, message);
		notification.contentIntent = pendingIntent;
		// Auto-cancel removes the notification once tapped, and the defaults add the system sound
		// and vibration.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(1, notification);
	}

	/**
	 * Built the same way as the message notification, but it opens MainActivity without extras,
	 * and the update text is used only as the title.
	 */
	private static void generateUpdateNotification(Context context, String update) 
	{
		Log.v(CommonUtilities.TAG,"update");
		int icon = R.drawable.app_icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();	
		notification.when=when;
		notification.icon=icon;

		Intent notificationIntent = new Intent(context,	MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,1, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		notification.extras.putCharSequence(Notification.EXTRA_TITLE, update);
		notification.contentIntent = pendingIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(1, notification);
	}
}
