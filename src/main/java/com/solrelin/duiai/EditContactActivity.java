/*
 * Loads and saves the user's contact value and a maximum-view count through the allcontact
 * endpoint. onCreate reads the accesskey from the first row of the local user table and builds the
 * date; if a network is up, it shows a progress dialog and runs ContactTask with the still-empty
 * parmas map. onPostExecute parses the reply into datajo, maxview, the viewStr choices and
 * default_num, then messages handler h, which fills the views and dismisses the dialog. save puts
 * the edited values into parmas and runs a new ContactTask, so its reply is handled the same way.
 * editQQView picks a count from viewStr.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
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

public class EditContactActivity extends Activity {
	private ProgressDialog pd = null;
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	// 显示请求
	private Map<String, String> parmas = new HashMap<String, String>();
	// 提交数据
	private EditText contact_qq_et;
	private String qq;
	private TextView contact_qq_view_tv;
	private String viewnum;
	private String accesskey;
	private String date;
	// 其他数据
	private String maxview;
	private JSONObject datajo;
	private String[] viewStr;
	/**
	 * Index in viewStr of the entry equal to maxview, used as the preselected choice; it stays 0
	 * when nothing matches.
	 */
	private int default_num;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_contact);
		MyApplication.getInstance().addActivity(this);

		contact_qq_et = (EditText) this.findViewById(R.id.contact_qq_et);
		contact_qq_view_tv = (TextView) this
				.findViewById(R.id.contact_qq_view_tv);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		// 获取用户数据
		udb.getReadableDatabase();
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		c.close();
		udb.close();

		// 如果网络可连接时的执行
		if (this.checkNetwork()) {
			pd = new ProgressDialog(this);
			pd.setMessage("\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u7b49\u2026");
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();

			ContactTask myTask = new ContactTask();
			myTask.execute(100);
		} else {
			Toast.makeText(this, "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private class ContactTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// Load and save share this URL; only the form body from parmas tells them apart.
			String result = postData(
					"https://api.matchapp.example"
							+ "/uc/allcontact.api?appid=" + "YOUR_APP_ID" + "&key="
							+ "YOUR_API_KEY" + "&pass="
							+ "YOUR_API_PASS" + "&date=" + date
							+ "&version=" + "1.0"
							+ "&accesskey=" + accesskey,parmas);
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
					// A non-zero error shows the server's message text instead of the fixed
					// failure text.
					if (jo.getString("error").equals("0")) {
						if (!jo.isNull("data")) {
							datajo = jo.getJSONObject("data");
							maxview = datajo.getString("maxview");
							JSONArray qqview = datajo.getJSONArray("maxviewlist");
							// For maxviewlist ["1","5","10"] and maxview "5", viewStr becomes
							// those three strings and default_num becomes 1; with repeated values
							// the last match wins.
							viewStr = new String[qqview.length()];
							for(int i=0;i<qqview.length();i++){
								viewStr[i] = qqview.getString(i);
								if(maxview.equals(qqview.getString(i))){
									default_num = i;
								}
							}
							h.sendEmptyMessage(0);
						} else {
							// pd is always created before a task starts, both in onCreate and in
							// save, so it is not checked for null here.
							pd.dismiss();
							Toast.makeText(EditContactActivity.this,"\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
						}
					}else{
						pd.dismiss();
						Toast.makeText(EditContactActivity.this,jo.getString("message"), Toast.LENGTH_SHORT).show();
					}
				}else{
					if (pd != null) {
						pd.dismiss();
					}
					Toast.makeText(EditContactActivity.this, "\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				pd.dismiss();
				Toast.makeText(EditContactActivity.this, "\u52a0\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}

	}

	final Handler h = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// Runs after any successful reply, load or save, and writes the returned contact
				// and maxview into the views.
				contact_qq_et.setText(datajo.getString("contact"));
				contact_qq_view_tv.setText(maxview);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pd.dismiss();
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

	// 返回上个页面
	public void back(View view) {
		this.finish();
	}

	// 保存信息
	public void save(View view) {
		if (this.checkNetwork()) {
			// 启动时没有网络则尚未创建进度框
			if (pd == null) {
				pd = new ProgressDialog(this);
				pd.setIndeterminate(true);
				pd.setCancelable(true);
			}
			// The same dialog is reused; only its message changes to the saving text.
			pd.setMessage("\u4fdd\u5b58\u4e2d\uff0c\u8bf7\u7a0d\u7b49\u2026");
			pd.show();
			qq = contact_qq_et.getText().toString();
			// The chosen view count is read back from the text view, which both editQQView and the
			// handler write.
			viewnum = contact_qq_view_tv.getText().toString();
			// These four entries turn the shared request into an update, and they remain in parmas
			// afterwards.
			parmas.put("contact_type", "qq");
			parmas.put("contact", qq);
			parmas.put("maxview", viewnum);
			parmas.put("submitupdate", "true");
			
			ContactTask myTask = new ContactTask();
			myTask.execute(100);
		} else {
			Toast.makeText(this, "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Offers viewStr with default_num preselected, so a load must have succeeded first for the
	 * choices to exist.
	 */
	public void editQQView(View view) {
		new AlertDialog.Builder(this)
				.setTitle("\u67e5\u770b\u6b21\u6570")
				.setSingleChoiceItems(viewStr, default_num, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								contact_qq_view_tv.setText(viewStr[which]); //不同class之间更改值
								dialog.dismiss();
							}
						}).show();
	}
	
	// 向服务器发送请求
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
		UrlEncodedFormEntity p_entity;
		String returnConnection = null;
		try {
			p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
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

	//友盟统计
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
