/*
 * Composes a short post of up to 140 characters, with an optional photo, emoticon text and
 * location, and sends it to a server. onCreate reads the user's access key and avatar from the
 * local user database and builds the date stamp that both request URLs carry. A picked or captured
 * photo is cropped into temp.jpg, compressed into the in field and uploaded by UploadTask, which
 * stores the returned photoId. posi starts location updates; the first fix fills wei and jin and
 * starts a reverse geocode, and MySearchListener stores the address and stops the updates.
 * postSolrelin checks the length and runs PostSolrelinTask, which reads these fields from its
 * background thread.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.FaceNameUtil;
import com.solrelin.duiai.util.MyApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostSolrelinActivity extends Activity {

	private AQuery aq;
	/**
	 * Helper for the local "user" database at version 1; onCreate opens it only long enough to
	 * read the first row.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private String accesskey;
	private ImageView post_pic;
	private EditText content_et;
	private GridView face_gridview;
	private SimpleAdapter adapter;

	/**
	 * listItems and facenames run in parallel: index k holds the drawable for emoticon k+1.
	 * express fills both once, and a click position indexes both.
	 */
	private ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	private List<Integer> facenames = new ArrayList<Integer>();
	private String content;
	private BMapApiDemoApp app;
	/**
	 * wei is the latitude and jin the longitude, as decimal strings; a null jin tells the location
	 * listener that no fix has been taken yet.
	 */
	private String wei;
	private String jin;
	/**
	 * JPEG bytes of the cropped image, set in onActivityResult and read by UploadTask when it
	 * posts.
	 */
	private InputStream in;
	/**
	 * Stays null until an upload succeeds; once set, the post is sent with the photo id and type
	 * "textpic".
	 */
	private String photoId = null;
	private String address;
	private TextView post_posi;
	private LocationListener mLocationListener = null;
	private LinearLayout posi_ll;
	/**
	 * Date stamp for the request URLs: four-digit year, two-digit month and two-digit day with no
	 * separators, fixed when the activity is created.
	 */
	private String date;
	private String avatar;
	private ProgressDialog pd = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_solrelin);
		MyApplication.getInstance().addActivity(this);

		aq = new AQuery(this);

		// The application object holds one shared map manager, so it is created and initialised
		// only when no earlier activity has done so.
		app = (BMapApiDemoApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
		}
		posi_ll = (LinearLayout) findViewById(R.id.posi_ll);
		post_posi = (TextView) findViewById(R.id.post_posi);
		post_pic = (ImageView) findViewById(R.id.post_pic);
		face_gridview = (GridView) findViewById(R.id.face_gridview);
		content_et = (EditText) findViewById(R.id.post_content);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		// Column 3 of the first row is the access key and column 6 the avatar URL; on an empty
		// table moveToPosition returns false and getString then throws.
		udb.getReadableDatabase();
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		avatar = c.getString(6);
		c.close();
		udb.close();

		// Loads the avatar with memory and file caching, no target width, and default_pic as the
		// fallback image.
		aq.id(R.id.post_avatar).image(avatar, true, true, 0, R.drawable.default_pic);
		
		// One dialog serves both tasks; each caller sets its message before showing it, and each
		// task's onPostExecute dismisses it.
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setCancelable(true);
	}

	/**
	 * Item 0 clears the shown location and all three location fields, so the next post sends none;
	 * any other item only closes the dialog.
	 */
	public void deletePosi(View v) {
		new AlertDialog.Builder(this).setTitle("地址功能").setItems(new String[] { "删除地址", "取消" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					post_posi.setVisibility(View.GONE);
					jin = null;
					wei = null;
					address = null;
				}
				dialog.dismiss();
			}
		}).show();
	}

	public void pic(View v) {
		// Both photo paths write to the same temp.jpg on external storage. Request code 1 means a
		// cropped image is ready there.
		Uri outfile = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));

		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
		pickIntent.putExtra("crop", "true");
		pickIntent.putExtra("aspectX", 1);
		pickIntent.putExtra("aspectY", 1);
		pickIntent.putExtra("outputX", 500);
		pickIntent.putExtra("outputY", 500);

		startActivityForResult(pickIntent, 1);
	}

	/**
	 * The camera writes temp.jpg under request code 0, and onActivityResult then sends that file
	 * through a crop step, which returns under code 1.
	 */
	public void cut(View v) {
		Uri outfile = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
		captureIntent.putExtra("aspectX", 1);
		captureIntent.putExtra("aspectY", 1);
		captureIntent.putExtra("outputX", 500);
		captureIntent.putExtra("outputY", 500);
		startActivityForResult(captureIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results fall through with no action.
		if (resultCode == RESULT_OK) {
			pd.setMessage("图片正在上传，请稍等…");
			if (requestCode == 1) {
				// Reads the cropped picture back from the fixed file path instead of the returned
				// intent.
				Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/temp.jpg");
				if (bmp != null) {
					pd.show();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					in = new ByteArrayInputStream(baos.toByteArray());
					UploadTask myTask = new UploadTask();
					myTask.execute(100);
				} else {
					Toast.makeText(this, "图片上传失败，请重新上传！", Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 0) {
				// Crops the camera photo in place to 500x500 at a 1:1 ratio and writes over
				// temp.jpg, so the result arrives as request code 1 like a picked image.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
				startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Tapping the text box hides the emoticon panel so the panel and the keyboard are not shown
	 * together.
	 */
	public void edittextClick(View v) {
		if (face_gridview.getVisibility() == View.VISIBLE) {
			face_gridview.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the emoticon panel; opening it hides the soft keyboard first and builds the grid
	 * only on the first open.
	 */
	public void express(View v) {
		if (face_gridview.getVisibility() == View.VISIBLE) {
			face_gridview.setVisibility(View.GONE);
		} else {
			// 隐藏软键盘
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			face_gridview.setVisibility(View.VISIBLE);

			if (face_gridview.getAdapter() == null) {
				// Builds names f001 to f104 by padding i to three digits (i=7 gives f007, i=42
				// gives f042, i=104 gives f104) and reads each int resource ID from R.drawable by
				// reflection.
				for (int i = 1; i < 105; i++) {
					try {
						if (i < 10) {
							int j = Integer.parseInt(R.drawable.class.getDeclaredField("f00" + i).get(null).toString());
							facenames.add(j);
						} else if (i < 100) {
							int j = Integer.parseInt(R.drawable.class.getDeclaredField("f0" + i).get(null).toString());
							facenames.add(j);
						} else {
							int j = Integer.parseInt(R.drawable.class.getDeclaredField("f" + i).get(null).toString());
							facenames.add(j);
						}
						HashMap<String, Object> listItem = new HashMap<String, Object>();
						listItem.put("image", facenames.get(i - 1));
						listItems.add(listItem);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				// Each row map has a single "image" key holding a drawable ID, which SimpleAdapter
				// binds to the all_photo view of face_item.
				adapter = new SimpleAdapter(this, listItems, R.layout.face_item, new String[] { "image" }, new int[] { R.id.all_photo });
				face_gridview.setAdapter(adapter);

				face_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), facenames.get(arg2));
						ImageSpan imageSpan = new ImageSpan(PostSolrelinActivity.this, bitmap);
						String str = null;
						// Turns the grid position back into the emoticon name with the same
						// padding: position 0 gives f001 and position 103 gives f104.
						if (arg2 + 1 < 10) {
							str = "f00" + (arg2 + 1);
						} else if (arg2 + 1 < 100) {
							str = "f0" + (arg2 + 1);
						} else {
							str = "f" + (arg2 + 1);
						}
						// 定义一个包含表情图片的字符串
						SpannableString spannableString = new SpannableString(str);
						// 设置表情图片
						spannableString.setSpan(imageSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						// Appends the text that FaceNameUtil.mapEtoC maps the name to, so the post
						// content carries text codes rather than images.
						content_et.append(FaceNameUtil.mapEtoC.get(str));
					}
				});
			}

		}
	}

	/**
	 * Shows the locating row and clears jin so the next fix is accepted. The listener is built
	 * once and kept, so onResume can register it again.
	 */
	public void posi(View v) {
		posi_ll.setVisibility(View.VISIBLE);
		jin = null;
		if (mLocationListener == null) {
			mLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// The jin == null guard keeps only the first fix after each posi tap; later
					// updates are ignored until jin is cleared again.
					if (location != null && jin == null) {
						wei = location.getLatitude() + "";
						jin = location.getLongitude() + "";
						MKSearch mSearch = new MKSearch();
						mSearch.init(app.mBMapMan, new MySearchListener());
						// GeoPoint takes microdegrees, so a latitude of 39.9 becomes 39900000
						// after multiplying by 1E6 and truncating to int.
						mSearch.reverseGeocode(new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6)));
					}
				}
			};
		}
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.start();
	}

	public void cancel(View v) {
		this.finish();
	}

	public void postSolrelin(final View v) {
		// After trimming, the content must be 1 to 140 characters; empty and longer content each
		// get their own toast and start no task.
		content = content_et.getText().toString().trim();
		if (content == null || content.length() <= 0) {
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		} else if (content.length() <= 140) {
			pd.setMessage("发送中，请稍等…");
			pd.show();
			PostSolrelinTask myTask = new PostSolrelinTask();
			myTask.execute(100);
		} else {
			Toast.makeText(this, "发送内容不能大于140个字符", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends the post on a background thread and reports the outcome on the UI thread.
	 */
	private class PostSolrelinTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			// 第一个执行方法
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// 第二个执行方法,onPreExecute()执行完后执行
			Map<String, String> parmas = new HashMap<String, String>();
			parmas.put("content", content);
			if (photoId != null) {
				parmas.put("photoid", photoId);
				parmas.put("vtype", "textpic");
			}
			// Location goes out only when coordinates and a resolved address are all present, so a
			// fix whose address lookup has not answered is not sent.
			if (jin != null && wei != null && address != null) {
				parmas.put("jin", jin);
				parmas.put("wei", wei);
				parmas.put("address", address);
			}
			parmas.put("vfrom", "android");
			parmas.put("submitupdate", "true");
			// The query carries the date stamp and the access key read in onCreate.
			String result = postData("https://api.dating.example/v/send.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date=" + date
					+ "&version=1.0&accesskey=" + accesskey, parmas);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 这里的Integer参数对应AsyncTask中的第二个参数
			// 在doInBackground方法当中，，每次调用publishProgress方法都会触发onProgressUpdate执行
			// onProgressUpdate是在UI线程中执行，所有可以对UI空间进行操作
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// 这里的result是上个方法返回的值
			// UI操作部分，根据上个方法返回的值，更新UI
			try {
				// postData returns null on a non-200 status or an I/O error, so a null or empty
				// body counts as failure; success needs the "error" field to equal "0".
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					if (jo.getString("error").equals("0")) {
						Toast.makeText(PostSolrelinActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
						// On success this opens IndexActivity with extra current=2; this activity
						// is not finished here.
						Intent intent = new Intent();
						intent.putExtra("current", 2);
						intent.setClass(PostSolrelinActivity.this, IndexActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(PostSolrelinActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PostSolrelinActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(PostSolrelinActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
			}
			// Runs after the try block, so the dialog closes on success, on failure and on a JSON
			// parse error.
			pd.dismiss();
			super.onPostExecute(result);
		}

	}


	// 将请求结果转化成字符串的方法
	private String convertStreamToString(InputStream is) {
		// Joins the lines with their line breaks dropped. On an I/O error it returns what was read
		// so far, and it closes the stream in every case.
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
	protected void onPause() {
		// Stops location updates and the map manager while the screen is hidden; onResume
		// registers the listener again only if posi has created it.
		if (mLocationListener != null) {
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		}
		app.mBMapMan.stop();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		if (mLocationListener != null) {
			app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		}
		app.mBMapMan.start();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Only the reverse-geocode callback does any work; the other search callbacks are empty.
	 */
	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			// Swaps the locating row for the address text whether or not the lookup succeeded.
			posi_ll.setVisibility(View.GONE);
			post_posi.setVisibility(View.VISIBLE);
			// A null result shows a failure message and leaves address unchanged.
			if (res == null) {
				post_posi.setText("地址获取失败");
			} else {
				address = res.strAddr;
				post_posi.setText(address);
			}
			// Stops updates once an address answer arrives, so each posi tap leads to one lookup.
			if (mLocationListener != null) {
				app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
			}
			app.mBMapMan.stop();
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {}

		@Override
		public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
		}

		@Override
		public void onGetRGCShareUrlResult(String str, int error) {}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int arg1) {
		}

	}

	/**
	 * Sends the map as a UTF-8 URL-encoded form. It returns the body only for status 200 and
	 * otherwise returns null; I/O and state errors are logged and also return null.
	 */
	private String postData(String url, Map<String, String> parmas) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if (parmas != null) {
			Set<String> keys = parmas.keySet();
			// HashMap order is unspecified, so the form fields can go out in any order.
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				pairs.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}
		HttpResponse response;
		String returnConnection = null;
		try {
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(p_entity);
			response = httpClient.execute(httpPost);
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
	 * Uploads the compressed photo in the background and stores the server's photo id on the UI
	 * thread.
	 */
	private class UploadTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			// 第一个执行方法
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// 第二个执行方法,onPreExecute()执行完后执行
			String result = postPictureData("https://api.dating.example/uc/uploadphoto.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
					+ date + "&version=1.0&accesskey=" + accesskey, in);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 这里的Integer参数对应AsyncTask中的第二个参数
			// 在doInBackground方法当中，，每次调用publishProgress方法都会触发onProgressUpdate执行
			// onProgressUpdate是在UI线程中执行，所有可以对UI空间进行操作
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// 这里的result是上个方法返回的值
			// UI操作部分，根据上个方法返回的值，更新UI
			try {
				// Success shows post_pic, stores photoid and loads the server copy from
				// photoinfo.url. A missing key throws a JSONException, which is reported as a
				// failed upload.
				if (result != null && result.length() > 0) {
					JSONObject pjo = new JSONObject(result);
					if (pjo.getString("error").equals("0")) {
						post_pic.setVisibility(View.VISIBLE);
						photoId = pjo.getString("photoid");
						aq.id(R.id.post_pic).image(pjo.getJSONObject("photoinfo").getString("url"), true, true, 0, R.drawable.default_pic);
					} else {
						Toast.makeText(PostSolrelinActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PostSolrelinActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(PostSolrelinActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
			}
			pd.dismiss();
			super.onPostExecute(result);
		}

	}

	/**
	 * Builds a multipart body with the image stream as the "Filedata" part, under the file name
	 * "photo", and a "phototype" text part; responses are handled as in postData.
	 */
	private String postPictureData(String url, InputStream in) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);

		HttpResponse response;
		String returnConnection = null;
		try {
			MultipartEntity multipartEntity = new MultipartEntity();

			InputStreamBody pic = new InputStreamBody(in, "photo");
			ContentBody cbMessage = new StringBody("vphoto");
			multipartEntity.addPart("Filedata", pic);
			multipartEntity.addPart("phototype", cbMessage);
			httpPost.setEntity(multipartEntity);

			response = httpClient.execute(httpPost);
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

}
