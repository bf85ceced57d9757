/*
 * Validates the first registration screen's email and password and hands both to
 * RegisterSecondActivity as the "email" and "pw" extras. The next method reads the two fields,
 * tests them in a fixed order and stops at the first failure with a toast, so nothing is forwarded
 * until both pass.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.MyApplication;

public class RegisterFirstActivity extends Activity {
	
	private EditText register_email_et;
	private EditText register_pw_et;
	
	private String email;
	private String pw;
	
	private String emailStr = "\\w+([-_+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	private String pwStr = "^[a-zA-Z0-9]{6,24}$";		//6-24位字母和数字

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_first);
		MyApplication.getInstance().addActivity(this);
		
		register_email_et = (EditText)findViewById(R.id.register_email_et);
        
		register_pw_et = (EditText)findViewById(R.id.register_pw_et);
	}
    
	public void back(View view)
	{
		finish();
	}
	
	private boolean checkPassword(String password) {
		// The length test runs before the regex. "abc123" passes, while "abc_123" fails only on
		// the regex and still gets the same toast in next.
		if (password != null && (password.length() >=6 && password.length() <= 24)) {
			return password.matches(pwStr);
		}
	 
		return false;
	}
	
	private boolean checkEmail(String email) {
		if (email != null && email.length() >=6) {
			return email.matches(emailStr);
		}
		return false;
	}
	
	public void next(View view)
	{
		 // 获取EditText控件上的数据
		email = register_email_et.getText().toString();
		pw = register_pw_et.getText().toString();
		
		// The order is email empty, password empty, email format, password format, and only the
		// first failing check shows a toast.
		if (email.length() > 0) {
			if (pw.length() > 0) {
				if (checkEmail(email)) {
					if (checkPassword(pw)) {
						Intent intent = new Intent();
						intent.setClass(RegisterFirstActivity.this, RegisterSecondActivity.class);
						intent.putExtra("email", email);
						intent.putExtra("pw", pw);
						// This screen is not finished, so going back from the next step returns
						// here with the fields still filled in.
						startActivity(intent);						
					} else {
						Toast.makeText(RegisterFirstActivity.this, "密码长度为6-24位", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(RegisterFirstActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(RegisterFirstActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(RegisterFirstActivity.this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
		}		
	}
	//友盟
		public void onResume() {
			// Paired with the MobclickAgent.onPause call below, so each visible period of the
			// screen is reported to the analytics agent.
			super.onResume();
			MobclickAgent.onResume(this);
		}
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
