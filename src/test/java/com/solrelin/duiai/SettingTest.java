/*
 * Robolectric tests cover the settings screens and SystemNoticeService against the stub server,
 * reached through Members, Store and direct HTTPS posts. Saving on the remind screen stores a time
 * window and the notice kinds and starts the service. The tests build the service from that
 * started intent and poll the shadow notification manager, because the service asks the server on
 * its own schedule. The blacklist tests point the stub at a temporary JSON file through a system
 * property and clear it in finally. twoMembers fills me, other and otherLogin, which later steps
 * read, so it has to run first in those tests.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidquery.callback.AjaxCallback;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.stub.Store;

import org.apache.http.conn.scheme.PlainSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class SettingTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Emails of the two registered members; the blacklist file is keyed by me.
	 */
	private String me, other;
	/**
	 * other's login data, read for its accesskey and uid.
	 */
	private JSONObject otherLogin;

	@Test
	public void settingsOpensRemindDisturbAndBlacklist() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] rows = { R.id.st_remind, R.id.st_disturb, R.id.st_deader };
		Class<?>[] screens = { SetRemindActivity.class, SetDisturbActivity.class, SetDeaderActivity.class };
		// Rows and screens pair by index: each row must start its own screen.
		for (int i = 0; i < rows.length; i++) {
			setting.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void bindingScreenShowsBothStates() {
		Intent intent = new Intent(app, BindWeiboActivity.class).putExtra("isBindSina", true).putExtra("isBindTencent", false);
		BindWeiboActivity bind = Robolectric.buildActivity(BindWeiboActivity.class, intent).setup().get();
		assertEquals("已绑定", ((TextView) bind.findViewById(R.id.isBindSina)).getText().toString());
		assertEquals("未绑定", ((TextView) bind.findViewById(R.id.isBindTencent)).getText().toString());
	}

	@Test
	public void savedRemindersShowWhenReopenedAndTheServiceNotifiesANewMessage() throws Exception {
		String uid = twoMembers();
		String otherKey = otherLogin.getString("accesskey");
		// Login time as stored in the user table, compared once the service is destroyed.
		String loginTime = msgtime();

		SetRemindActivity remind = Robolectric.buildActivity(SetRemindActivity.class).setup().get();
		((CheckBox) remind.findViewById(R.id.checkBox2)).setChecked(false);
		// 00:00 to 23:59 spans the whole day, so the window is open whenever the test runs.
		chooseTimes(remind, 0, 0, 23, 59);
		click(remind, "保存");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Saving starts the service, and its intent is reused to build it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SystemNoticeService.class.getName(), started.getComponent().getClassName());

		SetRemindActivity again = Robolectric.buildActivity(SetRemindActivity.class).setup().get();
		assertEquals("00:00~23:59", ((TextView) again.findViewById(R.id.remind_time)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.checkBox1)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.checkBox2)).isChecked());

		// the service compares whole seconds with the login time: send a second later
		Thread.sleep(1100);
		// other sends me a private message after my login time.
		post("/uc/replymessage.api?accesskey=" + otherKey, "uid=" + uid + "&replycontent=" + URLEncoder.encode("你好", "UTF-8") + "&submitupdate=true");
		ServiceController<SystemNoticeService> service = Robolectric.buildService(SystemNoticeService.class, started).create().startCommand(0, 1);
		ShadowNotificationManager notices = notices();
		// Id 2 is the private-message notice; the test waits because the service's ask comes
		// later.
		waitUntil(() -> notices.getNotification(2) != null);
		Notification n = notices.getNotification(2);
		assertEquals("你有1条新私信，点击查看", n.tickerText.toString());
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(IndexActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(1, opens.getIntExtra("current", 0));

		// stopping the service keeps the time it last asked the server
		service.destroy();
		// The stored time moved past the login time.
		assertTrue(Long.parseLong(msgtime()) > Long.parseLong(loginTime));
	}

	@Test
	public void outsideTheRemindWindowTheServiceShowsNothing() throws Exception {
		String uid = twoMembers();
		String otherKey = otherLogin.getString("accesskey");

		// a window of one hour that starts two hours from now (or ended before now, near midnight)
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		SetRemindActivity remind = Robolectric.buildActivity(SetRemindActivity.class).setup().get();
		// The % 24 wraps the hours: at 22:xx the window is 00:00–01:00, already over, and at 10:xx
		// it is 12:00–13:00, not yet open.
		chooseTimes(remind, (hour + 2) % 24, 0, (hour + 3) % 24, 0);
		click(remind, "保存");
		Thread.sleep(1100);
		post("/uc/replymessage.api?accesskey=" + otherKey, "uid=" + uid + "&replycontent=hello&submitupdate=true");
		Robolectric.buildService(SystemNoticeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// 6.5 s reaches past the service's first ask at 5 s.
		long end = System.currentTimeMillis() + 6500;
		while (System.currentTimeMillis() < end) {
			waitUntil(() -> true);
			Thread.sleep(200);
		}
		assertEquals(0, notices().size());
	}

	@Test
	public void doNotDisturbChangeSavesAndReloads() throws Exception {
		// This local email shadows the field, which stays unset here.
		String me = newEmail();
		Members.register(me, "secret1", "w", "1", "2", "丙");
		Members.login(me, "secret1");

		SetDisturbActivity disturb = Robolectric.buildActivity(SetDisturbActivity.class).setup().get();
		TextView week = disturb.findViewById(R.id.settheweek), times = disturb.findViewById(R.id.setcontact);
		// Waits for the server's settings to fill the screen.
		waitUntil(() -> week.getText().length() > 0);
		// A new member's defaults: every day, 10 times.
		assertEquals("每天", week.getText().toString());
		assertEquals("10次", times.getText().toString());
		disturb.findViewById(R.id.setweekc).performClick();
		// Item 3 of the weekday list is 星期三.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		disturb.findViewById(R.id.setconc).performClick();
		// Item 2 of the count list is saved and reloaded as 3次.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("星期三", week.getText().toString());
		click(disturb, "保存");
		waitUntil(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));

		SetDisturbActivity again = Robolectric.buildActivity(SetDisturbActivity.class).setup().get();
		TextView week2 = again.findViewById(R.id.settheweek);
		waitUntil(() -> week2.getText().length() > 0);
		assertEquals("星期三", week2.getText().toString());
		assertEquals("3次", ((TextView) again.findViewById(R.id.setcontact)).getText().toString());
	}

	@Test
	public void blacklistedMemberShowsOpensAndIsRemoved() throws Exception {
		twoMembers();
		File data = File.createTempFile("blacklist", ".json");
		// The blacklist file maps me to a list that holds other.
		Files.write(data.toPath(), new JSONObject().put(me, new JSONArray().put(other)).toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("duiai.stub.blacklist", data.getPath());
		try {
			String otherUid = otherLogin.getString("uid");

			SetDeaderActivity deader = Robolectric.buildActivity(SetDeaderActivity.class).setup().get();
			GridView grid = deader.findViewById(R.id.deader_gridview);
			waitUntil(() -> grid.getAdapter() != null);
			assertEquals(1, grid.getAdapter().getCount());
			// cells take an eighth of the screen's width
			View cell = grid.getAdapter().getView(0, null, grid);
			// For example, a 480 px wide screen gives square 60 px cells.
			int width = deader.getResources().getDisplayMetrics().widthPixels / 8;
			assertTrue(width > 0);
			assertEquals(width, cell.getLayoutParams().width);
			assertEquals(width, cell.getLayoutParams().height);

			// A tap opens the blacklisted member's profile with their uid.
			grid.performItemClick(cell, 0, 0);
			Intent profile = shadowOf(deader).getNextStartedActivity();
			assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
			assertEquals(otherUid, profile.getStringExtra("uid"));

			// A long press offers the delete option as item 0.
			grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, grid.getAdapter().getCount());

			SetDeaderActivity again = Robolectric.buildActivity(SetDeaderActivity.class).setup().get();
			// A fresh screen finds the list empty and shows the empty view instead of the grid.
			waitUntil(() -> again.findViewById(R.id.nodeader_ll).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, again.findViewById(R.id.deader_gridview).getVisibility());
		} finally {
			System.clearProperty("duiai.stub.blacklist");
		}
	}

	@Test
	public void blacklistLoadsAndDeletesInTheBackground() throws Exception {
		twoMembers();
		File data = File.createTempFile("blacklist", ".json");
		Files.write(data.toPath(), new JSONObject().put(me, new JSONArray().put(other)).toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("duiai.stub.blacklist", data.getPath());
		CountDownLatch hold = new CountDownLatch(1);
		// The stub holds the delblack request until this latch counts down; the property name
		// pairs "hold" with the path.
		System.getProperties().put("duiai.stub.hold /common/delblack.api", hold);
		try {
			SetDeaderActivity deader = Robolectric.buildActivity(SetDeaderActivity.class).setup().get();
			GridView grid = deader.findViewById(R.id.deader_gridview);
			// the list is loaded and no thread of the screen is left running
			waitUntil(() -> grid.getAdapter() != null && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
					.noneMatch(f -> f.getClassName().startsWith(SetDeaderActivity.class.getName())));
			grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			// the tap returned while the server still holds the request
			assertEquals(1, grid.getAdapter().getCount());
			// Releasing the request lets the deletion finish and the grid empty.
			hold.countDown();
			waitUntil(() -> grid.getAdapter().getCount() == 0);
			assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		} finally {
			System.clearProperty("duiai.stub.blacklist");
			System.getProperties().remove("duiai.stub.hold /common/delblack.api");
		}
	}

	@Test
	public void theServiceAsksOnceItsWindowOpensAndShowsOnlyTheChosenKinds() throws Exception {
		String uid = twoMembers();
		// a window from this minute (not yet open: it opens after it) to the day's end
		while (LocalTime.now().getSecond() > 50 || LocalTime.now().isAfter(LocalTime.of(23, 56))) {
			Thread.sleep(500);
		}
		SetRemindActivity remind = Robolectric.buildActivity(SetRemindActivity.class).setup().get();
		((CheckBox) remind.findViewById(R.id.checkBox3)).setChecked(false);
		chooseTimes(remind, LocalTime.now().getHour(), LocalTime.now().getMinute(), 23, 59);
		click(remind, "保存");
		post("/uc/replymessage.api?accesskey=" + otherLogin.getString("accesskey"), "uid=" + uid + "&replycontent=hello&submitupdate=true");
		Robolectric.buildService(SystemNoticeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// the service asks at 5 s and then each minute
		ShadowNotificationManager notices = notices();
		// Up to 90 s covers the ask made once the window opens in the next minute.
		long end = System.currentTimeMillis() + 90000;
		while (notices.getNotification(2) == null && System.currentTimeMillis() < end) {
			waitUntil(() -> true);
			Thread.sleep(500);
		}
		assertEquals("你有1条新私信，点击查看", notices.getNotification(2).tickerText.toString());
		// the two system notices the member has not read: 通知提醒 is off
		assertNull(notices.getNotification(1));
	}

	@Test
	public void theServiceAsksNoMoreOnceItStoppedItself() throws Exception {
		String uid = twoMembers();
		SetRemindActivity remind = Robolectric.buildActivity(SetRemindActivity.class).setup().get();
		// Every notice kind is off.
		for (int box : new int[] { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3 }) {
			((CheckBox) remind.findViewById(box)).setChecked(false);
		}
		chooseTimes(remind, 0, 0, 23, 59);
		click(remind, "保存");
		// the system starts the service again (as after the app's process was killed): it asks once and stops itself
		ServiceController<SystemNoticeService> service = Robolectric.buildService(SystemNoticeService.class).create().startCommand(0, 1);
		// Waits for the service to stop itself after its single ask.
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Sleeps past a full minute, the service's period, to show no further ask happens.
		Thread.sleep(65000);
		// Store.polls counts the asks per uid: exactly one.
		assertEquals(1, (int) Store.polls.get(uid));
	}

	@Test
	public void aSaveLostOnTheNetworkHidesTheSavingDialog() throws Exception {
		// Sets the field me directly; this test needs no second member.
		me = newEmail();
		Members.register(me, "secret1", "w", "1", "2", "丁");
		Members.login(me, "secret1");
		SetDisturbActivity disturb = Robolectric.buildActivity(SetDisturbActivity.class).setup().get();
		waitUntil(() -> ((TextView) disturb.findViewById(R.id.settheweek)).getText().length() > 0);
		// the network fails: https connections reach no TLS server
		AjaxCallback.setSSF(PlainSocketFactory.getSocketFactory());
		try {
			click(disturb, "保存");
			// The saving dialog shows while the request is under way.
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("请求发生错误"));
		} finally {
			// Reset in finally so later tests do not keep the failing factory.
			AjaxCallback.setSSF(null);
		}
		// The error path dismissed the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Registers me and another member; the other logs in from its own phone (otherLogin = its
	 * login data), me through the app. Answers my uid.
	 */
	private String twoMembers() throws Exception {
		me = newEmail();
		other = newEmail();
		Members.register(me, "secret1", "m", "1", "2", "甲");
		Members.register(other, "secret2", "w", "1", "2", "乙");
		// other's login goes straight to the server; only me logs in through Members.login, whose
		// answer is returned as my uid.
		otherLogin = post("/login", "username=" + other + "&password=secret2").getJSONObject("data");
		return Members.login(me, "secret1");
	}

	/** Taps the view showing the text. */
	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws if no view shows the text; if several do, the first one found is tapped.
		found.get(0).performClick();
	}

	/** Taps the remind time row, picks the two times and confirms. */
	private static void chooseTimes(SetRemindActivity remind, int fromHour, int fromMinute, int toHour, int toMinute) {
		((View) remind.findViewById(R.id.remind_time).getParent()).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker min = dialog.findViewById(R.id.remind_time_min), max = dialog.findViewById(R.id.remind_time_max);
		min.setCurrentHour(fromHour);
		min.setCurrentMinute(fromMinute);
		max.setCurrentHour(toHour);
		max.setCurrentMinute(toMinute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the confirm click posted before the test saves.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notices() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String msgtime() {
		// Reads column 8 of the first user row, the time the service last asked, which assumes one
		// stored user.
		Cursor c = new UserDBHelper(app, "user", null, 1).select();
		c.moveToFirst();
		String t = c.getString(8);
		c.close();
		return t;
	}

	/** Posts a form to the server as another member's phone would. */
	private static JSONObject post(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		in.close();
		JSONObject answer = new JSONObject(buf.toString("UTF-8"));
		// Every post must come back with error "0", or the test fails here.
		assertEquals("0", answer.getString("error"));
		return answer;
	}
}
