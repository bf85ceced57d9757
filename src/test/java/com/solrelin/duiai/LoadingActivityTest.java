/*
 * Checks where the app's launcher goes and what it seeds. On the first start it fills the reminder
 * and region tables and routes to login. Once a member row is stored it routes to the tabs, and
 * the tables are not seeded a second time. Other tests call launch() as their way to start the
 * app.
 */
package com.solrelin.duiai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import com.solrelin.duiai.db.DataDBHelper;
import com.solrelin.duiai.db.RemindDBHelper;
import com.solrelin.duiai.db.UserDBHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class LoadingActivityTest extends AppTestBase {

	/** Opens the manifest's launcher activity and answers the screen it routes to. */
	static Intent launch() throws Exception {
		// Finds the launcher through the package manager instead of naming a class, so the test
		// follows whatever the manifest marks as MAIN and LAUNCHER; exactly one match is required.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		@SuppressWarnings("unchecked")
		Class<? extends android.app.Activity> launcher = (Class<? extends android.app.Activity>) Class.forName(found.get(0).activityInfo.name);
		final ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(launcher, main).setup();
		final Intent[] next = new Intent[1];
		// The routing screen starts its next activity later, so this polls until the shadow
		// records a started intent; the one-element array lets the lambda hand that intent out.
		waitUntil(() -> (next[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Answers the row count and closes the cursor, so no cursor stays open after the check.
	 */
	private static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void startSeedsDataAndRoutesToLoginThenToTabsOnceAMemberIsStored() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
		assertEquals(1, count(new RemindDBHelper(app, "remind", null, 1).select()));
		Cursor data = new DataDBHelper(app, "data", null, 1).select();
		data.moveToFirst();
		// The first region row holds JSON whose "p" object is keyed by province id; id "1" must
		// read 北京.
		assertEquals("北京", new JSONObject(data.getString(1)).getJSONObject("p").getString("1"));
		data.close();

		// Any stored member row is enough to switch routing to the tabs; the values only fill the
		// eight columns.
		new UserDBHelper(app, "user", null, 1).insert("a@test.example", "secret", "key", "1", "m", "", "{}", "0");
		assertEquals(IndexActivity.class.getName(), launch().getComponent().getClassName());
		// Still one row in each table after the second launch, so seeding runs once and not on
		// every start.
		assertEquals(1, count(new RemindDBHelper(app, "remind", null, 1).select()));
		assertEquals(1, count(new DataDBHelper(app, "data", null, 1).select()));
	}
}
