/*
 * Turns the HTTP client's cookies into a JSON array string under one preference key, and back
 * again. A caller saves after a request and loads before the next, and each save replaces the
 * whole list.
 */
package com.brimeria.crowdsourcedcaller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the service's cookies in the shared preferences, so that the session of one request
 * carries over to the next.
 */
public class CommonUtils 
{
	private final String MyPREFERENCES = "AAPKACALL";
	private static final String COOKIES = "cookies";
	private Context context;

	public CommonUtils(Context context) 
	{
		this.context = context;
	}

	/**
	 * Returns the saved cookies, or null when none were saved.
	 */
	public List<Cookie> loadSharedPreferencesCookie() 
	{
		// Null when nothing was ever saved.
		String saved = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getString(COOKIES, null);
		if (saved == null) 
		{
			return null;
		}
		List<Cookie> cookies = new ArrayList<Cookie>();
		try 
		{
			// Each element is one object with name and value, plus domain, path and expiry when
			// they were present.
			JSONArray array = new JSONArray(saved);
			for (int i = 0; i < array.length(); i++) 
			{
				JSONObject o = array.getJSONObject(i);
				BasicClientCookie cookie = new BasicClientCookie(o.getString("name"), o.getString("value"));
				cookie.setDomain(o.optString("domain", null));
				cookie.setPath(o.optString("path", null));
				// Expiry is stored as milliseconds since the epoch, as Date.getTime gives it, and
				// cookies saved without one stay session cookies.
				if (o.has("expiry")) 
				{
					cookie.setExpiryDate(new Date(o.getLong("expiry")));
				}
				cookies.add(cookie);
			}
		} 
		catch (JSONException e) 
		{
			// Malformed JSON drops the whole list, so callers get the same null as when nothing
			// was saved.
			return null;
		}
		return cookies;
	}

	public void saveSharedPreferencesCookies(List<Cookie> cookies) 
	{
		JSONArray array = new JSONArray();
		try 
		{
			for (Cookie cookie : cookies) 
			{
				JSONObject o = new JSONObject();
				o.put("name", cookie.getName());
				o.put("value", cookie.getValue());
				// In org.json, putting a null domain or path removes the key, so the loader's
				// optString then gives null back.
				o.put("domain", cookie.getDomain());
				o.put("path", cookie.getPath());
				if (cookie.getExpiryDate() != null) 
				{
					o.put("expiry", cookie.getExpiryDate().getTime());
				}
				array.put(o);
			}
		} 
		catch (JSONException e) 
		{
			// On a JSON error nothing is written, and the cookies saved earlier stay.
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(COOKIES, array.toString());
		// commit writes synchronously; the login task calls this on its background thread.
		editor.commit();
	}
}
