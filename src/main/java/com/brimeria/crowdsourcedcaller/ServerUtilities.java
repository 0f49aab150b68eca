package com.brimeria.crowdsourcedcaller;

import android.content.Context;
import android.util.Log;

/**
 * Keeps the push registration id under device_id, which registration, OTP and login send to the
 * service.
 */
public final class ServerUtilities 
{
	private static final String MyPREFERENCES = "AAPKACALL";

	static void register(Context context, String name, String regId) 
	{
		Log.v(CommonUtilities.TAG, "registering device (" + name + ")");
		context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit().putString("device_id", regId).commit();
	}

	static void unregister(Context context, String regId) 
	{
		Log.v(CommonUtilities.TAG, "unregistering device");
		context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit().remove("device_id").commit();
	}
}
