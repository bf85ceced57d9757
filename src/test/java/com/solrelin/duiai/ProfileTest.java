/*
 * Tests the profile screens in Robolectric against the server the Store class backs: the logged-in
 * member's own tab (UserActivity), another member's ProfileActivity, the list of who digo'd a
 * member (DigouserActivity) and the ImageViewFlipper photo browser. Each test registers members,
 * logs one in and opens a screen with open(), which returns only once the /user answer has filled
 * the title. The test then clicks views and checks both the widgets and the member records in
 * Store. Photo steps must run as pick() then answer(): the popup button starts an activity for a
 * result, and answer() writes temp.jpg before it delivers RESULT_OK. The hold() and release()
 * helpers share a CountDownLatch through system properties, keyed by path, so the call to that
 * path stays open until release() counts it down.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solrelin.stub.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** The "me" tab, photos, other members' profiles, digo and the photo browser. */
public class ProfileTest extends AppTestBase {

	/**
	 * One password for every member registered here, so a later Members.login or a relogin of an
	 * earlier member can reuse it.
	 */
	private static final String PW = "secret1";

	/**
	 * Answers the e-mail, not the uid. Callers pass it to Members.login, which answers the uid, or
	 * to uidOf. The area, income and similar assertions in the me-tab test depend on the fixed
	 * "75"/"76" codes passed here.
	 */
	private static String register(String sex, String nickname) throws Exception {
		String email = newEmail();
		Members.register(email, PW, sex, "75", "76", nickname);
		return email;
	}

	/**
	 * A linear scan of every stored member by username. Throwing AssertionError with the e-mail
	 * makes an unregistered address fail here, rather than later as a null uid.
	 */
	private static String uidOf(String email) {
		for (JSONObject m : Store.allMembers()) {
			if (email.equals(m.optString("username"))) {
				return m.optString("uid");
			}
		}
		throw new AssertionError(email);
	}

	/**
	 * Fails with ClassCastException if the id is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens a profile screen and waits until /user has filled it. */
	private static <T extends UserActivity> T open(Class<T> type, String uid, final String nickname) throws Exception {
		// Without a uid extra the screen shows the logged-in member, which is how the me-tab tests
		// open UserActivity with null.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		if (uid != null) {
			intent.putExtra("uid", uid);
		}
		// setup() runs the activity through create, start and resume, but /user answers
		// asynchronously. Waiting for the title to equal the nickname both waits for the load and
		// confirms the right member was shown.
		final T a = Robolectric.buildActivity(type, intent).setup().get();
		waitUntil(() -> text(a, R.id.profile_title).equals(nickname));
		return a;
	}

	/**
	 * The photo strip. In these tests it holds one cell per photo plus a trailing add cell, so a
	 * member without photos has one child.
	 */
	private static LinearLayout hsv(Activity a) {
		return (LinearLayout) a.findViewById(R.id.hsv);
	}

	/**
	 * Only the latest toast is compared, so a toast with the same text left from an earlier step
	 * passes at once. The tests call ShadowToast.reset before repeating an action for this reason.
	 */
	private static void waitToast(final String text) throws Exception {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The camera/gallery/crop app answers: the picture it leaves is temp.jpg. */
	private static void answer(Activity a, ShadowActivity.IntentForResult asked, boolean picture) throws Exception {
		// The file is deleted first so that a picture from an earlier step cannot be read again.
		// With picture false, the app finds no file at all.
		File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		temp.delete();
		if (picture) {
			ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", temp);
		}
		// The result carries a null data intent, so the app has to take the picture from temp.jpg
		// and not from the intent.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
	}

	/** Taps a view that opens the photo popup, then one of its buttons. */
	private static ShadowActivity.IntentForResult pick(Activity a, View opener, int button) {
		opener.performClick();
		// The opener's click shows a popup window. The button is looked up in the latest popup's
		// content, so no other popup may open in between.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		// Consumes the queued intent. It is null if the button started nothing for a result.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void meTabShowsTheRegisteredData() throws Exception {
		String a = Members.login(register("w", "小美"), PW);
		UserActivity me = open(UserActivity.class, null, "小美");
		// The shown ID is the uid that Members.login answered.
		assertEquals(a, text(me, R.id.duiai_id));
		assertEquals("170cm", text(me, R.id.profile_height));
		assertEquals("广东广州 ", text(me, R.id.profile_area));
		assertEquals("2000~5000元", text(me, R.id.profile_income));
		assertEquals("本科", text(me, R.id.profile_degree));
		assertEquals("未婚", text(me, R.id.profile_living3));
		// A member registered as "w" asks for the other sex here.
		assertEquals("男", text(me, R.id.profile_marrayreq_sex));
		// The message/QQ action bar is hidden on one's own profile.
		assertEquals(View.GONE, me.findViewById(R.id.profile_actions).getVisibility());
		me.findViewById(R.id.edit_button).performClick();
		assertEquals(View.VISIBLE, me.findViewById(R.id.profile_edit_info).getVisibility());
	}

	@Test
	public void uploadAvatarAndPhotosDeleteOneAndBrowse() throws Exception {
		String a = Members.login(register("w", "小美"), PW);
		UserActivity me = open(UserActivity.class, null, "小美");
		// Only the add cell, because no photo exists yet.
		assertEquals(1, hsv(me).getChildCount());
		me.findViewById(R.id.edit_button).performClick();

		// avatar from the gallery
		ShadowActivity.IntentForResult gallery = pick(me, me.findViewById(R.id.profile_avatar), R.id.btn_pick_photo);
		// The gallery button asks with request code 1.
		assertEquals(1, gallery.requestCode);
		answer(me, gallery, true);
		waitToast("头像上传成功");
		// A successful upload replaces the default NOLOGO address stored at registration.
		assertNotEquals(Store.NOLOGO, Store.member(a).getString("photo"));

		addTwoPhotos(me);
		assertEquals(2, Store.member(a).getJSONArray("photos").length());

		// This leaves one album photo, whose url is read below as the first entry in Store.
		deleteFirstPhoto(me);
		waitToast("删除成功");

		UserActivity again = open(UserActivity.class, null, "小美");
		// The remaining photo plus the add cell. The add cell stays in the strip outside edit mode
		// but is hidden, as the next test checks.
		assertEquals(2, hsv(again).getChildCount());
		String left = Store.member(a).getJSONArray("photos").getJSONObject(0).getString("url");
		// The tap starts ImageViewFlipper with an imagelist extra whose first entry is the
		// remaining photo's url.
		again.findViewById(R.id.profile_image).performClick();
		Intent browse = shadowOf(again).getNextStartedActivity();
		assertEquals(ImageViewFlipper.class.getName(), browse.getComponent().getClassName());
		assertEquals(left, browse.getStringArrayListExtra("imagelist").get(0));

		// This edits the same intent: it sets currentIndex 1 and appends the url to the list the
		// intent holds. The flipper then gets two images and must start on the second.
		browse.putExtra("currentIndex", 1).getStringArrayListExtra("imagelist").add(left);
		ViewFlipper flipper = (ViewFlipper) Robolectric.buildActivity(ImageViewFlipper.class, browse).setup().get()
				.findViewById(R.id.flipper);
		assertEquals(2, flipper.getChildCount());
		assertEquals(1, flipper.getDisplayedChild());
	}

	/** Two album photos from the gallery, in edit mode. */
	private static void addTwoPhotos(final UserActivity me) throws Exception {
		// n is the strip size expected after each upload: the one add cell plus one photo gives 2,
		// and plus two photos gives 3.
		for (int n = 2; n <= 3; n++) {
			// Always taps the first child of the last cell, which is the add cell while in edit
			// mode.
			View add = ((RelativeLayout) hsv(me).getChildAt(hsv(me).getChildCount() - 1)).getChildAt(0);
			ShadowActivity.IntentForResult photo = pick(me, add, R.id.btn_pick_photo);
			answer(me, photo, true);
			// The lambda needs an effectively final copy of the loop counter.
			final int children = n;
			waitUntil(() -> hsv(me).getChildCount() == children);
		}
	}

	private static void deleteFirstPhoto(UserActivity me) {
		((RelativeLayout) hsv(me).getChildAt(0)).getChildAt(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void deletedPhotosLeaveTheStripInStep() throws Exception {
		String a = Members.login(register("w", "小美"), PW);
		UserActivity me = open(UserActivity.class, null, "小美");
		View edit = me.findViewById(R.id.edit_button);
		edit.performClick();
		addTwoPhotos(me);
		// The pid of the second photo is kept; after the first photo is deleted it must move to
		// index 0.
		String kept = Store.member(a).getJSONArray("photos").getJSONObject(1).getString("pid");

		deleteFirstPhoto(me);
		waitToast("删除成功");
		assertEquals(kept, Store.member(a).getJSONArray("photos").getJSONObject(0).getString("pid"));
		// A second tap on the edit button leaves edit mode. There, the add cell (child 1) must be
		// GONE.
		edit.performClick();
		assertEquals(2, hsv(me).getChildCount());
		assertEquals(View.VISIBLE, hsv(me).getChildAt(0).getVisibility());
		assertEquals(View.GONE, hsv(me).getChildAt(1).getVisibility());

		edit.performClick();
		// Without the reset, waitToast would match the earlier identical toast before the second
		// delete is answered.
		ShadowToast.reset();
		deleteFirstPhoto(me);
		waitToast("删除成功");
		edit.performClick();
		assertEquals(0, Store.member(a).getJSONArray("photos").length());
		// The same empty state is checked on the live screen and on a freshly loaded one: a hidden
		// add cell only, the no_photo tip, and an empty pager.
		for (UserActivity shown : new UserActivity[] {me, open(UserActivity.class, null, "小美")}) {
			assertEquals(1, hsv(shown).getChildCount());
			assertEquals(View.GONE, hsv(shown).getChildAt(0).getVisibility());
			assertEquals(View.VISIBLE, shown.findViewById(R.id.no_photo).getVisibility());
			assertEquals(0, ((ViewPager) shown.findViewById(R.id.vPager)).getChildCount());
		}
	}

	@Test
	public void memberOpensAnothersProfileDigosAndReachesMessageAndQQ() throws Exception {
		// A is only registered. B is the member logged in, and A's uid comes from Store.
		String emailA = register("w", "小美");
		String b = Members.login(register("m", "阿强"), PW);
		String a = uidOf(emailA);
		final ProfileActivity profile = open(ProfileActivity.class, a, "小美");
		// The bar shown on one's own profile is hidden when viewing another member.
		assertEquals(View.GONE, profile.findViewById(R.id.user_me_bar).getVisibility());
		profile.findViewById(R.id.profile_digo).performClick();
		// profile_upshit shows the digo count, which the screen raises once the server has
		// answered.
		waitUntil(() -> text(profile, R.id.profile_upshit).equals("1"));
		assertEquals(1, Store.member(a).getInt("digocount"));

		clickText(profile, "发消息");
		Intent message = shadowOf(profile).getNextStartedActivity();
		assertEquals(UserMessageActivity.class.getName(), message.getComponent().getClassName());
		assertEquals(a, message.getStringExtra("tid"));
		clickText(profile, "看QQ");
		Intent qq = shadowOf(profile).getNextStartedActivity();
		assertEquals(SeeQQActivity.class.getName(), qq.getComponent().getClassName());
		assertEquals(a, qq.getStringExtra("uid"));

		// Pressing back must finish the screen without showing any further dialog, so the latest
		// dialog stays the same object.
		Dialog shown = ShadowDialog.getLatestDialog();
		profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(profile.isFinishing());
		assertSame(shown, ShadowDialog.getLatestDialog());

		// A sees who digo'd them, and opens B from there
		Members.login(emailA, PW);
		// Logging in again as A makes the own tab show A's count of 1.
		UserActivity me = open(UserActivity.class, null, "小美");
		assertEquals("1", text(me, R.id.profile_upshit));
		// On one's own tab the digo button opens the list of members who digo'd, instead of
		// sending a digo.
		me.findViewById(R.id.profile_digo).performClick();
		Intent list = shadowOf(me).getNextStartedActivity();
		final DigouserActivity digousers = Robolectric.buildActivity(DigouserActivity.class, list).setup().get();
		final GridView grid = (GridView) digousers.findViewById(R.id.digouser_gridview);
		// The grid gets its adapter only after the list has loaded.
		waitUntil(() -> grid.getAdapter() != null);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		// The only entry is B, so the started profile intent carries B's uid.
		assertEquals(b, shadowOf(digousers).getNextStartedActivity().getStringExtra("uid"));
	}

	private static void clickText(Activity a, String label) {
		// Every child of profile_actions is cast to TextView. The label must match exactly, or
		// AssertionError names the missing label.
		LinearLayout actions = (LinearLayout) a.findViewById(R.id.profile_actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			if (((TextView) actions.getChildAt(i)).getText().toString().equals(label)) {
				actions.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError(label);
	}

	@Test
	public void digoCountsOncePerMemberAndNeverForOneself() throws Exception {
		String a = uidOf(register("w", "小美"));
		String b = Members.login(register("m", "阿强"), PW);
		ProfileActivity profile = open(ProfileActivity.class, a, "小美");
		profile.findViewById(R.id.profile_digo).performClick();
		// The second tap is refused with a toast, so the stored count stays at 1.
		profile.findViewById(R.id.profile_digo).performClick();
		waitToast("你已经顶过TA了");
		assertEquals(1, Store.member(a).getInt("digocount"));

		// B opens their own uid through ProfileActivity. optInt treats an absent digocount as 0.
		ProfileActivity self = open(ProfileActivity.class, b, "阿强");
		self.findViewById(R.id.profile_digo).performClick();
		waitToast("不能顶自己");
		assertEquals(0, Store.member(b).optInt("digocount"));
	}

	@Test
	public void unknownMemberAndEmptyDigoListShowTheirTips() throws Exception {
		Members.login(register("w", "小美"), PW);
		// No member has this uid. open() is not used because the title would never be filled.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("uid", "424242");
		Robolectric.buildActivity(ProfileActivity.class, intent).setup();
		waitToast("会员不存在");

		UserActivity me = open(UserActivity.class, null, "小美");
		// Nobody has digo'd this member, so the list screen shows its tip and hides the grid.
		assertEquals("0", text(me, R.id.profile_upshit));
		me.findViewById(R.id.profile_digo).performClick();
		final DigouserActivity digousers = Robolectric
				.buildActivity(DigouserActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
		waitUntil(() -> digousers.findViewById(R.id.digouser_tip).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, digousers.findViewById(R.id.digouser_gridview).getVisibility());
	}

	@Test
	public void profileShowsTheLovePlaceAndTheOnePictureOfAPost() throws Exception {
		String a = Members.login(register("w", "小美"), PW);
		// The love place is written straight into Store after registration, so the app must take
		// it from the /user answer.
		Store.member(a).put("love_location", "75").put("love_sublocation", "76"); // set on another phone
		PostTest.post("我的照片", true);
		UserActivity me = open(UserActivity.class, null, "小美");
		assertEquals("广东广州", text(me, R.id.profile_personal2));
		final ListView lv = (ListView) me.findViewById(R.id.profile_listview);
		// A count above 1 is taken to mean the posts have arrived. The picture loads
		// asynchronously, so the test waits for a drawable.
		waitUntil(() -> lv.getCount() > 1);
		final ImageView pic = (ImageView) PostTest.row(lv, R.id.solrelin_content, "我的照片").findViewById(R.id.solrelin_pic);
		waitUntil(() -> pic.getDrawable() != null);
	}

	@Test
	public void meTabOnFirstRunLeavesEditModeAndBackThenCancelKeepsIt() throws Exception {
		// no member stored yet: /user answers that the login has expired
		UserActivity me = Robolectric.buildActivity(UserActivity.class).setup().get();
		// With no member stored, /user answers that the login has expired. The screen must still
		// leave edit mode on a second tap and keep the "编辑" label.
		waitToast("登录已过期，请重新登录");
		me.findViewById(R.id.edit_button).performClick();
		me.findViewById(R.id.edit_button).performClick();
		assertEquals("编辑", text(me, R.id.edit_button));
		me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back shows a confirmation alert. Its negative button must leave the activity running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(me.isFinishing());
	}

	/** The stand-in server keeps the next call to this path open until the test lets it go. */
	private static void hold(String path) {
		// Each held path gets a fresh latch that the server waits on for its next call to that
		// path.
		System.getProperties().put("duiai.stub.hold " + path, new CountDownLatch(1));
	}

	/**
	 * Must follow hold() for the same path. Without it, remove() answers null and the cast call
	 * throws NullPointerException.
	 */
	private static void release(String path) {
		((CountDownLatch) System.getProperties().remove("duiai.stub.hold " + path)).countDown();
	}

	@Test
	public void digoOnAProfileAndOnItsPostLeaveTheScreenFreeWhileSent() throws Exception {
		String a = Members.login(register("w", "小美"), PW);
		PostTest.post("求顶", false);
		Members.login(register("m", "阿强"), PW);
		final ProfileActivity profile = open(ProfileActivity.class, a, "小美");
		hold("/common/digouser.api");
		profile.findViewById(R.id.profile_digo).performClick();
		// The click has returned while the server still holds the call, so nothing is stored yet.
		assertEquals(0, Store.member(a).optInt("digocount")); // the tap came back with the call still open
		release("/common/digouser.api");
		waitUntil(() -> text(profile, R.id.profile_upshit).equals("1"));

		final ListView lv = (ListView) profile.findViewById(R.id.profile_listview);
		waitUntil(() -> lv.getCount() > 1);
		hold("/v/digo.api");
		PostTest.row(lv, R.id.solrelin_content, "求顶").findViewById(R.id.solrelin_digo_box).performClick();
		// A digo on a post shows a dialog for as long as the call is held. The toast after release
		// must come with the dialog dismissed.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		release("/v/digo.api");
		waitToast("顶成功");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
