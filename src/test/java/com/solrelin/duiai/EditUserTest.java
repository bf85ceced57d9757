/*
 * Drives the real edit screens under Robolectric against the stub backend. Each test registers and
 * logs in a new member, opens UserActivity in edit mode and reaches an edit screen by a labelled
 * button or a profile row. It changes values through list dialogs, spinner dialogs or text fields
 * and saves, then reopens the screens and the profile to check the stored values. Helpers wait on
 * the main looper until a view shows an expected text, because loading and saving run in the
 * background.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrelin.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Editing my data from the me tab: details and company name, partner requirements, QQ contact. */
public class EditUserTest extends AppTestBase {

	/**
	 * One password serves registration and the later re-login.
	 */
	private static final String PW = "secret1";

	/**
	 * The current test's me tab, set by meInEditMode; open taps its buttons and reads the intents
	 * it starts.
	 */
	private UserActivity me;

	/** A new member (广东广州, 170cm, 本科, 2000~5000元, QQ 12345678) on the me tab, in edit mode; answers their uid. */
	private String meInEditMode() throws Exception {
		String email = newEmail();
		// Province 75 and city 76 are the codes that read back as 广东广州, which the requirement test
		// relies on.
		Members.register(email, PW, "w", "75", "76", "小美");
		String uid = Members.login(email, PW);
		me = openMe();
		me.findViewById(R.id.edit_button).performClick();
		return uid;
	}

	private static UserActivity openMe() throws Exception {
		final UserActivity a = Robolectric.buildActivity(UserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup().get();
		// setup runs create, start and resume; the title equals the nickname only after background
		// loading fills it.
		waitUntil(() -> text(a, R.id.profile_title).equals("小美"));
		return a;
	}

	/** Taps the me tab's button with this label and waits until the edit screen it opens has loaded. */
	private <T extends Activity> T open(String button, Class<T> type, final int id, final String loaded) throws Exception {
		tap(me.getWindow().getDecorView(), button);
		// getNextStartedActivity removes the intent it returns, so each open reads the one its own
		// tap started.
		Intent intent = shadowOf(me).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return load(type, intent, id, loaded);
	}

	private static <T extends Activity> T load(Class<T> type, Intent intent, final int id, final String loaded) throws Exception {
		final T a = Robolectric.buildActivity(type, intent).setup().get();
		waitUntil(() -> text(a, id).equals(loaded));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the view showing this text (the buttons carry no id). */
	private static boolean tap(View v, String label) {
		// Depth-first over the view tree; the first TextView, Buttons included, whose text equals
		// the label is clicked.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (tap(((ViewGroup) v).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Advancing the looper 100 ms lets the dialog or screen the click posts appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps one entry of the list dialog just opened. */
	private static void pick(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/** Sets the spinners of the dialog just opened by position (-1 leaves one) and taps 确定. */
	private static void spinners(int[] ids, int... picks) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < picks.length; i++) {
			if (picks[i] >= 0) {
				((Spinner) dialog.findViewById(ids[i])).setSelection(picks[i]);
				// Looper time after each pick lets dependent spinners, such as the city list after
				// a province, refresh before the next position is set.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final int[] AGE = { R.id.spinner_age_min, R.id.spinner_age_max };
	/**
	 * Ids are in the order spinners reads the picks.
	 */
	private static final int[] AREA = { R.id.spinner_area_province, R.id.spinner_area_city, R.id.spinner_area_area };

	/** Taps 保存 on a screen that closes with 资料修改成功 once the server took it. */
	private static void save(final Activity a) throws Exception {
		tap(a.getWindow().getDecorView(), "保存");
		// isFinishing only turns true after the server accepts the save.
		waitUntil(() -> a.isFinishing());
		assertEquals("资料修改成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailsAndCompanyNameSaveShowAgainAndOnTheProfile() throws Exception {
		meInEditMode();
		// base1 showing 170cm marks the screen as loaded.
		EditUserInfoActivity e = open("编辑资料", EditUserInfoActivity.class, R.id.base1, "170cm");
		assertEquals("广东广州", text(e, R.id.base2));
		assertEquals("2000~5000元", text(e, R.id.base3));
		assertEquals("本科", text(e, R.id.base5));
		// 未婚 and 未填 are what fields left open at registration show.
		assertEquals("未婚", text(e, R.id.living3));
		assertEquals("未填", text(e, R.id.work3));
		assertEquals("未填", text(e, R.id.personal1));

		click(e, R.id.base5);
		// Index 3 of the degree list is 硕士.
		pick(3);
		assertEquals("硕士", text(e, R.id.base5));
		click(e, R.id.work3);
		// The company screen is started for a result; the test builds it from that intent and
		// hands its result back below.
		ShadowActivity.IntentForResult asked = shadowOf(e).getNextStartedActivityForResult();
		EditCompanyNameActivity c = Robolectric.buildActivity(EditCompanyNameActivity.class, asked.intent).setup().get();
		assertEquals("更改公司名称", text(c, R.id.editname_title));
		assertEquals("", text(c, R.id.company_name));
		((EditText) c.findViewById(R.id.company_name)).setText("对爱科技");
		tap(c.getWindow().getDecorView(), "保存");
		assertTrue(c.isFinishing());
		// Passing the result code and data back puts the new name into work3 before saving.
		shadowOf(e).receiveResult(asked.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		assertEquals("对爱科技", text(e, R.id.work3));
		save(e);

		// A second screen loads from the server, showing the save held.
		EditUserInfoActivity again = open("编辑资料", EditUserInfoActivity.class, R.id.base1, "170cm");
		assertEquals("硕士", text(again, R.id.base5));
		assertEquals("对爱科技", text(again, R.id.work3));
		// the company name screen opens with the stored name
		click(again, R.id.work3);
		c = Robolectric.buildActivity(EditCompanyNameActivity.class, shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("对爱科技", text(c, R.id.company_name));

		UserActivity shown = openMe();
		assertEquals("对爱科技", text(shown, R.id.profile_work3));
		assertEquals("硕士", text(shown, R.id.profile_degree));
	}

	@Test
	public void requirementsSaveShowAgainAndOnTheProfileAndAWrongAgeRangeIsRefused() throws Exception {
		meInEditMode();
		EditMarrayreqActivity r = open("择偶要求", EditMarrayreqActivity.class, R.id.marrayreq_age, "不限");
		assertEquals("不限", text(r, R.id.marrayreq_area));
		assertEquals("不限", text(r, R.id.marrayreq_degree));

		click(r, R.id.marrayreq_age);
		// A minimum above the maximum is refused with a toast, and the age stays 不限.
		spinners(AGE, 13, 8); // 30岁 ~ 25岁
		assertEquals("重新选择年龄", ShadowToast.getTextOfLatestToast());
		assertEquals("不限", text(r, R.id.marrayreq_age));
		click(r, R.id.marrayreq_age);
		spinners(AGE, 8, 13);
		assertEquals("25岁~30岁", text(r, R.id.marrayreq_age));
		click(r, R.id.marrayreq_area);
		spinners(AREA, 5, 1); // 浙江 杭州
		assertEquals("浙江杭州", text(r, R.id.marrayreq_area));
		click(r, R.id.marrayreq_degree);
		// Index 3 of this list reads back as 本科.
		pick(3);
		click(r, R.id.marrayreq_income);
		pick(4);
		assertEquals("5000~10000元", text(r, R.id.marrayreq_income));
		save(r);

		// The reopened screen shows the stored range as 25~30, without the 岁 shown right after
		// picking.
		r = open("择偶要求", EditMarrayreqActivity.class, R.id.marrayreq_age, "25~30");
		assertEquals("浙江杭州", text(r, R.id.marrayreq_area));
		assertEquals("本科", text(r, R.id.marrayreq_degree));
		assertEquals("5000~10000元", text(r, R.id.marrayreq_income));
		// An untouched requirement stays 不限.
		assertEquals("不限", text(r, R.id.marrayreq_house));
		// the age picker opens at the stored range
		click(r, R.id.marrayreq_age);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("25岁", ((Spinner) dialog.findViewById(R.id.spinner_age_min)).getSelectedItem());
		assertEquals("30岁", ((Spinner) dialog.findViewById(R.id.spinner_age_max)).getSelectedItem());

		UserActivity shown = openMe();
		assertEquals("25岁~30岁", text(shown, R.id.profile_marrayreq_age));
		assertEquals("浙江杭州", text(shown, R.id.profile_marrayreq_area));
		assertEquals("本科", text(shown, R.id.profile_marrayreq_degree));
	}

	/** Requirements left open (不限) read back as 不限, a province without a city too. */
	@Test
	public void openRequirementsReadBackAsNoLimit() throws Exception {
		meInEditMode();
		EditMarrayreqActivity r = open("择偶要求", EditMarrayreqActivity.class, R.id.marrayreq_age, "不限");
		click(r, R.id.marrayreq_age);
		// The unset maximum keeps the spinner's opening position, which is saved and shown as 不限.
		spinners(AGE, 13, -1); // 30岁 ~ 不限
		click(r, R.id.marrayreq_area);
		spinners(AREA, 4, 0); // 广东 不限
		save(r);

		// A province chosen with city 不限 reads back as the province alone.
		r = open("择偶要求", EditMarrayreqActivity.class, R.id.marrayreq_age, "30~不限");
		assertEquals("广东", text(r, R.id.marrayreq_area));
		UserActivity shown = openMe();
		assertEquals("30岁~不限", text(shown, R.id.profile_marrayreq_age));
		assertEquals("广东", text(shown, R.id.profile_marrayreq_area));
	}

	@Test
	public void qqAndViewsSaveAndShowAgainAndABadQqShowsTheServersMessage() throws Exception {
		meInEditMode();
		final EditContactActivity q = open("联系方式", EditContactActivity.class, R.id.contact_qq_et, "12345678");
		// The view setting opens at 5 for a new member.
		assertEquals("5", text(q, R.id.contact_qq_view_tv));

		((EditText) q.findViewById(R.id.contact_qq_et)).setText("12a45");
		tap(q.getWindow().getDecorView(), "保存");
		// The server refuses the malformed number and its message shows as a toast; the screen
		// stays open.
		waitUntil(() -> "QQ号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) q.findViewById(R.id.contact_qq_et)).setText("87654321");
		click(q, R.id.contact_qq_view_tv);
		pick(3);
		// Index 3 of the view list is 10.
		assertEquals("10", text(q, R.id.contact_qq_view_tv));
		tap(q.getWindow().getDecorView(), "保存");
		// This save leaves the screen open, so the wait is on the progress dialog closing rather
		// than on isFinishing.
		waitUntil(() -> !progress().isShowing());
		assertEquals("87654321", text(q, R.id.contact_qq_et));

		EditContactActivity again = open("联系方式", EditContactActivity.class, R.id.contact_qq_et, "87654321");
		assertEquals("10", text(again, R.id.contact_qq_view_tv));
	}

	private static ProgressDialog progress() {
		// Keeps the last ProgressDialog shown, or null when none was shown.
		ProgressDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog) {
				found = (ProgressDialog) d;
			}
		}
		return found;
	}

	/** The profile's rows open the screen with a picker at the stored value; an area left from the old city goes. */
	@Test
	public void pickersOpenedFromTheProfileStartAtTheStoredValueAndAStaleAreaIsDropped() throws Exception {
		meInEditMode();
		// Row rl1 opens the screen for a result with the height list already up.
		me.findViewById(R.id.rl1).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(me).getNextStartedActivityForResult();
		EditUserInfoActivity e = load(EditUserInfoActivity.class, asked.intent, R.id.base1, "170cm");
		// Checked position 30 holds 170, so index i is 140 + i cm, and pick 40 gives 180cm.
		assertEquals(30, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition()); // 170
		pick(40);
		assertEquals("180cm", text(e, R.id.base1));
		save(e);
		// Handing RESULT_OK back makes the me tab reload its profile.
		shadowOf(me).receiveResult(asked.intent, Activity.RESULT_OK, null);
		waitUntil(() -> text(me, R.id.profile_height).equals("180cm"));

		me.findViewById(R.id.rl2).performClick();
		e = load(EditUserInfoActivity.class, shadowOf(me).getNextStartedActivityForResult().intent, R.id.base1, "180cm");
		spinners(AREA, -1, 1, 1); // 广东 深圳 南山区
		// While editing, the names are joined with commas; after a reload the stored value shows
		// them joined without a separator.
		assertEquals("广东,深圳,南山区", text(e, R.id.base2));
		save(e);
		e = open("编辑资料", EditUserInfoActivity.class, R.id.base1, "180cm");
		assertEquals("广东深圳南山区", text(e, R.id.base2));
		click(e, R.id.base2);
		// Moving to a city without areas drops the 南山区 stored before.
		spinners(AREA, -1, 2); // 珠海 has no areas
		assertEquals("广东,珠海", text(e, R.id.base2));
		save(e);
		e = open("编辑资料", EditUserInfoActivity.class, R.id.base1, "180cm");
		assertEquals("广东珠海", text(e, R.id.base2));
	}

	/** Requirements the server holds down to a district show, and save back, their province and city. */
	@Test
	public void requirementsHeldDownToADistrictShowAndSaveTheirCity() throws Exception {
		// The stub store is edited directly so the requirement holds an area code the screens
		// never set.
		Store.member(meInEditMode()).put("marray_req", new JSONObject().put("province", "75").put("city", "76").put("area", "1001"));
		save(open("择偶要求", EditMarrayreqActivity.class, R.id.marrayreq_area, "广东广州"));
		assertEquals("广东广州", text(openMe(), R.id.profile_marrayreq_area));
	}

	/** A save the server refuses (the member has logged in again since the screen opened) shows its message. */
	@Test
	public void aRefusedRequirementsSaveShowsTheServersMessage() throws Exception {
		String uid = meInEditMode();
		EditMarrayreqActivity r = open("择偶要求", EditMarrayreqActivity.class, R.id.marrayreq_age, "不限");
		// Logging in again invalidates the access key the open screen holds, so the server refuses
		// its save.
		Members.login(Store.member(uid).getString("username"), PW);
		tap(r.getWindow().getDecorView(), "保存");
		waitUntil(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog is hidden once the refusal arrives.
		assertFalse(progress().isShowing());
	}
}
