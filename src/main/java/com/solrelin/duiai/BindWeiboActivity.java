/*
 * Screen that shows whether Sina Weibo and Tencent Weibo are bound. It reads two boolean extras
 * from the launching intent and shows each one as bound or unbound text. It also reports resume
 * and pause to the analytics agent.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.MyApplication;

/**
 * 微博绑定页面：显示新浪微博和腾讯微博的绑定状态
 *
 */
public class BindWeiboActivity extends Activity {
	private TextView isBindSina;
	private TextView isBindTencent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_weibo);
		MyApplication.getInstance().addActivity(this);

		isBindSina = (TextView) findViewById(R.id.isBindSina);
		isBindTencent = (TextView) findViewById(R.id.isBindTencent);
		// 绑定状态由个人资料页面传入
		isBindSina.setText(getIntent().getBooleanExtra("isBindSina", false) ? "已绑定" : "未绑定");
		isBindTencent.setText(getIntent().getBooleanExtra("isBindTencent", false) ? "已绑定" : "未绑定");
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
