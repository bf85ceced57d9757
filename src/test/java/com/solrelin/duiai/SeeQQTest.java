/*
 * Robolectric tests drive the QQ screen, the in-app browser and the push receiver against the stub
 * server. They check results through the JiFeng preferences, the clipboard, started intents,
 * toasts and the shadow notification manager. Most tests start with ownerAndViewer, which leaves
 * A's accesskey in Store for protect and the viewer B logged in. see waits after setup because the
 * QQ or the refusal only shows once the server has answered. load plays the WebView engine against
 * a local HttpServer, and push sends the SDK broadcast and idles the main looper so the receiver
 * has run before any assertion.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.igexin.slavesdk.MessageManager;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.wxapi.WXEntryActivity;
import com.solrelin.stub.Store;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.openapi.SendMessageToWX;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/**
 * A member's QQ (points, sharing to WeChat, do-not-disturb), copy, the in-app browser,
 * push messages and the push client id.
 */
public class SeeQQTest extends AppTestBase {

	/**
	 * Every check on the shown QQ compares against this value.
	 */
	private static final String QQ = "12345678"; // the contact Members.register fills in
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void seesQQThreeTimesThenSharesForThirtyMore() throws Exception {
		String a = ownerAndViewer();
		// The viewer's point balance is kept here under SeeQQ; the test reads it after each WeChat
		// answer.
		SharedPreferences points = app.getSharedPreferences("JiFeng", Context.MODE_PRIVATE);
		// Each view costs one point, so the counter reads 2, then 1, then 0 after the three views.
		for (int left = 2; left >= 0; left--) {
			SeeQQActivity s = see(a);
			assertEquals(QQ, text(s, R.id.qq_et));
			assertEquals("总积分数：" + left, text(s, R.id.seeqqcount));
		}
		// A fourth view with no points left shows the offer dialog instead of the number, so setup
		// alone is enough and see's wait is not used.
		SeeQQActivity s = Robolectric.buildActivity(SeeQQActivity.class, intent(a)).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(offer).getMessage().toString().contains("增加30次"));
		// The negative button is the one that shares; idling the looper lets the click post the
		// share intent.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The share is started for a result, so its outcome comes back through receiveResult
		// below.
		Intent share = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(WXEntryActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("pengyouquan", share.getStringExtra("sharetype"));
		assertNotNull(share.getByteArrayExtra("thumbData"));
		// handed to WeChat (shares nothing here) and closed: no points by itself
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, share).setup().get().isFinishing());
		assertEquals(0, points.getInt("SeeQQ", -1));

		// A cancelled share (errCode -2) comes back as result code -2 and adds no points.
		assertEquals(-2, weChatAnswers(-2));
		assertEquals("分享不成功\n操作取消~", ShadowToast.getTextOfLatestToast());
		assertEquals(0, points.getInt("SeeQQ", -1));
		// Handing -2 back to the QQ screen raises a fresh offer dialog rather than reusing the
		// first one.
		shadowOf(s).receiveResult(share, -2, null);
		assertNotSame(offer, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// A successful share (errCode 0) answers result code 100 and writes 30 to SeeQQ.
		assertEquals(100, weChatAnswers(0));
		assertEquals("分享成功，已经增加了30个积分~", ShadowToast.getTextOfLatestToast());
		assertEquals(30, points.getInt("SeeQQ", -1));
		// On 100 the screen asks for the QQ again, and that view spends one of the 30 points,
		// leaving 29.
		shadowOf(s).receiveResult(share, 100, null);
		waitUntil(() -> text(s, R.id.qq_et).length() > 0);
		assertEquals("总积分数：29", text(s, R.id.seeqqcount));
	}

	@Test
	public void doNotDisturbRefusesWithItsMessageAndCostsNoPoint() throws Exception {
		String a = ownerAndViewer();
		// ISO weekday number: Monday is 1 and Sunday is 7.
		int today = LocalDate.now().getDayOfWeek().getValue();
		// today % 7 + 1 is tomorrow's number and wraps Sunday (7) to Monday (1); for example,
		// Wednesday 3 gives 4.
		protect(a, 10, today % 7 + 1); // only another weekday
		SeeQQActivity s = see(a);
		// A refusal hides the QQ box and shows the reason in its place.
		assertEquals(View.GONE, s.findViewById(R.id.qq_box).getVisibility());
		assertEquals(View.VISIBLE, s.findViewById(R.id.seeqq_remind).getVisibility());
		assertTrue(text(s, R.id.seeqq_remind).startsWith("对方设置了只在星期"));

		protect(a, 1, -1); // every day, once a day
		// The first view of the day passes; the second one below is refused.
		assertEquals(QQ, text(see(a), R.id.qq_et));
		s = see(a);
		assertEquals("对方设置了每天只能被查看1次QQ号码，今天已经满了，请明天再来", text(s, R.id.seeqq_remind));
		// Only the one view that was shown is charged, so the refused views leave the balance at
		// 2.
		assertEquals(2, app.getSharedPreferences("JiFeng", Context.MODE_PRIVATE).getInt("SeeQQ", -1));
	}

	@Test
	public void copiesQQAndOpensItsZone() throws Exception {
		SeeQQActivity s = see(ownerAndViewer());
		s.findViewById(R.id.copy_bt).performClick();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(QQ, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

		s.findViewById(R.id.open_qzone_bt).performClick();
		Intent open = shadowOf(s).getNextStartedActivity();
		assertEquals(OpenUrlWindow.class.getName(), open.getComponent().getClassName());
		// The zone address carries the QQ as hostuin.
		assertTrue(open.getStringExtra("url").contains("hostuin=" + QQ));
	}

	@Test
	public void browserLoadsLocalPageAndKeepsCookiesAndSid() throws Exception {
		// Port 0 picks a free port. The handler echoes the query and Cookie header it received and
		// sets skey, so the body shows exactly what the browser sent.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			byte[] b = ("query=" + ex.getRequestURI().getQuery() + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Set-Cookie", "skey=abc123");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
		String base = "http://127.0.0.1:" + site.getAddress().getPort();
		try {
			// the site's login lands on a page with the sid
			OpenUrlWindow w = browse(base + "/infocenter?uin=1&sid=SID12345");
			// The first load sends no cookie.
			assertEquals("query=uin=1&sid=SID12345 cookie=null", load(w));
			// The top button closes the browser.
			w.findViewById(R.id.topbt).performClick();
			assertTrue(w.isFinishing());

			// The cookie manager is emptied, so an skey on the next request has to come from what
			// the screen kept itself.
			CookieManager.getInstance().removeAllCookies(null);
			w = browse(base + "/page?x=1");
			// The second page gets the kept sid placed ahead of its own query, and skey sent
			// again.
			assertEquals("query=sid=SID12345&x=1 cookie=skey=abc123", load(w));
		} finally {
			site.stop(0);
		}
		// An empty url is refused with a toast, and the screen closes.
		OpenUrlWindow empty = browse("");
		assertEquals("对不起，URL参数错误~", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isFinishing());
	}

	@Test
	public void pushPayloadShowsNotificationOpeningMessageTab() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// In a JSON payload, title and message become the notice's title and text, and
		// data.datatype is passed on to the opening intent.
		push(new Intent().putExtra("payload", "{\"title\":\"New message\",\"message\":\"Hi there\",\"data\":{\"datatype\":\"message\"}}".getBytes(StandardCharsets.UTF_8)));
		Notification n = shadowOf(nm).getNotification(GexinSdkMsgReceiver.TAG_ID);
		assertEquals("New message", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hi there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notice opens IndexActivity on tab 1 with the payload's datatype.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(IndexActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("current", 0));
		assertEquals("message", open.getStringExtra("datatype"));

		// A payload that is not JSON is shown as-is under the default title and replaces the
		// earlier notice, because both use TAG_ID.
		push(new Intent().putExtra("payload", "plain words".getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		n = shadowOf(nm).getNotification(GexinSdkMsgReceiver.TAG_ID);
		assertEquals("来自对爱的消息", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("plain words", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void pushClientIdIsBoundToMember() throws Exception {
		String email = newEmail();
		Members.register(email, "secret1", "m", "75", "76", "小B");
		String uid = Members.login(email, "secret1");
		// Action 10002 carries the push client id.
		app.sendBroadcast(new Intent(MessageManager.ACTION).putExtra("action", 10002).putExtra("clientid", "cid0123456789"));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver hands the binding to ContextActivity, which must bring the id to the server
		// before it closes.
		Intent bind = shadowOf(app).getNextStartedActivity();
		assertEquals(ContextActivity.class.getName(), bind.getComponent().getClassName());
		ContextActivity c = Robolectric.buildActivity(ContextActivity.class, bind).setup().get();
		waitUntil(c::isFinishing);
		// The stub stores the bound id on the member as cid.
		assertEquals("cid0123456789", Store.member(uid).optString("cid"));
	}

	@Test
	public void browserSendsSidAndCookiesOnlyToTheirSiteAndBackLeavesIt() throws Exception {
		// a site's login lands on a page with the sid and sets a cookie
		OpenUrlWindow w = browse("http://127.0.0.1/infocenter?uin=1&sid=SID12345");
		WebView web = w.findViewById(R.id.webbrowser);
		// Sets the cookie a real site would send, then reports the page finished, as load does.
		CookieManager.getInstance().setCookie("http://127.0.0.1/", "skey=abc123");
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		w.findViewById(R.id.topbt).performClick();
		CookieManager.getInstance().removeAllCookies(null);

		// A different host must get neither the sid in its url nor the cookie.
		OpenUrlWindow other = browse("http://m.app.example/page?x=1");
		assertEquals("http://m.app.example/page?x=1", shadowOf((WebView) other.findViewById(R.id.webbrowser)).getLastLoadedUrl());
		assertNull(CookieManager.getInstance().getCookie("http://m.app.example/page?x=1"));
		// back on the first page leaves the browser
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
	}

	@Test
	public void aLaterPushNotificationOpensItsOwnData() {
		// Both pushes use the same notification id, so B's notice replaces A's, and its content
		// intent must carry B's datatype.
		push(new Intent().putExtra("payload", "{\"title\":\"A\",\"data\":{\"datatype\":\"message\"}}".getBytes(StandardCharsets.UTF_8)));
		push(new Intent().putExtra("payload", "{\"title\":\"B\",\"data\":{\"datatype\":\"notice\"}}".getBytes(StandardCharsets.UTF_8)));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GexinSdkMsgReceiver.TAG_ID);
		assertEquals("notice", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("datatype"));
	}

	@Test
	public void pushClientIdWithNoStoredAccesskeyClosesUnbound() {
		// The member row is stored with a null third value, so no accesskey is on file and
		// ContextActivity closes without binding.
		UserDBHelper udb = new UserDBHelper(app, "user", null, 1);
		udb.insert("x@test.example", "secret1", null, "1", "m", "", "{}", "0");
		udb.close();
		app.sendBroadcast(new Intent(MessageManager.ACTION).putExtra("action", 10002).putExtra("clientid", "cid0123456789"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Robolectric.buildActivity(ContextActivity.class, shadowOf(app).getNextStartedActivity()).setup().get().isFinishing());
	}

	/** Registers A (the QQ's owner) and B, logs B in, and answers A's uid. */
	private String ownerAndViewer() throws Exception {
		String a = newEmail(), b = newEmail();
		Members.register(a, "secret1", "w", "75", "76", "小A");
		Members.register(b, "secret1", "m", "75", "76", "小B");
		Members.login(a, "secret1"); // A's accesskey, for A's own settings
		Members.login(b, "secret1");
		// The uid is looked up in the stub's members by A's email.
		return member(a).getString("uid");
	}

	/**
	 * Linear search by username; an unknown email fails the test instead of answering null.
	 */
	private static JSONObject member(String email) {
		for (JSONObject m : Store.allMembers()) {
			if (email.equals(m.optString("username"))) {
				return m;
			}
		}
		throw new AssertionError("no member " + email);
	}

	/** A's own phone saves A's do-not-disturb settings, as SetDisturbActivity sends them. */
	private static void protect(String uid, int setcontact, int settheweek) throws Exception {
		// Posts straight to the stub with A's accesskey, so the app's logged-in viewer is left
		// untouched.
		HttpURLConnection con = (HttpURLConnection) new URL("https://api.app.example/uc/protect.api?accesskey="
				+ Store.member(uid).getString("accesskey")).openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(("setcontact=" + setcontact + "&settheweek=" + settheweek + "&submitupdate=true").getBytes(StandardCharsets.UTF_8));
		out.close();
		// An error value of "0" means the server accepted the settings.
		assertEquals("0", new JSONObject(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("error"));
	}

	private Intent intent(String uid) {
		return new Intent(app, SeeQQActivity.class).putExtra("uid", uid);
	}

	/** Opens a member's QQ page as UserActivity.seeQQ does and waits for the server's answer. */
	private SeeQQActivity see(String uid) throws Exception {
		SeeQQActivity s = Robolectric.buildActivity(SeeQQActivity.class, intent(uid)).setup().get();
		// Either outcome ends the wait: the QQ has filled in, or the refusal text is showing.
		waitUntil(() -> text(s, R.id.qq_et).length() > 0 || s.findViewById(R.id.seeqq_remind).getVisibility() == View.VISIBLE);
		return s;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** WeChat comes back to the app's entry screen with the share's outcome; answers its result code. */
	private int weChatAnswers(int errCode) {
		// A fresh entry screen with an empty intent receives the response directly through onResp.
		WXEntryActivity back = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = errCode;
		back.onResp(resp);
		return shadowOf(back).getResultCode();
	}

	private OpenUrlWindow browse(String url) {
		return Robolectric.buildActivity(OpenUrlWindow.class, new Intent(app, OpenUrlWindow.class).putExtra("url", url)).setup().get();
	}

	/**
	 * Plays the WebView's engine (Robolectric's loads nothing): fetches the URL the screen loaded with
	 * the cookies the cookie manager holds for it, keeps the cookie the page sets, reports the page finished.
	 */
	private static String load(OpenUrlWindow w) throws Exception {
		WebView web = w.findViewById(R.id.webbrowser);
		String url = shadowOf(web).getLastLoadedUrl();
		CookieManager cookies = CookieManager.getInstance();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// A Cookie header is sent only when the manager holds one, so the first request shows
		// cookie=null.
		if (cookies.getCookie(url) != null) {
			con.setRequestProperty("Cookie", cookies.getCookie(url));
		}
		String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Keeps the page's Set-Cookie under its url, as a browser would, before the screen is told
		// the page finished.
		cookies.setCookie(url, con.getHeaderField("Set-Cookie"));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		return body;
	}

	private void push(Intent payload) {
		// Action 10001 marks a payload message; idling runs the receiver right away.
		app.sendBroadcast(payload.setAction(MessageManager.ACTION).putExtra("action", 10001));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
