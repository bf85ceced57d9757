package sdk.backup.cloud.core.common.async;

import android.content.Context;

/**
 * A task that runs with a Context and writes to its table, mTable.
 */
public abstract class ContextTask
{
    public static final String DEFAULT_TABLE = "sync_times";

    protected final Context mContext;
    protected String mTable = DEFAULT_TABLE;

    protected ContextTask(Context context)
    {
        mContext = context;
    }

    public abstract void execute();
}
