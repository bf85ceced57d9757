/*
 * Background task that writes SyncTimes.lastOfflineTime as text through saveSyncTime, passing the
 * inherited mTable, 18 and the field's name.
 */
package sdk.backup.task;

import android.content.Context;

import sdk.backup.cloud.core.common.async.ContextTask;

final class LastOfflineTimeTask extends ContextTask
{
    LastOfflineTimeTask(Context context)
    {
        super(context);
    }

    @Override
    public void execute()
    {
        SyncTimes.saveSyncTime(SyncTimes.getHelper(), mTable, 18, "lastOfflineTime", String.valueOf(SyncTimes.lastOfflineTime));
    }
}
