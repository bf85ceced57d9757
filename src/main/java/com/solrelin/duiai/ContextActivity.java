/*
 * Finishes itself at once unless its extras carry datatype "BindUserCid" with a data value of at
 * least five characters. In that case it reads the stored accesskey from the first row of the
 * local user table, sends it with the cid to the bindcid endpoint through AQuery, and finishes
 * when the response arrives. It sets no layout. Every exit goes through CloseThis, which calls the
 * overridden onBackPressed, which only calls finish.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.solrelin.duiai.db.UserDBHelper;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONObject;

public class ContextActivity extends Activity {
	protected static final String TAG = "ContextActivity";
	private Bundle bundle;
	private String datatype;
	private String data;
	
	// 数据库句柄
	private UserDBHelper udb;
	private String accesskey;
	
	//异步请求
	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras returns null when the launching intent carried no extras, so each missing
		// piece ends in CloseThis.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			datatype = bundle.getString("datatype");
			data = bundle.getString("data");
			if(datatype != null){
				if (datatype.equals("BindUserCid")) {
					if (data != null && data.length() >= 5) {
						BindUserCid(data);
					}
				} else {
					this.CloseThis();
				}
			} else {
				this.CloseThis();
			}
		} else {
			this.CloseThis();
		}
	}
	
	private void CloseThis() {
		this.onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	private void BindUserCid(String cid) {
		if (cid != null && cid.length() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			Formatter ft = new Formatter(Locale.CHINA);
			String date = ft.format("%1$tY%1$tm%1$td", cal).toString();

			String url = "https://api.matchapp.example/uc/bindcid.api?appid="
					+ "YOUR_APP_ID" + "&key=" + "YOUR_API_KEY"
					+ "&pass=" + "YOUR_API_PASS" + "&date=" + date
					+ "&version=1.0";

			// 获取需要的数据
			try {
				// The accesskey is column index 3 of the row at position 0; an empty table makes
				// getString throw, and the catch below finishes the activity without sending
				// anything.
				udb = new UserDBHelper(this, "user", null, 1);
				udb.getReadableDatabase();
				Cursor uc = udb.select();
				uc.moveToPosition(0);
				accesskey = uc.getString(3);
				uc.close();
				udb.close();
			} catch (Exception e) {
				accesskey = null;
				Log.w(TAG, "操作数据库失败");
				CloseThis();
				return;
			}

			// 开始处理并上传数据
			if (accesskey != null && accesskey.length() >= 5) {
				url = url + "&accesskey=" + accesskey;
				url = url + "&cid=" + cid;

				aq = new AQuery(this);
				aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {

						// json is null when the request or its parse failed; either way the
						// activity finishes once the callback runs.
						if (json != null) {
							json.optInt("error");
						} else {
							Log.e(TAG, "绑定CID错误" + status.getMessage().toString());
						}
						ContextActivity.this.CloseThis();
					}
				});
			} else {
				CloseThis();
			}

		} else {
			CloseThis();
		}
	}
}
