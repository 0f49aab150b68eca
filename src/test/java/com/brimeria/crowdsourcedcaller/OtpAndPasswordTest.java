/*
 * Robolectric tests of the OTP and change-password screens. They check what each screen sends, how
 * each service reply is shown, which screen follows, and the checks made before any request.
 */
package com.brimeria.crowdsourcedcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class OtpAndPasswordTest extends ServiceTestBase 
{
	private OTPActivity verify(String otp) 
	{
		OTPActivity screen = open(OTPActivity.class);
		type(screen, R.id.otpnumber, otp);
		screen.findViewById(R.id.otpButton).performClick();
		runTasks();
		return screen;
	}

	@Test
	public void verifiedOtpShowsTheServiceMessage() 
	{
		prefs().edit().putString("device_id", "dev-1").commit();
		// The reply is a status and a message split by "@@@". The message part is what the next
		// screen shows.
		replies.put("verifyUser", "1@@@Your account is verified.");
		OTPActivity screen = verify("4321");
		assertTrue(sent.get("verifyUser").contains("\"otp\":\"4321\""));
		assertTrue(sent.get("verifyUser").contains("\"device_id\":\"dev-1\""));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(AddUserActivity.class.getName(), next.getComponent().getClassName());

		AddUserActivity done = open(AddUserActivity.class, next);
		assertEquals("Your account is verified.", ((TextView) done.findViewById(R.id.msg)).getText().toString());
		done.onBackPressed();
		// AddUserActivity's parent is MainActivity, so back starts the launcher.
		assertEquals("MainActivity", started(done));
	}

	@Test
	public void wrongBlankOrOfflineOtpIsTold() 
	{
		// A status of 2 is expected to give the invalid OTP alert and to re-enable the button.
		replies.put("verifyUser", "2");
		OTPActivity screen = verify("1111");
		assertEquals("Please Enter a Valid OTP Number.", alert());
		assertTrue(screen.findViewById(R.id.otpButton).isEnabled());

		// The blank and offline checks run before any request, so they need no runTasks.
		type(screen, R.id.otpnumber, "");
		screen.findViewById(R.id.otpButton).performClick();
		assertEquals("You can not leave OTP field Blank.", alert());
		offline();
		screen.findViewById(R.id.otpButton).performClick();
		assertEquals("There is no Internet Connection.", alert());
	}

	private ChangePwdActivity change(String old, String pwd, String retype) 
	{
		loggedIn(5, 12);
		ChangePwdActivity screen = open(ChangePwdActivity.class);
		type(screen, R.id.oldpwd, old);
		type(screen, R.id.newpwd, pwd);
		type(screen, R.id.retypenewpwd, retype);
		screen.findViewById(R.id.chngpwdButton).performClick();
		runTasks();
		return screen;
	}

	@Test
	public void changedPasswordReturnsToTheDashboard() 
	{
		replies.put("changePassword", "1");
		ChangePwdActivity screen = change("secret1", "secret2", "secret2");
		// id_user is sent as a number, taken from the saved user 5.
		assertTrue(sent.get("changePassword").contains("\"id_user\":5"));
		assertTrue(sent.get("changePassword").contains("\"new_pwd\":\"secret2\""));
		// Success shows a dialog whose OK button leads back to the dashboard.
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your password changed succesfully.", shadowOf(done).getMessage().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals("InitialActivity", started(screen));
	}

	@Test
	public void refusedOrMismatchedPasswordIsTold() 
	{
		// A reply other than "1" is shown to the user as it stands.
		replies.put("changePassword", "Old password is wrong.");
		ChangePwdActivity screen = change("bad", "secret2", "secret2");
		assertEquals("Old password is wrong.", alert());

		// A mismatched retype is caught on the screen, and no request is sent.
		type(screen, R.id.retypenewpwd, "secret3");
		screen.findViewById(R.id.chngpwdButton).performClick();
		assertEquals("Please enter confirm password same as password.", alert());
	}
}
