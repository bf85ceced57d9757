/*
 * Profile view of another member. It reuses UserActivity's layout and loading, then swaps which
 * title-bar groups are visible. Back closes only this screen.
 */
package com.solrelin.duiai;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * 会员资料页：与"我"的资料页同一界面和处理（UserActivity 读取传入的 uid），
 * 只换掉标题栏按钮：有返回，无编辑、设置；显示发消息、看QQ
 */
public class ProfileActivity extends UserActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run after super.onCreate, which sets the content view that these IDs are looked up
		// in.
		findViewById(R.id.user_me_bar).setVisibility(View.GONE);
		findViewById(R.id.profile_back).setVisibility(View.VISIBLE);
		findViewById(R.id.profile_actions).setVisibility(View.VISIBLE);
	}

	// 返回键只关闭本页，不提示退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
