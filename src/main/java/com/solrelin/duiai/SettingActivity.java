/*
 * Settings menu screen whose three handlers each start their own settings activity: reminders,
 * do-not-disturb and the blacklist. back() finishes the screen. Lifecycle calls are reported to
 * the analytics agent.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.MyApplication;

/**
 * 设置页面：提醒设置、免打扰设置、黑名单
 *
 */
public class SettingActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Registers with the application's activity list, as the other screens in this app do.
		MyApplication.getInstance().addActivity(this);
	}

	/**
	 * 提醒设置
	 */
	public void remind(View view) {
		Intent intent = new Intent();
		intent.setClass(this, SetRemindActivity.class);
		startActivity(intent);
	}

	/**
	 * 免打扰设置
	 */
	public void disturb(View view) {
		Intent intent = new Intent();
		intent.setClass(this, SetDisturbActivity.class);
		startActivity(intent);
	}

	/**
	 * 黑名单
	 */
	public void deader(View view) {
		Intent intent = new Intent();
		intent.setClass(this, SetDeaderActivity.class);
		startActivity(intent);
	}

	/**
	 * 返回操作
	 */
	public void back(View view) {
		finish();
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
