/*
 * Shows and edits reminder settings held in the first row of the "remind" table: three yes/no
 * flags and a receive-time window. onCreate loads that row into the check boxes, the label and
 * four hour/minute fields. remindTime lets the user change the window through two 24-hour pickers,
 * which overwrite those fields. save writes the flags and the fields back to the table, and may
 * start SystemNoticeService. Picker changes stay in memory until save runs.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.RemindDBHelper;
import com.solrelin.duiai.util.MyApplication;

import java.text.DecimalFormat;
import java.util.List;

public class SetRemindActivity extends Activity {
	/**
	 * Built at field initialisation with this activity as context, and reopened then closed around
	 * each read or write below.
	 */
	private RemindDBHelper rdb = new RemindDBHelper(this, "remind", null, 1);
	private TextView remind_time;
	private CheckBox checkBox1;
	private CheckBox checkBox2;
	private CheckBox checkBox3;
	private TimePicker minPicker;
	private TimePicker maxPicker;
	private int minHour;
	private int minMinute;
	private int maxHour;
	private int maxMinute;
	/**
	 * Pads to two digits, so hour 7 and minute 5 are stored and shown as "07:05".
	 */
	private DecimalFormat df = new DecimalFormat("00");

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_remind);
		MyApplication.getInstance().addActivity(this);

		remind_time = (TextView) findViewById(R.id.remind_time);
		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
		checkBox3 = (CheckBox) findViewById(R.id.checkBox3);

		rdb.getReadableDatabase();
		// Assumes the table already has a row. Columns 1 to 3 hold "yes"/"no" flags, and columns 4
		// and 5 hold the start and end times.
		Cursor c = rdb.select();
		c.moveToPosition(0);
		// Only the exact string "yes" checks a box; any other stored value leaves it unchecked.
		if (c.getString(1).equals("yes")) {
			checkBox1.setChecked(true);
		} else {
			checkBox1.setChecked(false);
		}
		if (c.getString(2).equals("yes")) {
			checkBox2.setChecked(true);
		} else {
			checkBox2.setChecked(false);
		}
		if (c.getString(3).equals("yes")) {
			checkBox3.setChecked(true);
		} else {
			checkBox3.setChecked(false);
		}
		String minTime = c.getString(4);
		String maxTime = c.getString(5);
		remind_time.setText(c.getString(4) + "~" + maxTime);
		// Splits at the first colon, so "08:30" gives minHour 8 and minMinute 30, since parseInt
		// accepts the leading zero.
		minHour = Integer.parseInt(minTime.substring(0, minTime.indexOf(":")));
		minMinute = Integer.parseInt(minTime.substring(minTime.indexOf(":") + 1));
		maxHour = Integer.parseInt(maxTime.substring(0, maxTime.indexOf(":")));
		maxMinute = Integer.parseInt(maxTime.substring(maxTime.indexOf(":") + 1));
		c.close();
		rdb.close();
	}

	/**
	 * 判断服务是否开启
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at no more than 30 running services and returns true only when a service's class
		// name equals className exactly.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * 返回操作
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 保存操作
	 */
	public void save(View view) {
		rdb.getReadableDatabase();
		String c1 = "yes";
		String c2 = "yes";
		String c3 = "yes";
		if (!checkBox1.isChecked())
			c1 = "no";
		if (!checkBox2.isChecked())
			c2 = "no";
		if (!checkBox3.isChecked())
			c3 = "no";
		// Times come from the fields, not from the label text, so the last confirmed picker values
		// (or the loaded ones) are what get stored.
		rdb.update(c1, c2, c3, df.format(minHour) + ":" + df.format(minMinute), df.format(maxHour)+":"+df.format(maxMinute));
		rdb.close();
		// The service is started only when at least one flag is "yes"; clearing all three does not
		// stop it here.
		if (c1.equals("yes") || c2.equals("yes") || c3.equals("yes")) {
			if (!isServiceRunning(this, "SystemNoticeService")) {
				Intent intent = new Intent(this, SystemNoticeService.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intent);
			}
		}
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 提醒时间操作
	 */
	public void remindTime(View view) {
		LayoutInflater inflater = getLayoutInflater();
		// The dialog's layout is inflated fresh on each call, so each call creates new picker
		// instances for the click handler to read.
		View layout = inflater.inflate(R.layout.remind_time, (ViewGroup) findViewById(R.id.remind_time_layout));
		minPicker = (TimePicker) layout.findViewById(R.id.remind_time_min);
		minPicker.setIs24HourView(true);
		minPicker.setCurrentHour(minHour);
		minPicker.setCurrentMinute(minMinute);
		maxPicker = (TimePicker) layout.findViewById(R.id.remind_time_max);
		maxPicker.setIs24HourView(true);
		maxPicker.setCurrentHour(maxHour);
		maxPicker.setCurrentMinute(maxMinute);

		new AlertDialog.Builder(this).setTitle("提醒接收时段").setView(layout).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only on the positive button; cancelling keeps the previous fields and
				// label.
				minHour = minPicker.getCurrentHour();
				minMinute = minPicker.getCurrentMinute();
				maxHour = maxPicker.getCurrentHour();
				maxMinute = maxPicker.getCurrentMinute();
				remind_time.setText(df.format(minHour) + ":" + df.format(minMinute)+"~"+df.format(maxHour) + ":" + df.format(maxMinute));
				dialog.dismiss();
			}
		}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics library can track this screen's
		// sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
