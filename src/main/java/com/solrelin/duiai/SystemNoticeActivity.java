/*
 * Lists system notices. onCreate reads the stored access key and builds a date stamp, then
 * NoticeListTask posts to the notice API. On success the handler turns each data item into a
 * NoticeList row of photo, title and formatted time, binds NoticeListAdapter and opens
 * NoticeActivity on click. On failure it dismisses the dialog and shows a toast.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.Common;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.NoticeList;
import com.solrelin.duiai.util.NoticeListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemNoticeActivity extends Activity {
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private ProgressDialog pd = null;
	private ListView notice_listview;
	/**
	 * Kept after loading so item clicks can pass the full original JSON object by position.
	 */
	private JSONArray dataja;
	//定义与服务器校验的HTTP变量
	private String accesskey;
	private String date;
	private List<NoticeList> list = new ArrayList<NoticeList>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_notice);
		MyApplication.getInstance().addActivity(this);
		// 返回消息页时清除系统通知的未读数
		setResult(1);

		notice_listview = (ListView) findViewById(R.id.notice_listview);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		// Eight-digit year, month and day stamp without separators, sent as the date parameter.
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		udb.getReadableDatabase();
		Cursor c = udb.select();
		// Expects at least one stored user row; column index 3 of the first row is the access key.
		c.moveToPosition(0);
		accesskey = c.getString(3);
		c.close();
		udb.close();

		// 如果网络可连接时的执行
		if (Common.checkNetwork(this)) {
			pd = new ProgressDialog(this);
			pd.setMessage("加载中，请稍等…");
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();

			NoticeListTask myTask = new NoticeListTask();
			myTask.execute(100);
		} else {
			Toast.makeText(this, "网络未连接，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	public void back(View view) {
		finish();
	}

	private class NoticeListTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> parmas = new HashMap<String, String>();
			// The parameter map is empty; the date and access key travel in the query string.
			String result = Common.postData("https://api.appservice.example/common/getnotice.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS"
					+ "&date=" + date + "&version=1.0&accesskey=" + accesskey, parmas);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					// The error field has to be the string "0" and data has to be non-null;
					// otherwise the code falls through to the failure toast.
					if (jo.getString("error").equals("0") && !jo.isNull("data")) {
						dataja = jo.getJSONArray("data");
						h.sendEmptyMessage(0);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (pd != null) {
				pd.dismiss();
			}
			Toast.makeText(SystemNoticeActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
		}
	}

	final Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// addtime is in seconds and is multiplied by 1000 before formatting as month-day
				// hour:minute.
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
				// A parse error stops the loop but keeps the rows already added.
				for (int i = 0; i < dataja.length(); i++) {
					JSONObject jo = dataja.getJSONObject(i);
					list.add(new NoticeList(jo.getString("photo"), jo.getString("title"),
							formatter.format(Long.parseLong(jo.getString("addtime")) * 1000)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notice_listview.setAdapter(new NoticeListAdapter(SystemNoticeActivity.this, list));
			notice_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// 打开公告页面，由其标记为已读
						Intent intent = new Intent();
						// Positions in list line up with positions in dataja because both are
						// filled in the same order.
						intent.putExtra("noticejo", dataja.getJSONObject(position).toString());
						intent.setClass(SystemNoticeActivity.this, NoticeActivity.class);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			pd.dismiss();
			super.handleMessage(msg);
		}
	};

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

	@Override
	public void onLowMemory() {
		// Frees AQuery's in-memory bitmap cache on low memory.
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}
}
