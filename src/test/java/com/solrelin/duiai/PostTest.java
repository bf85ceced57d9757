/*
 * Robolectric tests that drive the posts feature screen by screen: members are registered and
 * logged in through Members, then each test builds an activity, types into its fields, clicks
 * views found by their text and builds the next screen from the intent the previous one started.
 * The helpers share the state that Robolectric keeps statically: the logged-in member set by as(),
 * the latest toast, the latest dialog and the main looper, which only runs posted work when idled.
 * Because the latest toast outlives the screen that showed it, tests wait for a toast and then
 * reset it, so a later wait cannot pass on an old message. Loading is judged from the latest
 * dialog, and leftover background work from the names of threads' stack frames.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Posts ("微语"): writing, the feed tab and its filters, likes, comments, deleting. */
@Config(shadows = PostTest.AddressShadow.class)
public class PostTest extends AppTestBase {

	/** The address the device's geocoder finds (Geocoder instances are made inside the map stand-in). */
	@Implements(Geocoder.class)
	public static class AddressShadow {
		/**
		 * Ignores the coordinates and max and returns one address with one line, so any location
		 * fix resolves to that line, which the place test asserts on the post and its row.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, "广州市天河区体育西路");
			List<Address> found = new ArrayList<Address>();
			found.add(a);
			return found;
		}
	}

	/** The device's media store: Android hands it the camera's file:// output to scan (targetSdk < 30). */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Whatever method is asked, answers with a bundle holding one fixed content Uri under
		 * EXTRA_STREAM; the provider is registered under the "media" authority just before the
		 * camera flow.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * Returning true reports the provider as loaded; every other operation answers null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Every member registered here gets this password, so as() needs only the email.
	 */
	private static final String PW = "secret1";

	/**
	 * Registers a fresh address from newEmail and returns it; the sex, province and city values
	 * decide which feed filters show this member's posts, as the filter test relies on.
	 */
	private static String member(String sex, String province, String city, String nickname) throws Exception {
		String email = newEmail();
		Members.register(email, PW, sex, province, city, nickname);
		return email;
	}

	/** This phone logs out and the member logs in. */
	private static String as(String email) throws Exception {
		// The value login returns is compared with the "uid" and "cid" extras later, so tests keep
		// it as the member's id.
		return Members.login(email, PW);
	}

	/**
	 * Advances the main looper's clock and runs the tasks that fall due, for work the app posts
	 * with a delay, such as loading the next page.
	 */
	private static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Clicks the view showing this text (the buttons carrying android:onClick). */
	private static void click(Activity a, String text) {
		// The search fails the test with the text as its message when nothing matches; idling
		// afterwards runs what the click posted before the test goes on.
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first and in child order, with the first exact match winning, so a view reading "评论"
	 * is found but one reading "评论 0" is not.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The last activity started that is this class or action (a late splash route may come after it). */
	private static Intent started(Activity a, String what) {
		// Each call removes an intent from the queue, so intents skipped before the match are
		// lost, and a second call for the same target would not see the one already returned.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (what.equals(i.getAction()) || (i.getComponent() != null && what.equals(i.getComponent().getClassName()))) {
				return i;
			}
		}
		throw new AssertionError("not started: " + what);
	}

	/** Taps the field (which focuses it) and types. */
	private static void type(Activity a, int id, CharSequence text) {
		// Focus is set before the text, so code that acts on the focused field sees this one;
		// setText replaces the content, so typing twice keeps only the second text.
		EditText et = (EditText) a.findViewById(id);
		shadowOf(a).setCurrentFocus(et);
		et.setText(text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** What a row's box reads: its label, then its count. */
	private static String reads(View row, int box) {
		// Child 0 and child 1 are joined with nothing between them, so the spacing in an expected
		// "顶 1" must come from the TextViews themselves.
		android.view.ViewGroup g = (android.view.ViewGroup) row.findViewById(box);
		return ((TextView) g.getChildAt(0)).getText().toString() + ((TextView) g.getChildAt(1)).getText();
	}

	/** The posts tab once its first page shows; category picks a drop-down entry (-1 keeps the default). */
	private static SolrelinActivity feed(int category) throws Exception {
		// The drop-down opens by clicking the view that shows the current title, and the first
		// load must end before the pick, which starts a second load; feed(2) leaves the title
		// reading "同城女生".
		final SolrelinActivity a = Robolectric.buildActivity(SolrelinActivity.class).setup().get();
		if (category >= 0) {
			waitUntil(() -> !loading());
			click(a, ((TextView) a.findViewById(R.id.solrelin_title)).getText().toString());
			shadowOf((ListView) a.findViewById(R.id.solrelin_category_listview)).performItemClick(category);
		}
		waitUntil(() -> !loading());
		return a;
	}

	private static boolean loading() {
		// Only the most recent dialog is checked, so any dialog still showing counts as a load in
		// progress.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	/** Whether some thread still runs in this screen's code (a load's thread left in its looper). */
	private static boolean busy(Class<?> screen) {
		// Matches frames of nested or anonymous classes of the screen, whose names are the
		// screen's name plus "$", and checks every live thread, not only the app's.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith(screen.getName() + "$")) {
					return true;
				}
			}
		}
		return false;
	}

	private static int rows(ListView lv) {
		// A first page of ten posts with a "more" footer has a count of 11 and gives 10 here.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The row of the list showing this content (the list is scrolled to it). */
	static View row(ListView lv, int contentId, String content) {
		// Only attached children are checked, so each position is scrolled to and the looper idled
		// so the rows near it are laid out; null means no row of the loaded list shows the
		// content.
		for (int p = 0; p < lv.getCount(); p++) {
			lv.setSelection(p);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView t = (TextView) lv.getChildAt(i).findViewById(contentId);
				if (t != null && content.equals(t.getText().toString())) {
					return lv.getChildAt(i);
				}
			}
		}
		return null;
	}

	private static View feedRow(SolrelinActivity a, String content) {
		return row((ListView) a.findViewById(R.id.solrelin_listview), R.id.solrelin_content, content);
	}

	/** Opens a post's comment page from its row on the tab and waits for its comments. */
	private static SolrelinCommentActivity comments(SolrelinActivity tab, String content) throws Exception {
		// The wait ends once the page shows rows or its footer, so it covers a post with no
		// comments as well.
		feedRow(tab, content).findViewById(R.id.solrelin_comment_box).performClick();
		Intent i = started(tab, SolrelinCommentActivity.class.getName());
		final SolrelinCommentActivity c = Robolectric.buildActivity(SolrelinCommentActivity.class, i).setup().get();
		final ListView lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		waitUntil(() -> lv.getFooterViewsCount() > 0 || rows(lv) > 0);
		return c;
	}

	/** Types a comment in ReplySolrelinActivity, sends it and waits for the comment page it reopens. */
	private static SolrelinCommentActivity write(Intent toReply, String text, final int expected) throws Exception {
		// Sending must finish the reply screen; the comment page is rebuilt from the intent the
		// reply screen started, and expected is the row count that page must reach.
		ReplySolrelinActivity r = Robolectric.buildActivity(ReplySolrelinActivity.class, toReply).setup().get();
		type(r, R.id.comment_content, text);
		click(r, "发送");
		assertTrue(r.isFinishing());
		final SolrelinCommentActivity c = Robolectric.buildActivity(SolrelinCommentActivity.class,
				started(r, SolrelinCommentActivity.class.getName())).setup().get();
		final ListView lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		waitUntil(() -> rows(lv) == expected);
		return c;
	}

	/** The picture the camera or gallery app leaves, cropped, where the app reads it. */
	private static void pictureTaken() throws Exception {
		// A 40 by 40 JPEG at temp.jpg in external storage; it must exist before the result
		// arrives, because handling the result reads it.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Writes a post as the logged-in member, with a picture picked from the gallery if asked. */
	static void post(String text, boolean picture) throws Exception {
		// The gallery pick must target the external images Uri; after the result the test waits
		// for the picture view to show, then for the success toast, which it clears for the next
		// post.
		PostSolrelinActivity p = Robolectric.buildActivity(PostSolrelinActivity.class).setup().get();
		type(p, R.id.post_content, text);
		if (picture) {
			click(p, "相册");
			Intent pick = started(p, Intent.ACTION_PICK);
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
			pictureTaken();
			shadowOf(p).receiveResult(pick, Activity.RESULT_OK, null);
			final View pic = p.findViewById(R.id.post_pic);
			waitUntil(() -> pic.getVisibility() == View.VISIBLE);
		}
		click(p, "发送");
		waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	@Test
	public void memberWritesPostsWithFaceAndWithCroppedCameraPictureAndPlace() throws Exception {
		// Location permission, an enabled GPS provider and a last known fix let "位置" find a place;
		// the coordinates only have to exist, since the geocoder answers the same address for any.
		as(member("w", "75", "76", "小美"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.32);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		// text and a face from the picker
		PostSolrelinActivity p = Robolectric.buildActivity(PostSolrelinActivity.class).setup().get();
		type(p, R.id.post_content, "早安");
		click(p, "表情");
		GridView faces = (GridView) p.findViewById(R.id.face_gridview);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// The face grid holds 104 entries; tapping entry 0 appends "[兔子]" after the typed text.
		assertEquals(104, faces.getCount());
		faces.performItemClick(faces.getChildAt(0), 0, 0);
		assertEquals("早安[兔子]", ((EditText) p.findViewById(R.id.post_content)).getText().toString());
		click(p, "发送");
		waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		// After a successful post the app starts IndexActivity with extra "current" set to 2.
		Intent index = started(p, IndexActivity.class.getName());
		assertEquals(2, index.getIntExtra("current", -1));

		// a camera picture, cropped, and the place
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		p = Robolectric.buildActivity(PostSolrelinActivity.class).setup().get();
		type(p, R.id.post_content, "看海");
		click(p, "拍照");
		Intent camera = started(p, android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera returns no data, and the app then starts a crop; the picture file is written
		// only after the crop has started and before its result arrives.
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = started(p, "com.android.camera.action.CROP");
		pictureTaken();
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, null);
		final View pic = p.findViewById(R.id.post_pic);
		waitUntil(() -> pic.getVisibility() == View.VISIBLE);
		click(p, "位置");
		final TextView posi = (TextView) p.findViewById(R.id.post_posi);
		waitUntil(() -> posi.getVisibility() == View.VISIBLE);
		assertEquals("广州市天河区体育西路", posi.getText().toString());
		click(p, "发送");
		waitUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

		// both show on the tab (she picks the women of her city)
		SolrelinActivity tab = feed(2);
		assertEquals("同城女生", ((TextView) tab.findViewById(R.id.solrelin_title)).getText().toString());
		View row = feedRow(tab, "看海");
		assertEquals(View.VISIBLE, row.findViewById(R.id.solrelin_pic).getVisibility());
		assertEquals("广州市天河区体育西路", text(row, R.id.solrelin_posi));
		assertEquals("小美", text(row, R.id.solrelin_name));
		row = feedRow(tab, "早安[兔子]");
		assertEquals(View.GONE, row.findViewById(R.id.solrelin_pic).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.solrelin_posi).getVisibility());
		// and on her profile
		final UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		final ListView lv = (ListView) me.findViewById(R.id.profile_listview);
		waitUntil(() -> rows(lv) == 2);
	}

	@Test
	public void emptyOrTooLongPostIsNotSent() throws Exception {
		as(member("m", "75", "76", "阿强"));
		PostSolrelinActivity p = Robolectric.buildActivity(PostSolrelinActivity.class).setup().get();
		// Peeking leaves the queue intact, so the same object afterwards proves that neither
		// rejected send started a screen, even after 500 ms.
		Intent before = shadowOf(p).peekNextStartedActivity();
		type(p, R.id.post_content, "   ");
		click(p, "发送");
		assertEquals("发送内容不能为空", ShadowToast.getTextOfLatestToast());
		StringBuilder longText = new StringBuilder();
		// One character over the limit: 141 characters trigger the 140-character message, and
		// whitespace alone counts as empty.
		for (int i = 0; i < 141; i++) {
			longText.append('字');
		}
		type(p, R.id.post_content, longText);
		click(p, "发送");
		assertEquals("发送内容不能大于140个字符", ShadowToast.getTextOfLatestToast());
		idleFor(500);
		assertTrue(before == shadowOf(p).peekNextStartedActivity());
	}

	@Test
	public void tabFiltersByAreaSexAndPicturesAndPagesOn() throws Exception {
		// a and b share both area values, c shares only the first and d neither; eleven posts by a
		// fill more than one page.
		String a = member("w", "75", "76", "同城女");
		String c = member("w", "75", "77", "同省女");
		String d = member("m", "95", "96", "外省男");
		String b = member("m", "75", "76", "看客");
		as(a);
		for (int i = 1; i <= 11; i++) {
			post("第" + i + "条", false);
		}
		as(c);
		post("深圳的早晨", true);
		as(d);
		post("杭州的雨", false);
		as(b);
		// a man first sees the women of his city, newest first, ten a page
		SolrelinActivity tab = feed(-1);
		final ListView lv = (ListView) tab.findViewById(R.id.solrelin_listview);
		assertEquals(10, rows(lv));
		assertEquals(1, lv.getFooterViewsCount());
		assertNull(feedRow(tab, "第1条"));
		assertNull(feedRow(tab, "深圳的早晨"));
		// scrolled to the bottom: the next page
		tab.onScroll(lv, 0, 12, 12);
		tab.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleFor(1000);
		waitUntil(() -> rows(lv) > 10);
		assertNotNull(feedRow(tab, "第1条"));
		// pulled down at the top: the first page again
		for (int i = 0; i < 20 && lv.getFirstVisiblePosition() > 0; i++) {
			lv.scrollListBy(-lv.getHeight());
			shadowOf(Looper.getMainLooper()).idle();
		}
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		waitUntil(() -> rows(lv) == 10);

		// Entry 1 includes c's post and a's posts but not d's; "只看图片" then keeps only the post
		// with a picture; entry 3 shows d's post and not a's.
		tab = feed(1);
		assertNotNull(feedRow(tab, "深圳的早晨"));
		assertNotNull(feedRow(tab, "第11条"));
		assertNull(feedRow(tab, "杭州的雨"));
		click(tab, "只看图片");
		waitUntil(() -> !loading());
		assertNotNull(feedRow(tab, "深圳的早晨"));
		assertNull(feedRow(tab, "第11条"));
		tab = feed(3);
		assertNotNull(feedRow(tab, "杭州的雨"));
		assertNull(feedRow(tab, "第11条"));
		// Waits for leftover load threads, so none outlive the test.
		waitUntil(() -> !busy(SolrelinActivity.class));
	}

	@Test
	public void anEmptyPickEmptiesTheTabAndBackAsksFirst() throws Exception {
		// A member alone with these area values: filtering to pictures leaves her text-only post
		// off the tab.
		as(member("w", "98", "99", "独居女"));
		post("只有文字", false);
		SolrelinActivity tab = feed(2);
		assertNotNull(feedRow(tab, "只有文字"));
		click(tab, "只看图片");
		waitUntil(() -> !loading());
		assertNull(feedRow(tab, "只有文字"));
		// A full back press, down then up, asks for confirmation and leaves the tab open.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(tab.isFinishing());
	}

	@Test
	public void likeTogglesPerMemberAndDislikeCounts() throws Exception {
		String a = member("w", "75", "76", "被顶者");
		String b = member("m", "75", "76", "顶客甲");
		String e = member("m", "75", "76", "顶客乙");
		as(a);
		post("求顶", false);
		as(e);
		ShadowToast.reset();
		feedRow(feed(-1), "求顶").findViewById(R.id.solrelin_digo_box).performClick();
		// No toast right after the tap shows the answer comes later, from the looper.
		assertNull(ShadowToast.getTextOfLatestToast()); // the tap returns before the answer comes
		waitUntil(() -> "顶成功".equals(ShadowToast.getTextOfLatestToast()));
		as(b);
		View row = feedRow(feed(-1), "求顶");
		assertEquals("顶 1 踩 0 评论 0", reads(row, R.id.solrelin_digo_box) + " " + reads(row, R.id.solrelin_shit_box) + " "
				+ reads(row, R.id.solrelin_comment_box));
		row.findViewById(R.id.solrelin_digo_box).performClick();
		waitUntil(() -> "2".equals(text(row, R.id.solrelin_digo)));
		row.findViewById(R.id.solrelin_digo_box).performClick();
		waitUntil(() -> "1".equals(text(row, R.id.solrelin_digo)));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("取消"));
		row.findViewById(R.id.solrelin_shit_box).performClick();
		row.findViewById(R.id.solrelin_shit_box).performClick();
		waitUntil(() -> "2".equals(text(row, R.id.solrelin_shit)));
		SolrelinActivity tab = feed(-1);
		assertEquals("1", text(feedRow(tab, "求顶"), R.id.solrelin_digo));
		assertEquals("2", text(feedRow(tab, "求顶"), R.id.solrelin_shit));
		// the boxes on the post's own page
		SolrelinCommentActivity c = comments(tab, "求顶");
		ShadowToast.reset();
		c.findViewById(R.id.v_shit_box).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		waitUntil(() -> "3".equals(text(c.getWindow().getDecorView(), R.id.v_shit)));
	}

	@Test
	public void membersCommentAndReplyToAComment() throws Exception {
		String a = member("w", "75", "76", "楼主");
		String b = member("m", "75", "76", "路人");
		String aUid = as(a);
		post("今天好开心", false);
		// the author opens her post from the tab: no comments yet, then she comments
		SolrelinCommentActivity c = comments(feed(2), "今天好开心");
		// A post without comments shows no rows and the "暂无评论" message in the list.
		ListView lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		assertEquals(0, rows(lv));
		assertNotNull(find(lv, "暂无评论，快来抢沙发吧"));
		click(c, "评论");
		c = write(started(c, ReplySolrelinActivity.class.getName()), "欢迎大家", 1);
		lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		// her own comment offers no reply
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(lv).performItemClick(1);
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());

		as(b);
		SolrelinActivity tab = feed(-1);
		// Another member sees the comment count on the tab and can reply through the first item of
		// the comment's dialog.
		assertEquals("1", text(feedRow(tab, "今天好开心"), R.id.solrelin_commentcount));
		c = comments(tab, "今天好开心");
		lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		assertEquals("楼主：", text(row(lv, R.id.solrelin_comment_content, "欢迎大家"), R.id.solrelin_comment_name));
		shadowOf(lv).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent reply = started(c, ReplySolrelinActivity.class.getName());
		// The reply screen carries the replied comment's author id as "cid", and the reply is
		// shown prefixed "回复@楼主：".
		assertEquals(aUid, reply.getStringExtra("cid"));
		c = write(reply, "你好", 2);
		lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		assertNotNull(row(lv, R.id.solrelin_comment_content, "回复@楼主：你好"));

		as(a);
		tab = feed(2);
		assertEquals("2", text(feedRow(tab, "今天好开心"), R.id.solrelin_commentcount));
		lv = (ListView) comments(tab, "今天好开心").findViewById(R.id.solrelin_comment_listview);
		assertEquals("路人：", text(row(lv, R.id.solrelin_comment_content, "回复@楼主：你好"), R.id.solrelin_comment_name));
	}

	@Test
	public void commentPagePagesThroughComments() throws Exception {
		as(member("w", "75", "76", "话题女"));
		post("聊聊", false);
		SolrelinCommentActivity c = comments(feed(2), "聊聊");
		// The page shows at most ten comments, so each write waits for min(i, 10) rows; after
		// eleven the footer offers "更多".
		for (int i = 1; i <= 11; i++) {
			click(c, "评论");
			c = write(started(c, ReplySolrelinActivity.class.getName()), "评论" + i, Math.min(i, 10));
		}
		final ListView lv = (ListView) c.findViewById(R.id.solrelin_comment_listview);
		assertEquals(1, lv.getFooterViewsCount());
		assertNull(row(lv, R.id.solrelin_comment_content, "评论1"));
		// Loading the rest shows all 11 comments and removes the footer.
		click(c, "更多");
		idleFor(1000);
		waitUntil(() -> rows(lv) == 11);
		assertEquals(0, lv.getFooterViewsCount());
		assertNotNull(row(lv, R.id.solrelin_comment_content, "评论1"));
		waitUntil(() -> !busy(SolrelinCommentActivity.class));
	}

	@Test
	public void picturesOpenTheBrowserAndAvatarsTheProfile() throws Exception {
		String a = member("w", "75", "76", "晒图女");
		String aUid = as(a);
		post("我的照片", true);
		as(member("m", "75", "76", "看图男"));
		SolrelinActivity tab = feed(-1);
		View row = feedRow(tab, "我的照片");
		// The picture opens ImageViewFlipper with a one-entry list, and the avatar opens
		// ProfileActivity with the author's uid.
		row.findViewById(R.id.solrelin_pic).performClick();
		Intent browse = started(tab, ImageViewFlipper.class.getName());
		assertEquals(1, browse.getStringArrayListExtra("imagelist").size());
		row.findViewById(R.id.solrelin_avatar).performClick();
		assertEquals(aUid, started(tab, ProfileActivity.class.getName()).getStringExtra("uid"));

		// On the comment page the picture opens the same list, and the author's name opens her
		// profile.
		SolrelinCommentActivity c = comments(tab, "我的照片");
		c.findViewById(R.id.v_pic).performClick();
		assertEquals(browse.getStringArrayListExtra("imagelist"),
				started(c, ImageViewFlipper.class.getName()).getStringArrayListExtra("imagelist"));
		click(c, "晒图女");
		Intent profile = started(c, ProfileActivity.class.getName());
		assertEquals(aUid, profile.getStringExtra("uid"));
	}

	@Test
	public void authorDeletesHerPostFromHerProfile() throws Exception {
		String a = member("w", "75", "76", "删帖女");
		String b = member("m", "75", "76", "围观男");
		as(a);
		post("留着", false);
		post("删掉", false);
		final UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		final ListView lv = (ListView) me.findViewById(R.id.profile_listview);
		waitUntil(() -> rows(lv) == 2);
		// The edit button reveals the delete control; after "删除成功" the profile list drops to one
		// row without reloading.
		me.findViewById(R.id.edit_button).performClick();
		row(lv, R.id.solrelin_content, "删掉").findViewById(R.id.solrelin_delete).performClick();
		waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, rows(lv));
		// The deleted post is gone from another member's tab, and the kept one remains.
		as(b);
		SolrelinActivity tab = feed(-1);
		assertNull(feedRow(tab, "删掉"));
		assertNotNull(feedRow(tab, "留着"));
	}
}
