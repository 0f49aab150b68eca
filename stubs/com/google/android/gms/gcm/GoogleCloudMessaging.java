/*
 * Stand-in for Google's push client (Google Play services), which is not to be had here. The app
 * only declares fields of this type, so the class is empty.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
