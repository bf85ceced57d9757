/*
 * Checks that two sync-time tasks each copy a SyncTimes value into the ContextTask default table
 * under their own slot and key, reading rows back through the SyncTimes database helper, and that
 * running one task again replaces only that task's row.
 */
package sdk.backup.task;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.backup.cloud.core.common.async.ContextTask;

@RunWith(RobolectricTestRunner.class)
public class SyncTimeTasksTest {

	private static String stored(int slot, String key) {
		Cursor c = SyncTimes.getHelper().getReadableDatabase().rawQuery(
				"SELECT value FROM " + ContextTask.DEFAULT_TABLE + " WHERE slot = ? AND key = ?",
				new String[] { String.valueOf(slot), key });
		try {
			// Requiring exactly one row for the slot and key is what shows that a later run
			// replaces the value rather than adding a second row.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void eachTaskStoresItsTimeAndALaterRunReplacesIt() {
		SyncTimes.lastChange2BackupTime = 1000L;
		SyncTimes.lastOfflineTime = 2000L;
		new LastBackupTimeTask(RuntimeEnvironment.getApplication()).execute();
		new LastOfflineTimeTask(RuntimeEnvironment.getApplication()).execute();
		assertEquals("1000", stored(19, "lastChange2BackupTime"));
		assertEquals("2000", stored(18, "lastOfflineTime"));

		SyncTimes.lastChange2BackupTime = 3000L;
		new LastBackupTimeTask(RuntimeEnvironment.getApplication()).execute();
		assertEquals("3000", stored(19, "lastChange2BackupTime"));
		// Slot 18 still holds 2000, so rerunning the backup task changed only slot 19 and left the
		// offline time alone.
		assertEquals("2000", stored(18, "lastOfflineTime"));
	}
}
