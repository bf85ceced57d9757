/*
 * Drives registration and login through the real screens against the stub server. It checks what
 * each screen shows, what the server keeps for the member and the single user row the phone
 * stores. Helpers type into fields, click and then advance Robolectric's main looper so posted
 * work and dialog clicks run before the next check. pick, area and ok act on whichever dialog
 * opened last, so each must follow the click that opens its dialog. Members creates the accounts
 * needed by the login, turn-taking and taken-email cases.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginRegisterTest extends AppTestBase {

	/**
	 * Checks that the intent targets the expected screen before building it, so a wrong route
	 * fails here with a clear message instead of a bad cast later.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		// Works for EditText as well, since EditText is a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// 100 ms of looper time lets click handlers that post work (toasts, dialogs, started
		// activities) finish before the test reads the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps one entry of the list dialog just opened. */
	private static void pick(int index) {
		// Raises an error if no alert dialog has been shown yet.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Chooses province, city (and area, when the city has some) by position in the area dialog. */
	private static AlertDialog area(int province, int city, int area) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = { R.id.spinner_area_province, R.id.spinner_area_city, R.id.spinner_area_area };
		int[] picks = { province, city, area };
		// A negative pick ends the loop, so later spinners keep what the dialog filled in; each
		// selection is idled so the next spinner is refilled for it before it is set. Example:
		// area(0, 0, -1) sets only province and city.
		for (int i = 0; i < 3 && picks[i] >= 0; i++) {
			((Spinner) dialog.findViewById(ids[i])).setSelection(picks[i]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return dialog;
	}

	/** Taps the dialog's OK button (its click arrives through the main looper). */
	private static void ok(android.app.Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() runs the posted click so the dialog's listener writes its choice back to the
		// screen before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored member rows, each as its nine columns. */
	private static java.util.List<String[]> storedUsers() {
		UserDBHelper udb = new UserDBHelper(RuntimeEnvironment.getApplication(), "user", null, 1);
		Cursor c = udb.select();
		java.util.List<String[]> rows = new java.util.ArrayList<String[]>();
		while (c.moveToNext()) {
			String[] row = new String[9];
			for (int i = 0; i < 9; i++) {
				row[i] = c.getString(i);
			}
			rows.add(row);
		}
		c.close();
		udb.close();
		return rows;
	}

	private static String[] storedUser() {
		java.util.List<String[]> rows = storedUsers();
		// Requiring exactly one row is how the tests show that each login replaced the member
		// stored before.
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void newMemberRegistersThroughTheThreeScreensAndLogsInToTheTabs() throws Exception {
		String email = newEmail();
		LoginActivity start = open(LoginActivity.class, LoadingActivityTest.launch());
		click(start, R.id.register_btn);
		RegisterFirstActivity first = open(RegisterFirstActivity.class, shadowOf(start).getNextStartedActivity());
		type(first, R.id.register_email_et, email);
		type(first, R.id.register_pw_et, "secret88");
		click(first, R.id.register_first_next);

		RegisterSecondActivity second = open(RegisterSecondActivity.class, shadowOf(first).getNextStartedActivity());
		click(second, R.id.register_sex_tv);
		pick(1);
		click(second, R.id.register_birthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so (1992, 6, 15) shows as 1992-7-15 and reaches the
		// server as month 7.
		date.updateDate(1992, 6, 15);
		ok(date);
		click(second, R.id.register_area);
		// Province position 4, city 0 and area 1 read 广东,广州,越秀区 in the assertion below.
		ok(area(4, 0, 1));
		click(second, R.id.register_height);
		// Heights start at 140 (position 0 gives 140 in the municipality test), so position 25 is
		// 165cm.
		pick(25);
		click(second, R.id.register_degree);
		pick(2);
		click(second, R.id.register_income);
		pick(0);
		click(second, R.id.register_marriage);
		pick(1);
		assertEquals("女 1992-7-15 广东,广州,越秀区 165cm 本科 学生或暂无 离异",
				text(second, R.id.register_sex_tv) + " " + text(second, R.id.register_birthday_tv) + " "
						+ text(second, R.id.register_area_tv) + " " + text(second, R.id.register_height_tv) + " "
						+ text(second, R.id.register_degree_tv) + " " + text(second, R.id.register_income_tv) + " "
						+ text(second, R.id.register_marriage_tv));
		click(second, R.id.register_second_next);

		final RegisterThirdActivity third = open(RegisterThirdActivity.class, shadowOf(second).getNextStartedActivity());
		type(third, R.id.register_nickname_et, "小雨");
		type(third, R.id.register_qq_et, "123456");
		click(third, R.id.register_third_complete);
		// Registration answers asynchronously, so the toast is checked only once the next screen
		// has been queued.
		waitUntil(() -> shadowOf(third).peekNextStartedActivity() != null);
		assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
		JSONObject m = null;
		// Finds the new member by username; m stays null, and the next assertion fails, if the
		// server kept none.
		for (JSONObject each : Store.allMembers()) {
			m = email.equals(each.getString("username")) ? each : m;
		}
		// The server stores sex as w for the second choice, the birthday as separate year, month
		// and day, and the QQ choice as contact_type qq with the typed number; the other values
		// are the codes it kept for these picks.
		assertEquals("secret88 w 1992 7 15 165 3 8 75 76 1002 2 小雨 qq 123456",
				m.getString("password") + " " + m.getString("sex") + " " + m.getString("year") + " " + m.getString("month")
						+ " " + m.getString("day") + " " + m.getString("height") + " " + m.getString("degree") + " "
						+ m.getString("income") + " " + m.getString("province") + " " + m.getString("city") + " "
						+ m.getString("area") + " " + m.getString("marriage") + " " + m.getString("nickname") + " "
						+ m.getString("contact_type") + " " + m.getString("contact"));

		// the login screen comes filled with the new credentials
		final LoginActivity login = open(LoginActivity.class, shadowOf(third).getNextStartedActivity());
		assertEquals(email, text(login, R.id.login_email_et));
		assertEquals("secret88", text(login, R.id.login_pw_et));
		click(login, R.id.login_btn);
		// Login finishes its screen only after the server has answered, so the test waits for that
		// instead of a fixed delay.
		waitUntil(() -> login.isFinishing());
		assertEquals(IndexActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		String[] c = storedUser();
		// Columns 1 to 6 hold the email, the password, the access key and uid the server issued,
		// the sex and, for a member without a photo, Store.NOLOGO.
		assertEquals(email + " secret88 " + m.getString("accesskey") + " " + m.getString("uid") + " w " + Store.NOLOGO,
				c[1] + " " + c[2] + " " + c[3] + " " + c[4] + " " + c[5]
						+ " " + c[6]);
		JSONObject searchindex = new JSONObject(c[7]).getJSONObject("searchindex");
		// The searchindex JSON carries the province and city codes from registration and shows no
		// photos yet.
		assertEquals("75 76 0 " + Store.NOLOGO, searchindex.getString("province") + " " + searchindex.getString("city")
				+ " " + searchindex.getInt("photocount") + " " + searchindex.getString("photo"));
		assertEquals("0", c[8]);
	}

	@Test
	public void twoMembersLogInInTurnAndEachIsTheOneStored() throws Exception {
		String a = newEmail(), b = newEmail();
		// Registered over HTTP, so only the login goes through the screens.
		Members.register(a, "pwaaaa11", "m", "1", "2", "阿明");
		Members.register(b, "pwbbbb22", "w", "95", "96", "小红");
		// Each Members.login deletes the stored row first, so after B logs in only B's row
		// remains.
		String uidA = Members.login(a, "pwaaaa11");
		String firstKey = Store.member(uidA).getString("accesskey");
		String uidB = Members.login(b, "pwbbbb22");
		assertNotEquals(uidA, uidB);
		String[] c = storedUser();
		assertEquals(b + " w " + Store.member(uidB).getString("accesskey") + " 95 96",
				c[1] + " " + c[5] + " " + c[3] + " "
						+ new JSONObject(c[7]).getJSONObject("searchindex").getString("province") + " "
						+ new JSONObject(c[7]).getJSONObject("searchindex").getString("city"));

		// logging in again issues a fresh access key
		assertEquals(uidA, Members.login(a, "pwaaaa11"));
		c = storedUser();
		assertEquals(Store.member(uidA).getString("accesskey"), c[3]);
		// A repeated login by A must replace the key kept on the phone with the new one the server
		// issued.
		assertNotEquals(firstKey, c[3]);
		assertEquals("m", c[5]);
	}

	@Test
	public void registrationRefusesEmptyEmailShortPasswordMissingChoiceBadQqAndATakenEmail() throws Exception {
		// Runs start-up as a fresh install would; the registration screens are then built directly
		// without extras.
		LoadingActivityTest.launch();
		RegisterFirstActivity first = Robolectric.buildActivity(RegisterFirstActivity.class).setup().get();
		click(first, R.id.register_first_next);
		// Checked before the password, so an empty email is reported first.
		assertEquals("邮箱不能为空", ShadowToast.getTextOfLatestToast());
		type(first, R.id.register_email_et, "new@test.example");
		type(first, R.id.register_pw_et, "abc12");
		click(first, R.id.register_first_next);
		// Five characters is below the 6 to 24 range, so the first screen stays put.
		assertEquals("密码长度为6-24位", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(first).getNextStartedActivity());

		// Nothing chosen yet, so sex is the first choice reported missing.
		RegisterSecondActivity second = Robolectric.buildActivity(RegisterSecondActivity.class).setup().get();
		click(second, R.id.register_second_next);
		assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(second).getNextStartedActivity());

		String taken = newEmail();
		Members.register(taken, "secret88", "m", "1", "2", "先来");
		// The third screen gets only the extras it needs to submit: a taken email, another
		// password and a sex.
		Intent extras = new Intent().putExtra("email", taken).putExtra("pw", "other999").putExtra("sex", "w");
		final RegisterThirdActivity third = Robolectric.buildActivity(RegisterThirdActivity.class, extras).setup().get();
		type(third, R.id.register_nickname_et, "后到");
		type(third, R.id.register_qq_et, "12a45");
		click(third, R.id.register_third_complete);
		// 12a45 contains a letter; the screen rejects it itself, so the toast is there without
		// waiting.
		assertEquals("QQ号为5-10位数字", ShadowToast.getTextOfLatestToast());
		type(third, R.id.register_qq_et, "12345");
		click(third, R.id.register_third_complete);
		// A valid number passes the screen's check and reaches the server, whose refusal arrives
		// later, hence the wait.
		waitUntil(() -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(third).getNextStartedActivity());
		int same = 0;
		for (JSONObject m : Store.allMembers()) {
			same += taken.equals(m.getString("username")) ? 1 : 0;
		}
		// The server still holds exactly one member with that email.
		assertEquals(1, same);
	}

	@Test
	public void municipalityHasNoAreaAndChangingProvinceRefillsTheCities() throws Exception {
		LoadingActivityTest.launch();
		RegisterSecondActivity second = Robolectric.buildActivity(RegisterSecondActivity.class,
				new Intent().putExtra("email", "x@test.example").putExtra("pw", "secret88")).setup().get();
		click(second, R.id.register_area);
		// Province 5 and city 1 give 宁波; that city hides the area spinner, so the third pick
		// changes nothing shown.
		AlertDialog dialog = area(5, 1, 1);
		assertEquals("宁波", ((Spinner) dialog.findViewById(R.id.spinner_area_city)).getSelectedItem().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.spinner_area_area).getVisibility());
		// Province 0 refills the second spinner and leaves no area, so the text has two parts:
		// 北京,东城区.
		ok(area(0, 0, -1));
		assertEquals("北京,东城区", text(second, R.id.register_area_tv));
		// The first entry of each list and the date picker's default are enough to leave the
		// screen.
		for (int id : new int[] { R.id.register_sex_tv, R.id.register_birthday, R.id.register_height, R.id.register_degree,
				R.id.register_income, R.id.register_marriage }) {
			click(second, id);
			if (id == R.id.register_birthday) {
				// Accepts the picker's default date unchanged.
				ok(ShadowDialog.getLatestDialog());
			} else {
				pick(0);
			}
		}
		click(second, R.id.register_second_next);
		Intent next = shadowOf(second).getNextStartedActivity();
		// Position 0 of each list gives sex m and height 140, the date picker defaults to
		// 1990-1-1, and province 1 is 北京 as seeded.
		assertEquals("x@test.example secret88 m 1990 1 1 140 1 8 1 2 1",
				next.getStringExtra("email") + " " + next.getStringExtra("pw") + " " + next.getStringExtra("sex") + " "
						+ next.getStringExtra("birthday_year") + " " + next.getStringExtra("birthday_month") + " "
						+ next.getStringExtra("birthday_day") + " " + next.getStringExtra("height") + " "
						+ next.getStringExtra("degree") + " " + next.getStringExtra("income") + " "
						+ next.getStringExtra("province") + " " + next.getStringExtra("city") + " "
						+ next.getStringExtra("marriage"));
		// A choice without an area sends no area extra at all, not an empty one.
		assertFalse(next.hasExtra("area"));
	}

	@Test
	public void loginRefusesAnEmptyPasswordAWrongPasswordAndAnUnknownEmail() throws Exception {
		String email = newEmail();
		Members.register(email, "right123", "w", "75", "77", "小林");
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_email_et, email);
		click(login, R.id.login_btn);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// Each case types both fields and waits for its own toast, because the server answers
		// asynchronously.
		String[][] tries = { { email, "wrong123", "密码错误" }, { newEmail(), "right123", "该邮箱尚未注册" } };
		for (final String[] t : tries) {
			type(login, R.id.login_email_et, t[0]);
			type(login, R.id.login_pw_et, t[1]);
			click(login, R.id.login_btn);
			waitUntil(() -> t[2].equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// Refused logins leave no member row on the phone.
		assertEquals(0, storedUsers().size());
	}
}
