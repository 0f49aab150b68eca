/*
 * Shared constants, namely the log tag, the server base URL that request paths are appended to,
 * and the sender ID handed to the push service, plus a helper that broadcasts a message string
 * under a fixed action.
 */
package com.brimeria.crowdsourcedcaller;

import android.content.Context;
import android.content.Intent;

public class CommonUtilities 
{
	static final String TAG = "CrowdSourcedCaller";

	public static String BASE_URL = "https://callerservice.example/aapkacaller/";

	static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final Integer CANDIAL = 8;

	public static final Integer USERCREATE = 4;

	static void displayMessage(Context context, String message) 
	{
		Intent intent = new Intent("com.brimeria.aapkacall");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
