/*
 * Tests messaging end to end against the stub server: chats between two members, the message tab
 * with its two fixed rows and its conversations, system notices and the feed of comments and digs.
 * One emulated phone plays every member. phone() registers a member, logs it in and keeps its user
 * row; use() puts that row back and empties the local chat tables, so a test switches sides by
 * calling use(). The stub is steered through system properties (a notices file, a latch that holds
 * replies), and the @After methods remove them so one test cannot affect the next. Server replies
 * and chat polls are awaited with waitUntil or by advancing the main looper.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrelin.duiai.db.MessageTokenDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.db.UserMessageDBHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Messages: chats, the message tab, system notices and the feed of replies and digos. */
@Config(shadows = PostTest.AddressShadow.class)
public class MessageTest extends AppTestBase {

	/**
	 * The one password every member in these tests registers with, so use() rows and Members.login
	 * agree.
	 */
	private static final String PW = "secret1";

	@After
	public void defaultNotices() {
		System.clearProperty("duiai.notices");
	}

	/**
	 * While this property holds a latch, the stub server waits on it before answering chat
	 * messages; hold() and answer() set and release it.
	 */
	private static final String HOLD = "duiai.stub.hold /uc/replymessage.api";

	@After
	public void answerAll() {
		System.getProperties().remove(HOLD);
	}

	/** A member's phone: registered and logged in; answers its user row. */
	private static String[] phone(String sex, String nickname) throws Exception {
		String email = newEmail();
		// Province and city codes are the same for every member here, so all of them share one
		// region.
		Members.register(email, PW, sex, "75", "76", nickname);
		Members.login(email, PW);
		Cursor c = new UserDBHelper(RuntimeEnvironment.getApplication(), "user", null, 1).select();
		c.moveToFirst();
		String[] row = new String[8];
		for (int i = 0; i < 8; i++) {
			// Skips column 0 and copies columns 1 to 8, so row[3] is the uid and the row fits
			// insert's eight arguments in use().
			row[i] = c.getString(i + 1);
		}
		c.close();
		use(row);
		return row;
	}

	/** Picks up that member's phone: its login, and no chats of the phone put down. */
	private static void use(String[] r) {
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the chat and token tables makes the member taken up see only what the server
		// delivers, not the previous member's chats.
		new UserMessageDBHelper(app, "usermessage", null, 1).delete();
		new MessageTokenDBHelper(app, "messagetoken", null, 1).delete();
		UserDBHelper udb = new UserDBHelper(app, "user", null, 1);
		udb.delete();
		// Exactly one member row stays, as after a real login.
		udb.insert(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The message tab once its list shows. */
	private static MessageActivity tab() throws Exception {
		final MessageActivity t = Robolectric.buildActivity(MessageActivity.class).setup().get();
		// The tab sets its adapter only after the server replies, so the test waits for it.
		waitUntil(() -> list(t, R.id.message_listview).getAdapter() != null);
		return t;
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The row the list shows at this position. */
	private static View row(Activity a, int listId, int position) {
		ListView lv = list(a, listId);
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so any
		// position can be checked without layout.
		return lv.getAdapter().getView(position, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Intent tap(Activity a, int listId, int position) {
		shadowOf(list(a, listId)).performItemClick(position);
		// Answers null if the tap started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Searches the view tree depth first and clicks every TextView whose text matches exactly, so
	 * the text should be unique on that screen.
	 */
	private static void click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			return;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				click(((android.view.ViewGroup) v).getChildAt(i), text);
			}
		}
	}

	/** Opens a member's profile and taps 发消息. */
	private static UserMessageActivity chat(String uid, final String nickname) throws Exception {
		final ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("uid", uid));
		// Waits until the profile has loaded from the server and shows the nickname before looking
		// for 发消息.
		waitUntil(() -> nickname.equals(((TextView) profile.findViewById(R.id.profile_title)).getText().toString()));
		click(profile.getWindow().getDecorView(), "发消息");
		return open(UserMessageActivity.class, shadowOf(profile).getNextStartedActivity());
	}

	/** Types and taps 发送; waits until the server answered. */
	private static void send(final UserMessageActivity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.text_editor)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
		// The progress bar hides when the server has answered the send.
		waitUntil(() -> chat.findViewById(R.id.pb).getVisibility() == View.GONE);
	}

	/** The server holds each reply until answer(). */
	private static void hold() {
		// A latch with count 1 releases a single reply, so hold() must be called again before each
		// further send.
		System.getProperties().put(HOLD, new CountDownLatch(1));
	}

	/** Lets the server answer the reply it holds; waits until the chat shows n messages. */
	private static void answer(final ListView chat, final int n) throws Exception {
		((CountDownLatch) System.getProperties().get(HOLD)).countDown();
		waitUntil(() -> chat.getCount() == n);
	}

	/** The phone's GPS has a fix in Guangzhou. */
	private static void located() {
		Context app = RuntimeEnvironment.getApplication();
		// Grants the location permission and turns on GPS so sending 位置 finds a last known
		// position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.32);
		// A current time keeps the fix from looking old.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Taps + and 图片 and picks a picture from the gallery. */
	private static void pickPicture(UserMessageActivity chat) throws Exception {
		click(chat.getWindow().getDecorView(), "+");
		click(chat.getWindow().getDecorView(), "图片");
		// 图片 opens a popup whose pick-photo button starts the gallery for a result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// The result carries no data, so a 40x40 JPEG is written to temp.jpg in external storage
		// before the result is delivered.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, null);
	}

	/** Lets the chats' 10 s polls run and waits until this chat holds n messages. */
	private static void poll(final UserMessageActivity chat, final int n) throws Exception {
		// Ten seconds of looper time lets each open chat's poll timer fire once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitUntil(() -> list(chat, R.id.chatting_history_lv).getCount() == n);
	}

	@Test
	public void membersChatWithFacesLocationAndPictureAndReply() throws Exception {
		String[] b = phone("m", "阿强");
		phone("w", "小美");
		located();

		final UserMessageActivity ca = chat(b[3], "阿强");
		assertEquals("阿强", ((TextView) ca.findViewById(R.id.user_message_title)).getText().toString());
		final ListView la = list(ca, R.id.chatting_history_lv);
		// nothing typed: nothing sent, no error
		int toasts = ShadowToast.shownToastCount();
		// Empty text sends nothing and shows no toast.
		send(ca, "");
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(0, la.getCount());
		// a text with a face from the picker, then the place
		EditText editor = (EditText) ca.findViewById(R.id.text_editor);
		editor.setText("你好");
		// The face is inserted into the focused view, so the editor is focused first.
		shadowOf(ca).setCurrentFocus(editor);
		ca.findViewById(R.id.sms_button_insert).performClick();
		GridView faces = (GridView) ca.findViewById(R.id.face_gridview);
		// The picker offers 104 faces; position 9 appends [哈哈] to the text.
		assertEquals(104, faces.getCount());
		faces.performItemClick(null, 9, 9);
		assertEquals("你好[哈哈]", editor.getText().toString());
		// Sends the text; the place follows through + then 位置, and the chat shows both once the
		// server has answered.
		ca.findViewById(R.id.send_button).performClick();
		click(ca.getWindow().getDecorView(), "+");
		click(ca.getWindow().getDecorView(), "位置");
		waitUntil(() -> la.getCount() == 2);

		// B's tab shows the conversation, B's chat both messages, the face as its picture
		use(b);
		MessageActivity tb = tab();
		// Positions 0 and 1 are the fixed feed and notice rows, so conversations start at 2; the
		// place sent last is the row's content.
		View conversation = row(tb, R.id.message_listview, 2);
		assertEquals("小美", text(conversation, R.id.message_title));
		assertEquals("广州市天河区体育西路", text(conversation, R.id.message_content));
		final UserMessageActivity cb = open(UserMessageActivity.class, tap(tb, R.id.message_listview, 2));
		ListView lb = list(cb, R.id.chatting_history_lv);
		assertEquals(2, lb.getCount());
		Spanned first = (Spanned) ((TextView) row(cb, R.id.chatting_history_lv, 0).findViewById(R.id.chatting_content_itv)).getText();
		assertEquals("你好[哈哈]", first.toString());
		// The text keeps [哈哈] as typed but draws it as a single ImageSpan.
		assertEquals(1, first.getSpans(0, first.length(), ImageSpan.class).length);

		// A sends a picture from the gallery; B's chat gets it at its next poll
		pickPicture(ca);
		waitUntil(() -> la.getCount() == 3);
		// A's chat shows the picture once sent; B's only after its next poll.
		poll(cb, 3);
		View picture = row(cb, R.id.chatting_history_lv, 2);
		assertEquals(View.VISIBLE, picture.findViewById(R.id.chatting_content_iiv).getVisibility());
		// A picture row shows the image view and hides the text view.
		assertEquals(View.GONE, picture.findViewById(R.id.chatting_content_itv).getVisibility());

		// B replies; A's chat shows the reply once, and none of A's own messages twice
		send(cb, "收到");
		// B's own reply shows at once, as the fourth message.
		assertEquals(4, lb.getCount());
		poll(ca, 4);
		assertEquals("收到", text(row(ca, R.id.chatting_history_lv, 3), R.id.chatting_content_itv));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Another poll cycle adds nothing, so A's chat does not add messages it already holds.
		assertEquals(4, la.getCount());
	}

	@Test
	public void messagesSentBeforeALoginReachTheTab() throws Exception {
		String[] a = phone("w", "小芳");
		phone("m", "阿明");
		// a[3] is A's uid; B, logged in last, opens a chat with A.
		UserMessageActivity cb = chat(a[3], "小芳");
		send(cb, "你好");
		send(cb, "在吗");
		// A logs in again on a phone with no stored member
		use(a);
		Members.login(a[0], PW);
		MessageActivity ta = tab();
		View conversation = row(ta, R.id.message_listview, 2);
		// The conversation row shows the partner's nickname and the latest message.
		assertEquals("阿明 在吗", text(conversation, R.id.message_title) + " " + text(conversation, R.id.message_content));
		UserMessageActivity ca = open(UserMessageActivity.class, tap(ta, R.id.message_listview, 2));
		assertEquals(2, list(ca, R.id.chatting_history_lv).getCount());
		assertEquals("在吗", text(row(ca, R.id.chatting_history_lv, 1), R.id.chatting_content_itv));
	}

	@Test
	public void longPressDeletesAConversationAndBackAsksBeforeLeaving() throws Exception {
		String[] b = phone("m", "小王");
		phone("w", "小李");
		send(chat(b[3], "小王"), "在吗");
		// the sender's tab lists the conversation under the other member
		assertEquals("小王", text(row(tab(), R.id.message_listview, 2), R.id.message_title));
		use(b);
		MessageActivity tb = tab();
		ListView lv = list(tb, R.id.message_listview);
		assertEquals(3, lv.getCount());
		// the two fixed rows offer no delete
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		// A long press on fixed row 1 opens no dialog: the latest dialog is still the one seen
		// before.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除这个对话？", shadowOf(ask).getTitle().toString());
		// Confirming removes the conversation, leaving only the two fixed rows.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, lv.getCount());

		tb.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(exit).getMessage().toString());
		// The negative button closes the question and keeps the tab open.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!exit.isShowing() && !tb.isFinishing());
	}

	@Test
	public void unreadNoticeOpensAndIsReadForThatMemberOnly() throws Exception {
		// The stub reads its notices from the file named by duiai.notices; this one holds a single
		// unread notice.
		File notices = File.createTempFile("notices", ".json");
		Files.write(notices.toPath(), ("[{\"tid\":\"n1\",\"title\":\"新功能上线\",\"content\":\"可以发图片消息了\","
				+ "\"addtime\":\"1700000000\",\"photo\":\"\"}]").getBytes(StandardCharsets.UTF_8));
		System.setProperty("duiai.notices", notices.getPath());
		String[] other = phone("m", "旁人");
		phone("w", "读者");
		final MessageActivity t = tab();
		View row = row(t, R.id.message_listview, 1);
		assertEquals("你有1条通知", text(row, R.id.message_content));
		assertEquals("1", text(row, R.id.message_icount));

		// The notice list is started for a result, which is fed back to the tab by hand below.
		Intent toList = tap(t, R.id.message_listview, 1);
		final SystemNoticeActivity s = open(SystemNoticeActivity.class, toList);
		waitUntil(() -> list(s, R.id.notice_listview).getAdapter() != null);
		assertEquals("新功能上线", text(row(s, R.id.notice_listview, 0), R.id.notice_title));
		NoticeActivity n = open(NoticeActivity.class, tap(s, R.id.notice_listview, 0));
		assertEquals("可以发图片消息了", ((TextView) n.findViewById(R.id.notice_content)).getText().toString());
		// back on the tab the count is cleared
		click(s.getWindow().getDecorView(), "返回");
		assertTrue(s.isFinishing());
		shadowOf(t).receiveResult(toList, shadowOf(s).getResultCode(), null);
		assertEquals(View.GONE, row(t, R.id.message_listview, 1).findViewById(R.id.message_icount).getVisibility());
		// the server no longer counts it for this member
		waitUntil(() -> text(row(tab(), R.id.message_listview, 1), R.id.message_content).equals("来自系统的温馨提示"));
		use(other);
		// Another member still sees the notice as unread.
		assertEquals("你有1条通知", text(row(tab(), R.id.message_listview, 1), R.id.message_content));
	}

	@Test
	public void replyAndDigoOnMyPostShowInMyFeed() throws Exception {
		String[] b = phone("m", "路人");
		String[] a = phone("w", "楼主");
		// A, logged in last, writes the post.
		PostSolrelinActivity p = open(PostSolrelinActivity.class, new Intent());
		((EditText) p.findViewById(R.id.post_content)).setText("周末去爬山");
		click(p.getWindow().getDecorView(), "发送");
		waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

		// B comments on the post and digs it
		use(b);
		final SolrelinActivity posts = open(SolrelinActivity.class, new Intent());
		// The list's first row is not a post, so the new post is row 1 once loaded.
		waitUntil(() -> list(posts, R.id.solrelin_listview).getCount() > 1);
		View post = row(posts, R.id.solrelin_listview, 1);
		assertEquals("周末去爬山", text(post, R.id.solrelin_content));
		// Digs the post and then opens its comments.
		post.findViewById(R.id.solrelin_digo_box).performClick();
		post.findViewById(R.id.solrelin_comment_box).performClick();
		SolrelinCommentActivity comments = open(SolrelinCommentActivity.class, shadowOf(posts).getNextStartedActivity());
		click(comments.getWindow().getDecorView(), "评论");
		ReplySolrelinActivity reply = open(ReplySolrelinActivity.class, shadowOf(comments).getNextStartedActivity());
		((EditText) reply.findViewById(R.id.comment_content)).setText("带上我[哈哈]");
		click(reply.getWindow().getDecorView(), "发送");
		final SolrelinCommentActivity sent = open(SolrelinCommentActivity.class, shadowOf(reply).getNextStartedActivity());
		// Waits until the comment list, reopened after the reply, shows two rows.
		waitUntil(() -> list(sent, R.id.solrelin_comment_listview).getCount() == 2);

		// A's tab counts both; her feed lists them newest first and opens the post
		use(a);
		MessageActivity t = tab();
		// Row 0 counts both the dig and the comment.
		assertEquals("你有2条动态消息", text(row(t, R.id.message_listview, 0), R.id.message_content));
		Intent toFeed = tap(t, R.id.message_listview, 0);
		final FeedListActivity f = open(FeedListActivity.class, toFeed);
		waitUntil(() -> list(f, R.id.feed_listview).getAdapter() != null);
		assertEquals(2, list(f, R.id.feed_listview).getCount());
		// Newest first: the comment came after the dig, so it is row 0.
		assertEquals("路人 评论了你的微语", text(row(f, R.id.feed_listview, 0), R.id.notice_title));
		assertEquals("带上我[哈哈]", text(row(f, R.id.feed_listview, 0), R.id.notice_content));
		assertEquals("路人 顶了你的微语", text(row(f, R.id.feed_listview, 1), R.id.notice_title));
		Intent toPost = tap(f, R.id.feed_listview, 0);
		assertEquals(SolrelinCommentActivity.class.getName(), toPost.getComponent().getClassName());
		// The feed opens the post with its JSON in the wjo extra.
		assertTrue(toPost.getStringExtra("wjo").contains("周末去爬山"));
		f.finish();
		shadowOf(t).receiveResult(toFeed, shadowOf(f).getResultCode(), null);
		assertEquals(View.GONE, row(t, R.id.message_listview, 0).findViewById(R.id.message_icount).getVisibility());
		// seen once: not counted again
		assertEquals("来自你的最新最热的动态", text(row(tab(), R.id.message_listview, 0), R.id.message_content));
	}

	@Test
	public void textPictureAndPlaceShowOnceTheServerAnswers() throws Exception {
		String[] b = phone("m", "阿杰");
		phone("w", "小雨");
		located();
		final UserMessageActivity ca = chat(b[3], "阿杰");
		final ListView la = list(ca, R.id.chatting_history_lv);
		// while the server holds each reply, the screen goes on and shows it once answered
		hold();
		((EditText) ca.findViewById(R.id.text_editor)).setText("你好");
		ca.findViewById(R.id.send_button).performClick();
		// While the server holds the reply, the text is not shown yet.
		assertEquals(0, la.getCount());
		answer(la, 1);
		hold();
		pickPicture(ca);
		// Sending a picture shows a dialog; once it closes, the message is still held and the list
		// stays at 1.
		final Dialog sending = ShadowDialog.getLatestDialog();
		waitUntil(() -> !sending.isShowing());
		assertEquals(1, la.getCount());
		answer(la, 2);
		hold();
		click(ca.getWindow().getDecorView(), "+");
		click(ca.getWindow().getDecorView(), "位置");
		// The place panel closes when the request goes out; the list stays at 2 until the server
		// answers.
		waitUntil(() -> ca.findViewById(R.id.posi_ll).getVisibility() == View.GONE);
		assertEquals(2, la.getCount());
		answer(la, 3);
		// the picture's row shows the picture and the sender's face
		final View picture = row(ca, R.id.chatting_history_lv, 1);
		// Both images load asynchronously, so the picture and the sender's face are polled for.
		waitUntil(() -> ((ImageView) picture.findViewById(R.id.chatting_content_iiv)).getDrawable() != null
				&& ((ImageView) picture.findViewById(R.id.chatting_imageview)).getDrawable() != null);
	}

	@Test
	public void aChatLeftFetchesNoMore() throws Exception {
		String[] b = phone("m", "阿东");
		String[] a = phone("w", "小雪");
		// The same intent opens two chats; the first is taken through pause, stop and destroy
		// before the second opens.
		Intent toB = chat(b[3], "阿东").getIntent();
		ActivityController<UserMessageActivity> left = Robolectric.buildActivity(UserMessageActivity.class, toB).setup();
		send(left.get(), "在吗");
		left.pause().stop().destroy();
		// The chat A reopens receives B's answer at its next poll.
		UserMessageActivity back = open(UserMessageActivity.class, toB);
		// B answers: the chat A came back to shows it, the one she left takes nothing
		use(b);
		send(chat(a[3], "小雪"), "在");
		poll(back, 2);
		// The destroyed chat still counts 1, so its polling ended with it.
		assertEquals(1, list(left.get(), R.id.chatting_history_lv).getAdapter().getCount());
	}

	@Test
	public void aLongPressedConversationStaysDeletedAndBackOnlyAsks() throws Exception {
		String[] b = phone("m", "小周");
		phone("w", "小吴");
		send(chat(b[3], "小周"), "你好");
		use(b);
		MessageActivity tb = tab();
		ListView lv = list(tb, R.id.message_listview);
		// Lets the list lay out so child 2 exists and has a place on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View row = lv.getChildAt(2);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A real long press: down, one second of looper time so the long-press timeout passes,
		// then up at the same point.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// the long press asks to delete and opens no chat
		assertNull(shadowOf(tb).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The deletion lasts: a new tab lists only the two fixed rows.
		assertEquals(2, list(tab(), R.id.message_listview).getCount());
		// back asks and leaves the tab open
		tb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tb.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing() && !tb.isFinishing());
	}

	@Test
	public void aTabOpenedOfflineLosesNoMessage() throws Exception {
		String[] a = phone("w", "小兰");
		phone("m", "阿伟");
		send(chat(a[3], "小兰"), "你好");
		use(a);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// With no active network the tab shows the offline toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MessageActivity.class).setup();
		assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(on);
		// With the network restored, a new tab still lists the conversation, so opening the tab
		// offline lost nothing.
		assertEquals("阿伟", text(row(tab(), R.id.message_listview, 2), R.id.message_title));
	}
}
