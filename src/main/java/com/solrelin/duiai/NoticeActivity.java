/*
 * Shows one notice handed over as a JSON string in the "noticejo" extra, filling in its title,
 * content, posting time and picture, and then reports the read to the server. onCreate parses the
 * notice, shows the picture from a cache file on external storage if one exists, and otherwise
 * downloads it and saves it for next time. It then builds today's date and reads the access key
 * from the user database, and starts NoticeTask, which calls postData off the main thread to post
 * the notice's tid. Analytics session hooks run on resume and pause.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.SaveImageToSd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled in onCreate; tid, date and accesskey must be set before NoticeTask runs
 * because doInBackground reads them.
 */
public class NoticeActivity extends Activity {

	private TextView title_view;
	private TextView content_view;
	private ImageView image_view;
	private TextView addtime_view;

	private String tid;
	private String addtime;
	private JSONObject noticejo;
	private String accesskey;
	private String date;
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice);
		MyApplication.getInstance().addActivity(this);

		title_view = (TextView) findViewById(R.id.notice_title);
		content_view = (TextView) findViewById(R.id.notice_content);
		addtime_view = (TextView) findViewById(R.id.notice_addtime);
		AQuery aq = new AQuery(this);
		image_view = (ImageView) findViewById(R.id.notice_image);

		// 解析传递过来的公告数据
		try {
			noticejo = new JSONObject(getIntent().getStringExtra("noticejo"));
			tid = noticejo.getString("tid");

			// 检测存储卡中是否有对应的图片
			// 文件名没有扩展名时取到结尾
			final String name = noticejo.getString("photo").substring(noticejo.getString("photo").lastIndexOf("/") + 1).replaceAll("\\.[^.]*$", "");
			// The cache name is the last path segment of "photo" with its final extension removed,
			// plus ".jpg"; for example ".../img/123.png" gives "123" and "123.jpg". A segment with
			// no dot is kept whole.
			String CachePic = name
					+ ".jpg";
			File mfile = new File(Environment.getExternalStorageDirectory() + "/.Duiai/.Cache/" + CachePic);
			if (mfile.exists()) {
				aq.id(R.id.notice_image).image(mfile, 0);
			} else {
				// AQuery parameters here are memory cache on, file cache on, target width 0 and no
				// fallback resource; the callback below replaces the default image handling.
				aq.id(R.id.notice_image).image(noticejo.getString("photo"), true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						// A downloaded bitmap is saved under the extension-less name so a later
						// open can find the cache file; if the download fails, a loading
						// placeholder is shown instead.
						if (bm != null) {
							iv.setImageBitmap(bm);
							SaveImageToSd.saveBmpToSd(bm, name);
						} else {
							iv.setImageResource(R.drawable.default_pic_loading);
						}
					}
				});
			}

			// 发布者UID
			if (!noticejo.isNull("suid") && noticejo.getString("suid").length() > 1) {
				// The picture is only clickable when "suid" is present and longer than one
				// character; clicking opens ProfileActivity with that id as "uid".
				image_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent();
							intent.putExtra("uid", noticejo.getString("suid"));
							intent.setClass(NoticeActivity.this, ProfileActivity.class);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}

			addtime = noticejo.getString("addtime");
			SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
			// "addtime" is in seconds, so it is multiplied by 1000 to get milliseconds before
			// being shown as month-day hour:minute in the device time zone.
			addtime = formatter.format(Long.parseLong(addtime) * 1000);
			addtime_view.setText(addtime);
			title_view.setText(noticejo.getString("title"));
			content_view.setText(noticejo.getString("content"));

		} catch (JSONException e1) {
			// A JSON error skips the rest of the display code, but the date, key lookup and task
			// below still run, with tid still null if parsing failed at its first step.
			e1.printStackTrace();
		}

		// 请求接口用的日期
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		// Gives an eight-digit year, month and day with leading zeros, which is sent as the "date"
		// query parameter.
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		udb.getReadableDatabase();
		// Needs at least one row; the access key is read from column index 3 of the first row.
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		c.close();
		udb.close();

		NoticeTask myTask = new NoticeTask();
		// The argument is passed through to doInBackground, which ignores it.
		myTask.execute(100);
	}

	public void back(View view) {
		finish();
	}

	private class NoticeTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("tid", tid);
			// date and accesskey go in the query string, and tid goes in the form-encoded POST
			// body.
			String result = postData("https://api.appservice.example/common/readnotice.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS" + "&date=" + date + "&version=1.0&accesskey="
					+ accesskey, parmas);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			JSONObject jo;
			try {
				// result is null when postData got a non-200 status or an I/O error, and such a
				// result is skipped; a body that is not JSON or has no "error" key ends in the
				// logged JSONException.
				if (result != null && result.length() > 0) {
					jo = new JSONObject(result);
					if (jo.getString("error").equals("0")) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	// 使用了apache http post方法
	private String postData(String url, Map<String, String> parmas) {
		// Sends each map entry as a UTF-8 form field in HashMap iteration order, and returns the
		// response body only for HTTP 200; otherwise, or on IllegalStateException or IOException,
		// it returns null.
		HttpClient client = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		// load parameter
		ArrayList<BasicNameValuePair> _parmas = new ArrayList<BasicNameValuePair>();
		String returnConnection = null;
		if (parmas != null) {
			Set<String> keys = parmas.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				_parmas.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}
		try {
			// encoding post value
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(_parmas, "utf-8");
			httppost.setEntity(entity);
			HttpResponse response = client.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resEntity = response.getEntity();
				InputStream is = resEntity.getContent();
				returnConnection = convertStreamToString(is);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnConnection;
	}

	/**
	 * Joins lines with no separator, so newlines in the body are dropped; on a read error it
	 * returns the text read so far. The stream is always closed, and the reader uses the platform
	 * default charset.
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
	public void onLowMemory() { // 当内存过小的时，清楚所有当前缓存的图片
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

}
