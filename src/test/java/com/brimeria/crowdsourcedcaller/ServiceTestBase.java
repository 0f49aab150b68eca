package com.brimeria.crowdsourcedcaller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Serves the caller service's replies from a local HTTP server that BASE_URL points at, and runs
 * the screens' AsyncTasks when a test says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase 
{
	/** Reply by path under crowdcaller/; a path with none answers 404. */
	final Map<String, String> replies = new ConcurrentHashMap<String, String>();
	/** The decoded form body that each path was sent. */
	final Map<String, String> sent = new ConcurrentHashMap<String, String>();
	final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService executor = new PausedExecutorService();
	private HttpServer server;

	@Before
	public void startService() throws IOException 
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/aapkacaller/crowdcaller/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/aapkacaller/crowdcaller/".length());
			sent.put(path, URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8), UTF_8));
			String reply = replies.get(path);
			byte[] body = (reply == null ? "" : reply).getBytes(UTF_8);
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) 
			{
				out.write(body);
			}
		});
		server.start();
		CommonUtilities.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/aapkacaller/";
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void stopService() 
	{
		server.stop(0);
		executor.shutdownNow();
	}

	/** Runs the queued AsyncTasks, and what they post to the main thread, until none is left. */
	void runTasks() 
	{
		do 
		{
			shadowOf(Looper.getMainLooper()).idle();
		} while (executor.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Activity> T open(Class<T> screen, Intent intent) 
	{
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		runTasks();
		return activity;
	}

	<T extends Activity> T open(Class<T> screen) 
	{
		return open(screen, new Intent(app, screen));
	}

	static void type(Activity screen, int id, String text) 
	{
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Saves a logged-in user as the login screen does. */
	void loggedIn(int id_user, int user_type) 
	{
		prefs().edit().putInt("id_user", id_user).putInt("user_type", user_type).commit();
	}

	/** Keeps the user in the local table, as the login screen does. */
	void storedUser(int id_user) 
	{
		SQLiteDatabase db = app.openOrCreateDatabase("csc.sqlite", Context.MODE_PRIVATE, null);
		db.execSQL("INSERT INTO user (id_user) VALUES (?)", new Object[] { id_user });
		db.close();
	}

	SharedPreferences prefs() 
	{
		return app.getSharedPreferences("AAPKACALL", Context.MODE_PRIVATE);
	}

	void offline() 
	{
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	String alert() 
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The screen that the given one started last, by class name. */
	String started(Activity activity) 
	{
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getShortClassName().replaceFirst("^\\.", "");
	}
}
