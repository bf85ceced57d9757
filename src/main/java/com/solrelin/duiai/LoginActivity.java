/*
 * Login screen. It prefills email and password from the intent, checks that neither is empty, and
 * posts them with AQuery to the login endpoint. On success it replaces the stored user row with
 * the returned account data, opens the index screen and finishes itself. On failure it shows the
 * server message, or a network error when no JSON came back.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.Common;
import com.solrelin.duiai.util.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录页：注册完成或登录过期时带入邮箱和密码，登录成功后保存当前用户并进入首页
 *
 */
public class LoginActivity extends Activity {

	/**
	 * Its constructor argument this is captured during field initialization, before onCreate;
	 * login() writes through it after a successful response.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private EditText login_email_et;
	private EditText login_pw_et;
	private AQuery aq;
	private Common common;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		MyApplication.getInstance().addActivity(this);
		aq = new AQuery(this);
		common = new Common(this);

		login_email_et = (EditText) findViewById(R.id.login_email_et);
		login_pw_et = (EditText) findViewById(R.id.login_pw_et);
		// Missing extras are null, which leaves the fields empty.
		login_email_et.setText(getIntent().getStringExtra("username"));
		login_pw_et.setText(getIntent().getStringExtra("password"));
	}

	public void login(View view) {
		final String username = login_email_et.getText().toString();
		final String password = login_pw_et.getText().toString();
		// Email is checked before password, so when both are empty only the email message appears.
		if (username.length() == 0) {
			common.alert("邮箱不能为空", Toast.LENGTH_SHORT);
			return;
		}
		if (password.length() == 0) {
			common.alert("密码不能为空", Toast.LENGTH_SHORT);
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password", password);
		common.showProgressDialog("登录中，请稍等…");
		aq.ajax(common.get_auth_url("/login", false), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				common.hideProgressDialog();
				// A null json means the request or the JSON parse failed, so there is no server
				// message to show.
				if (json == null) {
					common.alert("网络异常", Toast.LENGTH_SHORT);
				} else if (json.optInt("error") != 0) {
					common.alert(json.optString("message"), Toast.LENGTH_SHORT);
				} else {
					// data里的searchindex(province、city、photo、photocount)供搜索页读取
					JSONObject data = json.optJSONObject("data");
					// 只保存当前登录的一个用户；msgtime为0，登录后第一次取消息时包括登录前收到的
					udb.delete();
					udb.insert(username, password, data.optString("accesskey"), data.optString("uid"),
							data.optString("sex"), data.optString("photo"), data.toString(), "0");
					udb.close();
					startActivity(new Intent(LoginActivity.this, IndexActivity.class));
					// Finishing removes the login screen from the back stack, so pressing back on
					// the index screen does not return here.
					finish();
				}
			}
		});
	}

	public void register(View view) {
		startActivity(new Intent(this, RegisterFirstActivity.class));
	}

	//友盟
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
