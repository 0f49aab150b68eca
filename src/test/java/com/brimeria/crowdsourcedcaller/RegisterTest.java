/*
 * Robolectric tests of RegisterActivity. They cover the state, district and assembly lists loaded
 * from the replies set before each test, and the free-text fallback. They also cover the order of
 * form checks, the mobile and email rules, the registerdata JSON and the extra permission step for
 * a logged-in user.
 */
package com.brimeria.crowdsourcedcaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

public class RegisterTest extends ServiceTestBase 
{
	/**
	 * Runs before each test. State 1 has one district with one assembly, while state 2's districts
	 * reply "0", meaning none.
	 */
	@Before
	public void places() 
	{
		replies.put("stateData", "{\"state\":[{\"id_state\":\"1\",\"state_name\":\"Karnataka\"},{\"id_state\":\"2\",\"state_name\":\"Goa\"}]}");
		replies.put("districtData/id_state/1", "{\"district\":[{\"id_district\":\"10\",\"district_name\":\"Mysuru\"}]}");
		replies.put("districtData/id_state/2", "0");
		replies.put("assemblyData/id_state/1/id_district/10", "{\"assembly\":[{\"id_assembly\":\"100\",\"assembly\":\"Chamaraja\"}]}");
	}

	private static void fillForm(RegisterActivity screen) 
	{
		type(screen, R.id.firstName, "Ravi");
		type(screen, R.id.contactnumber, "9876501234");
		type(screen, R.id.city, "Mysuru");
		type(screen, R.id.password, "secret1");
		type(screen, R.id.cpassword, "secret1");
		type(screen, R.id.referername, "Asha");
		type(screen, R.id.referernumber, "9123456780");
		((RadioButton) screen.findViewById(R.id.female)).setChecked(true);
	}

	private RegisterActivity submit(RegisterActivity screen) 
	{
		screen.findViewById(R.id.registerButton).performClick();
		runTasks();
		return screen;
	}

	@Test
	public void selfRegistrationLoadsPlacesAndOpensOtp() 
	{
		prefs().edit().putString("device_id", "dev-1").commit();
		// A reply of an id and the number split by "@@@" is expected to lead to the OTP screen.
		replies.put("register", "7@@@9876501234");
		RegisterActivity screen = open(RegisterActivity.class);
		assertEquals(2, ((Spinner) screen.findViewById(R.id.state)).getCount());
		// With the first state's single district, the assembly list already holds its one entry
		// right after opening.
		assertEquals(1, ((Spinner) screen.findViewById(R.id.assembly)).getCount());
		// The permission block stays hidden when nobody is logged in.
		assertEquals(View.GONE, screen.findViewById(R.id.linear3).getVisibility());

		fillForm(screen);
		submit(screen);
		String form = sent.get("register");
		assertTrue(form, form.startsWith("registerdata="));
		// A self registration sends id_user as the string "0" and the place ids as numbers. It
		// also sends gender F from the checked button, the saved device_id and the referrer's
		// number.
		for (String field : new String[] { "\"id_user\":\"0\"", "\"state\":1", "\"district\":10", "\"assembly\":100",
				"\"gender\":\"F\"", "\"device_id\":\"dev-1\"", "\"ref_by_phone\":\"9123456780\"" }) 
		{
			assertTrue(field, form.contains(field));
		}
		assertEquals("OTPActivity", started(screen));
	}

	@Test
	public void stateWithoutDistrictsTakesFreeText() 
	{
		replies.put("register", "0");
		RegisterActivity screen = open(RegisterActivity.class);
		((Spinner) screen.findViewById(R.id.state)).setSelection(1);
		runTasks();
		// After a "0" district reply, the district and assembly free-text rows show and the
		// district spinner row hides.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dislin).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.assemlin).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.disspilin).getVisibility());

		fillForm(screen);
		type(screen, R.id.districttxt, "North Goa");
		type(screen, R.id.assemblytxt, "Panaji");
		submit(screen);
		// The typed district is then sent as a string in place of an id.
		assertTrue(sent.get("register").contains("\"district\":\"North Goa\""));
		// A "0" register reply is expected to say that the user already exists.
		assertEquals("User Already Exists.", alert());
	}

	@Test
	public void formIsCheckedInOrder() 
	{
		RegisterActivity screen = open(RegisterActivity.class);
		// Each step fixes one field and names the next failure expected. With every field wrong,
		// the blank first name fails first. After "Ravi", the five-letter password fails the 6 to
		// 20 length, then the number starting with 0 fails, then the email. An empty email passes,
		// so the confirm password fails next, then the blank referrer name, then the five-digit
		// referrer number.
		String[][] steps = {
				{ "" + R.id.firstName, "", "Mandatory fields should not be blank" },
				{ "" + R.id.firstName, "Ravi", "Password length should be in between 6 to 20" },
				{ "" + R.id.password, "secret1", "Please give a valid Mobile Number" },
				{ "" + R.id.contactnumber, "9876501234", "Please give a valid Email ID" },
				{ "" + R.id.email, "", "Confirm Password should be same as Password" },
				{ "" + R.id.cpassword, "secret1", "Please fill up Referer Detail" },
				{ "" + R.id.referername, "Asha", "Please give a valid Mobile Number of Referer" },
		};
		fillForm(screen);
		type(screen, R.id.password, "short");
		type(screen, R.id.contactnumber, "0123456789");
		type(screen, R.id.email, "not-an-email");
		type(screen, R.id.cpassword, "other12");
		type(screen, R.id.referername, "");
		type(screen, R.id.referernumber, "12345");
		for (String[] step : steps) 
		{
			type(screen, Integer.parseInt(step[0]), step[1]);
			assertFalse(screen.checkValidation());
			assertEquals(step[2], alert());
		}
		// A valid referrer number clears the last failure, so checkValidation returns true.
		type(screen, R.id.referernumber, "9123456780");
		assertTrue(screen.checkValidation());

		// Offline, submitting shows the connection alert.
		offline();
		submit(screen);
		assertEquals("There is no Internet Connection.", alert());
	}

	@Test
	public void mobileNumberAndEmailRules() 
	{
		RegisterActivity screen = open(RegisterActivity.class);
		// Ten digits are expected, the first from 1 to 9. So 1000000000 and 9999999999 pass, while
		// a leading 0, five digits or a space fail.
		assertTrue(screen.checkMobileNumber("1000000000"));
		assertTrue(screen.checkMobileNumber("9999999999"));
		assertFalse(screen.checkMobileNumber("0999999999"));
		assertFalse(screen.checkMobileNumber("98765"));
		assertFalse(screen.checkMobileNumber("98765 4321"));
		assertTrue(RegisterActivity.isValidEmail("asha@example.org"));
		assertFalse(RegisterActivity.isValidEmail("asha@"));
		// An empty string is no valid email here, although the form itself accepts an empty email
		// field.
		assertFalse(RegisterActivity.isValidEmail(""));

		EditText number = (EditText) screen.findViewById(R.id.contactnumber);
		number.setText("12345");
		// Losing focus with an invalid number clears the field and shows an alert.
		number.getOnFocusChangeListener().onFocusChange(number, false);
		assertEquals("", number.getText().toString());
		assertEquals("Please Enter a Valid Mobile Number.", alert());
	}

	@Test
	public void loggedInUserAddsAUserWithPermissions() 
	{
		loggedIn(5, 12);
		replies.put("register", "1@@@8@@@User added.");
		RegisterActivity screen = open(RegisterActivity.class);
		// For a logged-in user the permission block shows and the linear2 block hides.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linear3).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.linear2).getVisibility());
		fillForm(screen);
		submit(screen);
		// Without the permission boxes checked, submitting stops with this alert.
		assertEquals("Please give the permisson", alert());

		((CheckBox) screen.findViewById(R.id.checkbox1)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkbox2)).setChecked(true);
		submit(screen);
		// With both boxes checked, the request carries user_type 12 and the adding user's id as
		// the string "5". Its device_id is empty, since none was saved.
		assertTrue(sent.get("register").contains("\"user_type\":12"));
		assertTrue(sent.get("register").contains("\"id_user\":\"5\""));
		assertTrue(sent.get("register").contains("\"device_id\":\"\""));
		// The "1@@@8@@@User added." reply is expected to return to the dashboard.
		assertEquals("InitialActivity", started(screen));
	}
}
