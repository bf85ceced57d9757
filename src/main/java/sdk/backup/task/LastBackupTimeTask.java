/*
 * Background task that writes SyncTimes.lastChange2BackupTime as text through saveSyncTime,
 * passing the inherited mTable, 19 and the field's name.
 */
package sdk.backup.task;

import android.content.Context;

import sdk.backup.cloud.core.common.async.ContextTask;

final class LastBackupTimeTask extends ContextTask
{
    LastBackupTimeTask(Context context)
    {
        super(context);
    }

    @Override
    public void execute()
    {
        SyncTimes.saveSyncTime(SyncTimes.getHelper(), mTable, 19, "lastChange2BackupTime", String.valueOf(SyncTimes.lastChange2BackupTime));
    }
}
