/*
 * Tests the tab host, the search tab (orders, paging, list and grid views, nearby search) and the
 * search settings screen in Robolectric. member() uses the e-mail's name part as the nickname, so
 * result rows can be matched by name. Other members act through call(), which posts form fields
 * straight to the server as their own phone would, after phone() has logged them in for an
 * accesskey. A screen is opened and waitLoaded() waits for that activity's ProgressDialog to
 * close. rows() then renders the adapter's rows into pipe-joined strings, which the assertions
 * compare. gps() sets the shadow LocationManager before the search tab starts, because the nearby
 * order reads it.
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
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.stub.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The tabs, the search tab (orders, paging, list/grid, nearby) and the search settings. */
public class SearchTest extends AppTestBase {

	/**
	 * One password for every member, so login(), phone() and call("/login") all work for any
	 * member created here.
	 */
	private static final String PW = "secret1";

	/** Registers a member (the nickname is the e-mail's name part) and answers its e-mail. */
	private static String member(String sex, String province, String city) throws Exception {
		// Answers the e-mail. The nickname derived from it is what the result rows show.
		String email = newEmail();
		Members.register(email, PW, sex, province, city, nick(email));
		return email;
	}

	private static String nick(String email) {
		// Everything before the first '@'. An address without '@' makes substring throw.
		return email.substring(0, email.indexOf('@'));
	}

	/** Posts to the server as the member's own phone would; answers the reply. */
	private static JSONObject call(String path, String... form) throws Exception {
		// Builds an urlencoded body from name/value pairs; for example ("a", "1", "b", "x y")
		// gives "a=1&b=x+y". Only values are encoded, and an odd-length form throws
		// ArrayIndexOutOfBoundsException at form[i + 1].
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// A non-2xx reply makes getInputStream throw IOException, so a failed call fails the test.
		// The whole body is read before it is parsed as JSON.
		InputStream in = con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		in.close();
		return new JSONObject(buf.toString("UTF-8"));
	}

	/** The member logs in on their own phone; answers its accesskey. */
	private static String phone(String email) throws Exception {
		// Each call logs in anew. anExpiredAccesskeyLogsOut relies on this making the app's stored
		// accesskey stale.
		return call("/login", "username", email, "password", PW).getJSONObject("data").getString("accesskey");
	}

	/** The phone's GPS is on; with a fix it is the last known one, or a new one now. */
	private static void gps(Location fix, boolean now) {
		// The provider is enabled in every case; a null fix leaves GPS on with no location at all.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		if (fix == null) {
			return;
		}
		if (now) {
			// simulateLocation delivers the fix to registered listeners now. setLastKnownLocation
			// only answers later queries.
			shadowOf(lm).simulateLocation(fix);
		} else {
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		}
	}

	private static Location at(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix is stamped with the current time so that it counts as fresh.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	/** Waits until the activity's "loading" dialog is gone. */
	private static void waitLoaded(Activity a) throws Exception {
		// Takes the last ProgressDialog whose base context is this activity; a dialog's own
		// context wraps the activity, so it is unwrapped. If the activity showed none, shown stays
		// null and the wait throws NullPointerException.
		ProgressDialog pd = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && ((ContextWrapper) d.getContext()).getBaseContext() == a) {
				pd = (ProgressDialog) d;
			}
		}
		final ProgressDialog shown = pd;
		waitUntil(() -> !shown.isShowing());
	}

	private static SearchActivity searchTab() throws Exception {
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		waitLoaded(a);
		return a;
	}

	/** I log in where 31 members of the other sex live: two pages of results. Answers my search tab. */
	private static SearchActivity twoPages(String sex, String other) throws Exception {
		// The result list shows 30 rows per page (pullingUpTheGridLoadsTheNextPage asserts 30), so
		// 31 members of the other sex in the same city need a second page holding one.
		String me = member(sex, "110", "112");
		for (int i = 0; i < 31; i++) {
			member(other, "110", "112");
		}
		Members.login(me, PW);
		return searchTab();
	}

	/** Taps the view showing this text. */
	private static void tap(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches text that contains the label, ignoring case. The first match
		// is tapped, and get(0) throws if nothing matched.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// The tapped control must start a load with a loading dialog, or waitLoaded fails.
		waitLoaded(a);
	}

	/** The rows of the result list as shown: "name|age|height|photos|last post|time". */
	private static List<String> rows(SearchActivity a) {
		ListView lv = (ListView) a.findViewById(R.id.search_listview);
		List<String> rows = new ArrayList<String>();
		// The footer is not counted, so only member rows are rendered.
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			View row = lv.getAdapter().getView(i, null, lv);
			String r = "";
			for (int id : new int[] { R.id.search_name, R.id.search_age, R.id.search_height, R.id.search_photocount,
					R.id.search_last_solrelin, R.id.search_acctime }) {
				TextView tv = (TextView) row.findViewById(id);
				// A hidden field contributes an empty string, so the six columns keep their
				// positions; a row without a last post, for example, has an empty fifth field.
				r += (r.isEmpty() ? "" : "|") + (tv.getVisibility() == View.VISIBLE ? tv.getText() : "");
			}
			rows.add(r);
		}
		return rows;
	}

	private static List<String> names(SearchActivity a) {
		List<String> names = new ArrayList<String>();
		for (String r : rows(a)) {
			// A nickname that itself contains '|' would be cut short.
			names.add(r.substring(0, r.indexOf('|')));
		}
		return names;
	}

	/** The tab host of the tabs screen opened with this intent. */
	private static ShadowTabHost tabs(Intent intent) {
		return shadowOf(Robolectric.buildActivity(IndexActivity.class, intent).setup().get().getTabHost());
	}

	@Test
	public void tabsStartOnTheCurrentExtraAndSwitchByRadio() {
		// current 2 selects the third tab, whose radio button must be checked.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent().putExtra("current", 2)).setup().get();
		ShadowTabHost host = shadowOf(index.getTabHost());
		String[][] tabs = { { "search_tab", "搜索", "SearchActivity" }, { "message_tab", "消息", "MessageActivity" },
				{ "solrelin_tab", "微语", "SolrelinActivity" }, { "user_tab", "我", "UserActivity" } };
		for (String[] tab : tabs) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(host.getSpecByTag(tab[0]));
			assertEquals(tab[1], spec.getIndicatorLabel());
			assertEquals("com.solrelin.duiai." + tab[2], spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals("solrelin_tab", host.getCurrentTabSpec().getTag());
		assertTrue(((RadioButton) index.findViewById(R.id.radio_button3)).isChecked());
		for (int i = 0; i < 4; i++) {
			// Radio button i must switch to tabs[i]. After the loop, the fourth button is checked
			// and the third no longer is.
			index.findViewById(new int[] { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 }[i]).performClick();
			assertEquals(tabs[i][0], host.getCurrentTabSpec().getTag());
		}
		assertFalse(((RadioButton) index.findViewById(R.id.radio_button3)).isChecked());
	}

	@Test
	public void searchListsTheOtherSexInMyCityAndOpensAProfile() throws Exception {
		// me, her and man share a city code; away has another city code. Only her is both the
		// other sex and in my city.
		String me = member("m", "95", "96"), her = member("w", "95", "96"), man = member("m", "95", "96");
		String away = member("w", "95", "97");
		// The post is 22 characters long. The row shows the first 20 followed by "...".
		call("/v/send.api", "accesskey", phone(her), "content", "周末一起去西湖骑车吧，有人吗？天气正好呢哈哈", "vfrom", "android");
		Members.login(me, PW);
		SearchActivity a = searchTab();
		assertEquals("同城女生", ((TextView) a.findViewById(R.id.search_title)).getText().toString());
		List<String> names = names(a);
		assertFalse(names.contains(nick(me)) || names.contains(nick(man)) || names.contains(nick(away)));
		String row = rows(a).get(names.indexOf(nick(her)));
		// Age 30 and height 170cm are what the shown row gives for a member from Members.register;
		// "刚刚" is the time of a post made just now.
		assertEquals(nick(her) + "|30岁|170cm|0|周末一起去西湖骑车吧，有人吗？天气正好呢...|刚刚", row);

		ListView lv = (ListView) a.findViewById(R.id.search_listview);
		lv.performItemClick(null, names.indexOf(nick(her)), 0);
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile opens with the uid the server gives her at login.
		assertEquals(call("/login", "username", her, "password", PW).getJSONObject("data").getString("uid"),
				profile.getStringExtra("uid"));
	}

	@Test
	public void ordersByRegistrationAndByViews() throws Exception {
		String me = member("m", "110", "111"), older = member("w", "110", "111"), newer = member("w", "110", "111");
		Members.login(me, PW);
		SearchActivity a = searchTab();
		// button4 orders by registration, newest first.
		click(a, R.id.button4);
		List<String> names = names(a);
		assertTrue(names.indexOf(nick(newer)) < names.indexOf(nick(older)));

		// I look at the older one's profile: she becomes the more viewed
		((ListView) a.findViewById(R.id.search_listview)).performItemClick(null, names.indexOf(nick(older)), 0);
		// ProfileActivity is built from the started intent and typed as its parent class,
		// UserActivity. Waiting for the title makes sure the profile request has been answered
		// before the next search.
		final UserActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitUntil(() -> nick(older).equals(((TextView) profile.findViewById(R.id.profile_title)).getText().toString()));
		// button3 orders by views. The one profile view must put older ahead of newer.
		click(a, R.id.button3);
		names = names(a);
		assertTrue(names.indexOf(nick(older)) >= 0 && names.indexOf(nick(older)) < names.indexOf(nick(newer)));
	}

	@Test
	public void pullingUpTheGridLoadsTheNextPage() throws Exception {
		SearchActivity a = twoPages("m", "w");
		ListView lv = (ListView) a.findViewById(R.id.search_listview);
		assertEquals(30, rows(a).size());
		// The list has a footer for loading the next page.
		assertEquals(1, lv.getFooterViewsCount());

		// search_change swaps the list for a grid inside the pull-refresh view and hides the list.
		click(a, R.id.search_change);
		AbsListView grid = (AbsListView) a.findViewById(R.id.search_gridview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.main_pull_refresh_view).getVisibility());
		assertEquals(View.GONE, lv.getVisibility());
		// Position 29 is the last of the 30 cells, so the grid sits at its end before the drag.
		grid.setSelection(29);
		shadowOf(Looper.getMainLooper()).idle();
		View pull = a.findViewById(R.id.main_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// A drag at x 100 from y 300 up to y 100: down, two moves of 100 px, then up. All events
		// share one timestamp.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		// Advancing the looper clock by 2 s runs callbacks the refresh posts with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitUntil(() -> grid.getAdapter().getCount() > 30);
		// The list adapter holds the same rows as the grid, so both grow together when the next
		// page arrives.
		assertEquals(grid.getAdapter().getCount(), rows(a).size());
		assertTrue(rows(a).size() >= 31);
	}

	@Test
	public void settingsChangeTheNextSearch() throws Exception {
		String me = member("m", "95", "97"), her = member("w", "95", "97"), man = member("m", "95", "97");
		Members.login(me, PW);
		SearchActivity a = searchTab();
		assertTrue(names(a).contains(nick(her)));
		tap(a, "设置");
		// The settings screen is built from the intent that the "设置" tap started.
		SearchSettingActivity s = Robolectric.buildActivity(SearchSettingActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("女", ((TextView) s.findViewById(R.id.ss_item1)).getText().toString());
		((View) s.findViewById(R.id.ss_item1).getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("男", ((TextView) s.findViewById(R.id.ss_item1)).getText().toString());
		tap(s, "立即搜索");
		Intent index = shadowOf(s).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		// "立即搜索" restarts the tabs, and the search tab's content intent carries the new sex and
		// the unchanged province and city codes.
		Intent tab = shadowOf(tabs(index).getSpecByTag("search_tab")).getContentAsIntent();
		assertEquals("m", tab.getStringExtra("sex"));
		assertEquals("95 97", tab.getStringExtra("province") + " " + tab.getStringExtra("city"));

		// Opening the tab with that intent must search for men in the same city, dropping her.
		a = Robolectric.buildActivity(SearchActivity.class, tab).setup().get();
		waitLoaded(a);
		assertEquals("同城男生", ((TextView) a.findViewById(R.id.search_title)).getText().toString());
		assertTrue(names(a).contains(nick(man)) && !names(a).contains(nick(her)));
	}

	@Test
	public void ageRangeIsCheckedAndANarrowSearchFindsNoOne() throws Exception {
		String her = member("w", "95", "97");
		Members.login(member("m", "95", "97"), PW);
		assertTrue(names(searchTab()).contains(nick(her)));
		SearchSettingActivity s = Robolectric.buildActivity(SearchSettingActivity.class).setup().get();
		TextView min = (TextView) s.findViewById(R.id.ss_item2_min);
		// The pair of indices (5, 5) is rejected with a toast and leaves the minimum at "18". The
		// pair (0, 1) is accepted and makes the maximum "19岁".
		for (int[] pick : new int[][] { { 5, 5 }, { 0, 1 } }) {
			((View) min.getParent()).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((Spinner) d.findViewById(R.id.spinner_age_min)).setSelection(pick[0]);
			((Spinner) d.findViewById(R.id.spinner_age_max)).setSelection(pick[1]);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (pick[0] == 5) {
				assertEquals("重新选择年龄", ShadowToast.getTextOfLatestToast());
				assertEquals("18", min.getText().toString());
			}
		}
		assertEquals("19岁", ((TextView) s.findViewById(R.id.ss_item2_max)).getText().toString());
		// Members in these tests list as 30 years old, so a range topped at 19 finds no one and
		// the search tab shows the empty-result toast.
		tap(s, "立即搜索");
		searchTab();
		assertEquals("搜索结果为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void idSearchOpensTheProfileOrShowsTheServersMessage() throws Exception {
		String me = member("m", "75", "78"), her = member("w", "75", "78");
		String herUid = call("/login", "username", her, "password", PW).getJSONObject("data").getString("uid");
		Members.login(me, PW);
		searchTab();
		SearchSettingActivity s = Robolectric.buildActivity(SearchSettingActivity.class).setup().get();
		// Switching to ID search shows the ID field and hides the detailed search view.
		s.findViewById(R.id.id_search).performClick();
		assertEquals(View.VISIBLE, s.findViewById(R.id.id_view).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.high_view).getVisibility());
		EditText id = (EditText) s.findViewById(R.id.id_text2);
		id.setText(herUid);
		tap(s, "立即搜索");
		// The lookup is asynchronous, so the test waits until an activity has been queued.
		waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent profile = shadowOf(s).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(herUid, profile.getStringExtra("uid"));

		// An unknown ID shows the server's message as a toast and starts nothing.
		id.setText("9999999");
		tap(s, "立即搜索");
		waitUntil(() -> "没有找到该用户，请检查对爱ID".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void nearbyListsMembersWithAPositionNearestFirst() throws Exception {
		String me = member("m", "75", "77"), near = member("w", "75", "77"), far = member("w", "75", "77");
		String nowhere = member("w", "75", "77");
		// jin is longitude and wei latitude, matching at(lat, lng) below. near is 0.0027° of
		// latitude north of my fix, which is about 300 m.
		call("/uc/updatelocation.api", "accesskey", phone(near), "jin", "114.0600", "wei", "22.5427");
		// far lies on my latitude, 0.0485° of longitude further east; the row shows it as "4公里".
		call("/uc/updatelocation.api", "accesskey", phone(far), "jin", "114.1085", "wei", "22.5400");
		// My fix is only the last known one, and the nearby order (button2) uses it. nowhere never
		// sent a position, so it must not be listed.
		gps(at(22.5400, 114.0600), false);
		Members.login(me, PW);
		SearchActivity a = searchTab();
		click(a, R.id.button2);
		List<String> names = names(a), rows = rows(a);
		assertFalse(names.contains(nick(nowhere)));
		assertTrue(names.indexOf(nick(near)) < names.indexOf(nick(far)));
		assertTrue(rows.get(names.indexOf(nick(near))).endsWith("|300米 · 刚刚"));
		assertTrue(rows.get(names.indexOf(nick(far))).endsWith("|4公里 · 刚刚"));

		// my phone stored my position: the near member sees me 300 m away
		JSONArray found = call("/usersearch", "accesskey", phone(near), "sex", "m", "province", "75", "city", "77",
				"jin", "114.0600", "wei", "22.5427", "maxdis", "1", "pagesize", "30", "page", "1").getJSONArray("data");
		boolean seen = false;
		for (int i = 0; i < found.length(); i++) {
			seen |= found.getJSONObject(i).getString("niname").equals(nick(me)) && found.getJSONObject(i).getInt("distance") == 300;
		}
		assertTrue(seen);
	}

	@Test
	public void nearbySearchWaitsForTheFirstFix() throws Exception {
		String me = member("m", "75", "76"), her = member("w", "75", "76");
		// Her position is 0.001° of longitude west of my later fix; at this latitude that is about
		// 102 m.
		call("/uc/updatelocation.api", "accesskey", phone(her), "jin", "113.3245", "wei", "23.1291");
		// GPS is on but has no fix, so the nearby search must wait and show nothing yet.
		gps(null, false);
		Members.login(me, PW);
		SearchActivity a = searchTab();
		a.findViewById(R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(names(a).isEmpty());
		// A fix delivered now must start the waiting search; waitLoaded then waits for its loading
		// dialog to close.
		gps(at(23.1291, 113.3255), true);
		waitLoaded(a);
		assertTrue(rows(a).get(names(a).indexOf(nick(her))).endsWith("|102米 · 刚刚"));
	}

	@Test
	public void anExpiredAccesskeyLogsOut() throws Exception {
		String me = member("m", "95", "96");
		Members.login(me, PW);
		// The HTTP login after the app's login makes the accesskey the app holds stale.
		phone(me);
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// The search answers that the login has expired. The app opens LoginActivity with the
		// username filled in and toasts the message.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(me, login.getStringExtra("username"));
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		// The local "user" table must be emptied, so the next start has no stored member.
		UserDBHelper udb = new UserDBHelper(a, "user", null, 1);
		Cursor c = udb.select();
		assertEquals(0, c.getCount());
		c.close();
		udb.close();
	}

	@Test
	public void stoppingTwiceAtTheFooterLoadsTheNextPageOnce() throws Exception {
		SearchActivity a = twoPages("w", "m");
		ListView lv = (ListView) a.findViewById(R.id.search_listview);
		// Position 30 is the footer, after the 30 rows of the first page.
		lv.setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();
		// Two idle states at the footer must start only one page load, which the check for unique
		// names below proves.
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		a.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// the page loads run one after another: this runs once they are done
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in the order queued, so this countDown runs
		// only after the page loads queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(15, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = names(a);
		assertTrue(names.size() > 30);
		assertEquals(names.size(), new HashSet<String>(names).size());
	}

	@Test
	public void eachMembersSearchSettingsStayTheirs() throws Exception {
		String one = member("m", "75", "78"), two = member("m", "75", "78");
		Members.login(one, PW);
		searchTab();
		SearchSettingActivity s = Robolectric.buildActivity(SearchSettingActivity.class).setup().get();
		((View) s.findViewById(R.id.ss_item1).getParent()).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		tap(s, "立即搜索");
		Members.login(two, PW);
		searchTab();
		// Member two searches with their own defaults. Member one's title must still read "同城男生"
		// afterwards.
		tap(Robolectric.buildActivity(SearchSettingActivity.class).setup().get(), "立即搜索");
		Members.login(one, PW);
		assertEquals("同城男生", ((TextView) searchTab().findViewById(R.id.search_title)).getText().toString());
	}

	@Test
	public void gridAvatarsShowAndAreCachedOnTheCard() throws Exception {
		String me = member("m", "1", "3"), bare = member("w", "1", "3");
		member("w", "1", "3");
		String uid = call("/login", "username", bare, "password", PW).getJSONObject("data").getString("uid");
		// an avatar address whose last part has no extension
		Store.member(uid).put("photo", Store.IMG_HOST + "/files/bare");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Members.login(me, PW);
		SearchActivity a = searchTab();
		a.findViewById(R.id.search_change).performClick();
		AbsListView grid = (AbsListView) a.findViewById(R.id.search_gridview);
		List<View> cells = new ArrayList<View>();
		// Calling getView for every position makes each grid cell start loading its avatar.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			cells.add(grid.getAdapter().getView(i, null, grid));
		}
		// The default avatar has to be written into this cache folder on the mounted external
		// storage.
		File cached = new File(Environment.getExternalStorageDirectory(), ".Duiai/.Cache/nologo.jpg");
		waitUntil(cached::exists);
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		Members.login(member("m", "1", "3"), PW);
		SearchActivity a = searchTab();
		// A full back press, down then up, must show the exit confirmation and leave the activity
		// running.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("确定要退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void myPositionIsSentWithoutHoldingTheScreen() throws Exception {
		gps(at(22.5400, 114.0600), false);
		String uid = Members.login(member("m", "75", "77"), PW);
		CountDownLatch hold = new CountDownLatch(1);
		// The server holds the first /uc/updatelocation.api call on this latch until it is counted
		// down.
		System.getProperties().put("duiai.stub.hold /uc/updatelocation.api", hold);
		try {
			Robolectric.buildActivity(SearchActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			// the first fix has reached the screen; the server still holds the position
			assertFalse(Store.member(uid).has("jin"));
			hold.countDown();
			waitUntil(() -> Store.member(uid).has("jin"));
		} finally {
			// Removing the key keeps later tests from finding this latch.
			System.getProperties().remove("duiai.stub.hold /uc/updatelocation.api");
		}
	}
}
