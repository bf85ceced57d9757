/*
 * Shows the user list the server returns for the current account as a grid of photos, and lets the
 * user open a profile or remove an entry. onCreate reads the access key from the first row of the
 * local user database, builds an eight-digit date string and starts DeaderTask, which POSTs to the
 * list endpoint through postData. On success the task stores the JSON array in dataja and signals
 * h. h fills the parallel lists photo and uid, attaches the adapter and wires tap (open
 * ProfileActivity) and long press (delete request, then remove locally).
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.ImageListAdapter;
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

public class SetDeaderActivity extends Activity {
	private ProgressDialog pd = null;
	private String accesskey;
	/**
	 * Used only in onCreate, to read the access key from the first user row.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private int screenW;
	private GridView deader_gridview;
	/**
	 * Parallel to idlist: index i holds the photo and uid of the same entry, and grid positions
	 * index both, so the two lists must always be added to and removed from together.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> idlist = new ArrayList<String>();
	private String date;
	/**
	 * Set by DeaderTask.onPostExecute just before it messages h, which reads it.
	 */
	private JSONArray dataja;
	private ImageListAdapter ila;
	private LinearLayout nodeader_ll;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_deader);
		MyApplication.getInstance().addActivity(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Thumbnails are sized at one eighth of this width, e.g. 1080 px gives 135 px cells.
		screenW = dm.widthPixels;

		deader_gridview = (GridView) findViewById(R.id.deader_gridview);
		nodeader_ll = (LinearLayout) findViewById(R.id.nodeader_ll);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		// Year, month and day, month and day zero-padded, giving eight digits; sent as the date
		// parameter of every request.
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		udb.getReadableDatabase();
		Cursor c = udb.select();
		// Assumes at least one stored user row; column 3 of that row is used as the access key in
		// every request URL.
		c.moveToPosition(0);
		accesskey = c.getString(3);
		udb.close();
		c.close();
		pd = new ProgressDialog(this);
		pd.setMessage("加载中，请稍等…");
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		// Every outcome of DeaderTask and h dismisses this dialog: success through h, or error,
		// empty data or bad JSON in onPostExecute.
		pd.show();
		// The task is started from a new thread that prepares its own Looper; the network call
		// itself runs in doInBackground.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				DeaderTask myTask = new DeaderTask();
				myTask.execute(100);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread; the message content is ignored and only dataja is read.
	 */
	final Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null or empty array shows the empty-state layout and hides the grid instead of
			// building an adapter.
			if (dataja != null && dataja.length() != 0) {
				try {
					for (int i = 0; i < dataja.length(); i++) {
						JSONObject jo = dataja.getJSONObject(i);
						list.add(jo.getString("photo"));
						idlist.add(jo.getString("uid"));
					}
					ila = new ImageListAdapter(SetDeaderActivity.this, list,
							"deader", screenW / 8, screenW / 8);
					deader_gridview.setAdapter(ila);
					deader_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0,
								View arg1, int arg2, long arg3) {
							Intent intent = new Intent();
							// arg2 is the tapped grid position, which indexes idlist because it is
							// kept aligned with the adapter's photo list.
							intent.putExtra("uid", idlist.get(arg2));
							intent.setClass(SetDeaderActivity.this,
									ProfileActivity.class);
							SetDeaderActivity.this.startActivity(intent);
						}
					});
					deader_gridview
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> arg0, View arg1,
										final int arg2, long arg3) {
									// Item 0 sends the delete request; item 1 only closes the
									// dialog.
									new AlertDialog.Builder(SetDeaderActivity.this)
											.setTitle("黑名单功能")
											.setItems(
													new String[] {"删除黑名单","取消"},
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															// 删除请求在后台执行，结果回到主线程再更新列表
															new AsyncTask<Integer, Integer, String>() {
																@Override
																protected String doInBackground(Integer... params) {
																	// For any choice but the first, no request is made
																	// and null is returned, which onPostExecute then
																	// ignores.
																	if (which != 0)
																		return null;
																	// All parameters, including the tapped entry's uid,
																	// travel in the query string; postData adds no form
																	// fields.
																	String result = postData("https://api.sample.example/common/delblack.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
																			+ date
																			+ "&version=1.0&accesskey="
																			+ accesskey
																			+"&uid="+idlist.get(arg2));
																	return result;
																}

																@Override
																protected void onPostExecute(String result) {
															try {
																if(which==0){
																	if (result != null
																			&& result.length() > 0) {
																		JSONObject jo = new JSONObject(
																				result);
																		if (jo.getString(
																				"error")
																				.equals("0")) {
																			// arg2 was captured at long-press time; removing
																			// that index from both lists keeps them aligned, and
																			// notifyDataSetChanged redraws the grid from the
																			// shared list.
																			list.remove(arg2);
																			idlist.remove(arg2);
																			ila.notifyDataSetChanged();
																			Toast.makeText(
																					SetDeaderActivity.this,
																					"删除成功",
																					Toast.LENGTH_SHORT)
																					.show();
																		} else {
																			Toast.makeText(
																					SetDeaderActivity.this,
																					"删除失败",
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	} else {
																		Toast.makeText(
																				SetDeaderActivity.this,
																				"删除失败",
																				Toast.LENGTH_SHORT)
																				.show();
																	}
																}
																// Not reached if the response is not valid JSON,
																// since the exception skips it.
																dialog.dismiss();
															} catch (JSONException e) {
																e.printStackTrace();
															}
																}
															}.execute(100);
														}
													}).show();
									return true;
								}
							});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				nodeader_ll.setVisibility(View.VISIBLE);
				deader_gridview.setVisibility(View.GONE);
			}
			pd.dismiss();
			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches the list off the UI thread and routes the result: a non-empty array goes to h,
	 * everything else ends the progress dialog here.
	 */
	private class DeaderTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = postData("https://api.sample.example/uc/black.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
					+ date + "&version=1.0&accesskey=" + accesskey);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			super.onProgressUpdate(progresses);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					if (jo.getString("error").equals("0")) {
						// The data field is read as a string first; an empty value only dismisses
						// the dialog, leaving the grid and empty-state layout unchanged.
						if (jo.getString("data").length() > 0) {
							dataja = jo.getJSONArray("data");
							h.sendEmptyMessage(0);
						}else{
							if (pd != null)
								pd.dismiss();
						}
					} else {
						if (pd != null)
							pd.dismiss();
						// The server's own message text is shown when its error code is not "0".
						Toast.makeText(SetDeaderActivity.this,
								jo.getString("message"), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (pd != null)
						pd.dismiss();
					Toast.makeText(SetDeaderActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				if (pd != null)
					pd.dismiss();
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Sends a POST whose form body is built from an empty map, so the body is empty and all data
	 * rides in the URL. Returns the response body only for HTTP 200; any other status, an
	 * IOException or an IllegalStateException yields null, which callers treat as a failed
	 * request.
	 */
	private String postData(String url) {
		Map<String, String> parmas = new HashMap<String, String>();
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
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,
					"utf-8");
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

	/**
	 * Concatenates lines without separators, so "{\n\"error\":\"0\"}" becomes "{\"error\":\"0\"}",
	 * which still parses as JSON; the stream is closed in every case.
	 */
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

	public void back(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking; onResume and onPause are paired so each visible period is
		// recorded.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
