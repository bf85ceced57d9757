/*
 * Shows a grid of user photos fetched from the getdigouser endpoint with gettype=me. onCreate
 * reads the accesskey from the first row of the local user table and builds the date; if a network
 * is up, it shows a progress dialog and starts DigouserTask. The task posts in the background, and
 * onPostExecute parses the reply, stores the data array in dataja and messages handler h. The
 * handler fills two parallel lists of photo URLs and uids, builds the adapter and dismisses the
 * dialog. Tapping a cell opens ProfileActivity for the matching uid.
 */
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
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.RoundedCornerImageListAdapter;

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

public class DigouserActivity extends Activity {
	/**
	 * Built at field initialization with this as context, before onCreate runs; it is opened, read
	 * and closed in onCreate.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private ProgressDialog pd = null;
	private GridView digouser_gridview;
	private TextView digouser_tip;
	/**
	 * Set by onPostExecute and read by the handler h, which runs after it.
	 */
	private JSONArray dataja;
	//定义与服务器校验的HTTP变量
	private String accesskey;
	private String date;
	//定义适配器
	private RoundedCornerImageListAdapter ila;
	private int screenW;
	/**
	 * list holds photo URLs and idlist the uids in the same order, so one grid position indexes
	 * both.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> idlist = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.digouser);
		MyApplication.getInstance().addActivity(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;

		digouser_gridview = (GridView) findViewById(R.id.digouser_gridview);
		digouser_tip = (TextView) findViewById(R.id.digouser_tip);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		// Eight digits, a four-digit year followed by a zero-padded month and day, sent as the
		// date query parameter.
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		// Requires at least one row in the user table; the accesskey is column index 3 of the
		// first row.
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

			DigouserTask myTask = new DigouserTask();
			myTask.execute(100);
		} else {
			Toast.makeText(this, "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e", Toast.LENGTH_SHORT)
					.show();
		}

	}

	private class DigouserTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The map stays empty, so the POST body is empty and every value travels in the query
			// string; the integer passed to execute is not read.
			Map<String, String> parmas = new HashMap<String, String>();

			String result = postData(
					"https://api.matchapp.example"
							+ "/common/getdigouser.api?appid=" + "YOUR_APP_ID" + "&key=" + "YOUR_API_KEY"
							+ "&pass=" + "YOUR_API_PASS" + "&date=" + date + "&version="
							+ "1.0" + "&accesskey="+ accesskey +"&gettype=me", parmas);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null result means postData got a non-200 status or an I/O error.
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					// getString turns a numeric 0 into "0" as well, so either form counts as
					// success.
					if (jo.getString("error").equals("0")) {
						if (!jo.isNull("data")) {
							dataja = jo.getJSONArray("data");
							h.sendEmptyMessage(0);
						} else {
							if (pd != null) {
								pd.dismiss();
							}
							Toast.makeText(DigouserActivity.this, "\u52a0\u8f7d\u5931\u8d25",
									Toast.LENGTH_SHORT).show();
						}
					}else{
						if (pd != null) {
							pd.dismiss();
						}
						Toast.makeText(DigouserActivity.this, "\u52a0\u8f7d\u5931\u8d25",
								Toast.LENGTH_SHORT).show();
					}
				}else{
					if (pd != null) {
						pd.dismiss();
					}
					Toast.makeText(DigouserActivity.this, "\u52a0\u8f7d\u5931\u8d25",Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// pd needs no null check here because the task is only started after pd is
				// created.
				e.printStackTrace();
				pd.dismiss();
				Toast.makeText(DigouserActivity.this, "\u52a0\u8f7d\u5931\u8d25",Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Created during field initialization on the thread building the activity, so handleMessage
	 * runs on that thread's looper, where the views may be touched.
	 */
	final Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			try {
				// An empty array hides the grid and shows the tip text instead.
				if(dataja.length() > 0){
					digouser_gridview.setVisibility(View.VISIBLE);
					digouser_tip.setVisibility(View.GONE);
				}else{
					digouser_gridview.setVisibility(View.GONE);
					digouser_tip.setVisibility(View.VISIBLE);
				}
				// Each entry must hold a uid and a uinfo object with a photo; a missing key
				// throws, skips the adapter setup below, and keeps only the entries added before
				// it.
				for(int i=0;i<dataja.length();i++){
					JSONObject jo = dataja.getJSONObject(i);
					JSONObject userjo = jo.getJSONObject("uinfo");
					list.add(userjo.getString("photo"));
					idlist.add(jo.getString("uid"));
				}
				// Each cell is a square one eighth of the screen width, so a 1080-pixel-wide
				// screen gives 135 by 135 cells.
				ila = new RoundedCornerImageListAdapter(DigouserActivity.this,list,"digouser",screenW/8,screenW/8);
				digouser_gridview.setAdapter(ila);
				digouser_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
						Intent intent = new Intent();
						intent.putExtra("uid", idlist.get(position));
						intent.setClass(DigouserActivity.this, ProfileActivity.class);
						startActivity(intent);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			// Runs whether or not parsing succeeded, so the dialog does not stay up after the
			// message is handled.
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

	/**
	 * Sends parmas as a UTF-8 form body and returns the response text only on status 200; any
	 * other status or an I/O error returns null.
	 */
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
			// An unsupported encoding would throw UnsupportedEncodingException, a subclass of
			// IOException, so the catch below covers it.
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
		// Lines are joined without their line breaks, so {"a": and 1} become {"a":1}; bytes are
		// decoded with the platform default charset.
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

	//返回按钮处理程式
	public void back(View view) {
		this.finish();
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
