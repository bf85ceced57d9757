package com.solrelin.duiai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.NoticeList;
import com.solrelin.duiai.util.NoticeListAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemNoticeActivity extends Activity {
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private ProgressDialog pd = null;
	private ListView notice_listview;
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
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		udb.getReadableDatabase();
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		c.close();
		udb.close();

		// 如果网络可连接时的执行
		if (checkNetwork()) {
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
			String result = postData("http://api.appservice.example/common/getnotice.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS"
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
				SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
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

	private boolean checkNetwork() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		if (net != null && net.isConnected()) {
			return true;
		}
		return false;
	}

	private String postData(String url, Map<String, String> parmas) {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if (parmas != null) {
			Set<String> keys = parmas.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				pairs.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}
		String returnConnection = null;
		try {
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(p_entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				returnConnection = convertStreamToString(content);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnConnection;
	}

	// 文件流转换为字符串
	private String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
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

	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}
}
