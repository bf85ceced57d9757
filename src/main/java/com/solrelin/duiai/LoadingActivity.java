/*
 * Shows a splash screen while local databases are prepared, then routes to the next screen.
 * onCreate seeds one default reminder row if that table is empty and calls initSystem, which
 * starts a worker thread and a 60-second timeout on mHandler. The worker waits one second and
 * posts MSG_INIT_OK unless the timeout has already fired. The handler then loads city data on
 * first run and opens IndexActivity when a user row exists, or LoginActivity otherwise. isTimeout
 * is shared by the timeout task and the worker, so a timeout is not followed by navigation.
 */
package com.solrelin.duiai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Window;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.DataDBHelper;
import com.solrelin.duiai.db.RemindDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

@SuppressLint("NewApi")
public class LoadingActivity extends Activity {
	
	private int MSG_INIT_OK = 0x1;
	private int MSG_INIT_INFO = 0x2;
	private int MSG_INIT_TIMEOUT = 0x9;
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private DataDBHelper ddb = new DataDBHelper(this, "data", null, 1);
	private RemindDBHelper rdb = new RemindDBHelper(this, "remind", null, 1);
	private String cityjson;
	private boolean isTimeout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.loading);
		
		MobclickAgent.onError(this);
		
		MyApplication.getInstance().addActivity(this);

		rdb.getReadableDatabase();
		
		Cursor c = rdb.select();
		
		// Seeds a default row on first run, so later reads of the remind table find one.
		if (c.getCount() == 0) {
			rdb.insert("yes", "yes", "yes", "08:00", "23:00");
		}
		
		c.close();
		rdb.close();
		
		// These StrictMode policies take effect only from here on, after the remind-table work
		// above.
		if (Integer.parseInt(Build.VERSION.SDK) > 9) {
	        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	                .detectDiskReads()
	                .detectDiskWrites()
	                .detectNetwork()
	                .penaltyLog()
	                .build());
	        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	                .detectLeakedSqlLiteObjects()
	                .detectLeakedSqlLiteObjects()
	                .penaltyLog()
	                .penaltyDeath()
	                .build());
		}

		initSystem();
	}

	private void initSystem() {
		initThread();
		// The worker's message normally arrives after about 1 s, well before this 60 s timeout,
		// and the handler then removes the timeout.
		this.mHandler.postDelayed(timeOutTask, 60000L);
	}

	/**
	 * Created during construction on the main thread, so messages are handled there and may show
	 * toasts and start activities.
	 */
	public Handler mHandler = new Handler() {
		
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			if (msg.what == MSG_INIT_TIMEOUT) {
				if (mHandler != null && timeOutTask != null) {
					mHandler.removeCallbacks(timeOutTask);
				}
				Toast.makeText(LoadingActivity.this, "timeout", Toast.LENGTH_SHORT).show();
				finish();
				return;
			} else if (msg.what == MSG_INIT_OK) {
				// Cancelling the pending timeout keeps it from finishing the activity after
				// navigation.
				if (mHandler != null && timeOutTask != null) {
					mHandler.removeCallbacks(timeOutTask);
				}
				ddb.getReadableDatabase();
                Cursor cursor = ddb.select();
                // City data is loaded only when the data table is empty; only the first line of
                // the raw resource is read and stored as one row.
                if(cursor.getCount()==0)
                {
                	InputStream in = getResources().openRawResource(R.raw.city);
		            try {
		                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
		                cityjson = reader.readLine();
		                ddb.insert(cityjson);
		            } catch (UnsupportedEncodingException e) {
		                e.printStackTrace();
		            } catch (IOException e) {
		                e.printStackTrace();
		            } finally {
		                try {
		                    in.close();
		                } catch (IOException e) {
		                }
		            }
                }
	            cursor.close();
                ddb.close();

				udb.getReadableDatabase();
				Cursor c = udb.select();
				// Any stored user row counts as logged in; in both cases this screen finishes, so
				// Back does not return to it.
				if(c.getCount()>0) {
					startActivity(new Intent(getApplication(), IndexActivity.class));
					finish();
				} else {
					startActivity(new Intent(getApplication(), LoginActivity.class));
					finish();
				}
				udb.close();
				c.close();
			} else if (msg.what == MSG_INIT_INFO) {
				return;
			}
		}
	};

	Runnable timeOutTask = new Runnable()
	{

		@Override
		public void run() {
			isTimeout = true;
			Message msg = Message.obtain();
			msg.what = MSG_INIT_TIMEOUT;
			mHandler.sendMessage(msg);
		}
	};

	private void initThread()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// isTimeout is checked again after the sleep, so a timeout that fires during
					// the wait suppresses MSG_INIT_OK.
					if (!isTimeout)
					{
						Thread.sleep(1000L);
					}
					if (!isTimeout) {
						Message msg2 = Message.obtain();
						msg2.what = MSG_INIT_OK;
						mHandler.sendMessage(msg2);
					}
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
