/*
 * Runs a one-to-one chat screen between the signed-in user (uid) and one peer (tid). On create it
 * reads the credentials from the local user table and the conversation token from the token table
 * or the launching intent, replays stored messages into the list, and then polls the message
 * endpoint every 10 seconds. Newer incoming messages are merged into both the list and the local
 * message table. Text, photo and location replies all go through ReplyTask; on success each path
 * records the token if it was still null, writes the message locally and appends it through
 * sendUserMessage. msgtoken and requestTime are shared between the polling task, its handler and
 * the reply callbacks.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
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
import com.solrelin.duiai.db.MessageTokenDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.db.UserMessageDBHelper;
import com.solrelin.duiai.util.ChatMessage;
import com.solrelin.duiai.util.FaceNameUtil;
import com.solrelin.duiai.util.FaceUtil;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.RoundedCornersImage;
import com.solrelin.duiai.util.SaveImageToSd;
import com.solrelin.duiai.util.SelectPicPopupWindow;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all chat state in fields. The three database helpers are opened just before each read or
 * insert and closed right after, rather than held open for the activity's lifetime.
 */
public class UserMessageActivity extends Activity {
	private Button back_button;
	private EditText textEditor;
	private Button sendBtn;
	private ListView chatHistoryLv;
	private ChattingAdapter chatHistoryAdapter;
	/**
	 * Backing list shared by reference with ChattingAdapter, so adding to it and then calling
	 * notifyDataSetChanged is how new rows appear on screen.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * uid is the signed-in user and tid the peer. msgtoken names the conversation and stays null
	 * until a stored row, the intent, a send reply or a poll supplies it. date is the yyyyMMdd day
	 * string sent with every request. touinfojo is the peer info JSON from the intent, stored with
	 * each outgoing row.
	 */
	private String pname, avatar, accesskey, uid, msgtoken, tid, date,
			touinfojo;
	/**
	 * Unix time in seconds, not milliseconds. It is sent as accesstime on each poll and compared
	 * against each incoming addtime.
	 */
	private long requestTime;
	private TextView user_message_title;
	private Timer timer;
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private MessageTokenDBHelper mtdb = new MessageTokenDBHelper(this,
			"messagetoken", null, 1);
	private UserMessageDBHelper umdb = new UserMessageDBHelper(this,
			"usermessage", null, 1);
	/**
	 * Photo source chooser; it is recreated on every addPic call and dismissed after any button in
	 * it is tapped.
	 */
	private SelectPicPopupWindow menuWindow; // 弹出框
	private ProgressBar pb;
	private ImageView faceImage;
	private ProgressDialog pd;
	/**
	 * Holds the compressed JPEG between onActivityResult and UploadTask, which reads it on the
	 * background thread.
	 */
	private InputStream pictureStream;
	private GridView face_gridview;
	private SimpleAdapter adapter;
	private BMapApiDemoApp app;
	private LinearLayout posi_ll, add_ll;
	/**
	 * wei is latitude and jin is longitude, as decimal text. jin doubles as the marker that the
	 * current location request has already produced a fix.
	 */
	private String wei, jin, address;
	/**
	 * listItems and facenames are filled together when the face grid is first built, so grid
	 * position n maps to the drawable id at facenames index n.
	 */
	private ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	private List<Integer> facenames = new ArrayList<Integer>();
	/**
	 * Non-greedy bracket pattern passed to FaceUtil; in "[a][b]" it matches "[a]" and "[b]"
	 * separately rather than the whole string.
	 */
	private String zhengze = "\\[.+?\\]";
	/**
	 * Data array from the last successful poll, handed from UserMessageTask to doActionHandler.
	 */
	private JSONArray umja;
	/**
	 * pjo holds the upload response and photojo the reply response for a photo; uploadHandler
	 * reads both after the reply succeeds.
	 */
	private JSONObject pjo, photojo;
	private LocationListener mLocationListener = null;
	/**
	 * Carries the self-rescheduling poll runnable; onDestroy clears it so polling stops with the
	 * activity.
	 */
	private Handler pollHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_message);

		MyApplication.getInstance().addActivity(this);

		// 获取BMapApiDemoApp，并调用初始化百度类库方法
		app = (BMapApiDemoApp) this.getApplication();
		// The map manager lives on the application object, so it is created and initialised only
		// once and later screens reuse it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(app.mStrKey,
					new BMapApiDemoApp.MyGeneralListener());
		}
		
		back_button = (Button) findViewById(R.id.back_button);
		// When the launcher passes a type extra, the back button shows that text instead of its
		// layout label.
		if (this.getIntent().getStringExtra("type") != null) {
			back_button.setText(this.getIntent().getStringExtra("type"));
		}
		touinfojo = this.getIntent().getStringExtra("ujo");
		pb = (ProgressBar) findViewById(R.id.pb);
		posi_ll = (LinearLayout) findViewById(R.id.posi_ll);
		add_ll = (LinearLayout) findViewById(R.id.add_ll);
		tid = this.getIntent().getStringExtra("tid");
		// Builds the day string as four-digit year, two-digit month and two-digit day from the
		// current clock.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		// Reads only the first row of the user table; columns 3, 4 and 6 give the access key, the
		// user id and the user's avatar URL.
		udb.getReadableDatabase();
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		uid = c.getString(4);
		avatar = c.getString(6);
		c.close();
		udb.close();
		// A token saved locally for this uid/tid pair wins over any token passed in the intent.
		mtdb.getReadableDatabase();
		Cursor mtc = mtdb.selectByUid(uid, tid);
		if (mtc.getCount() > 0) {
			mtc.moveToPosition(0);
			msgtoken = mtc.getString(3);
		} else {
			if (this.getIntent().getStringExtra("msgtoken") != null) {
				msgtoken = this.getIntent().getStringExtra("msgtoken");
			}
		}
		mtc.close();
		mtdb.close();

		pname = this.getIntent().getStringExtra("pname");
		user_message_title = (TextView) findViewById(R.id.user_message_title);
		user_message_title.setText(pname);
		chatHistoryLv = (ListView) findViewById(R.id.chatting_history_lv);
		face_gridview = (GridView) findViewById(R.id.face_gridview);
		// Scans every stored message and keeps only this pair's rows. Column 2 is the content, 5
		// the time in seconds, 6 the sender info JSON and 7 the picture URL.
		umdb.getReadableDatabase();
		Cursor mc = umdb.select();
		if (mc.getCount() > 0) {
			mc.moveToFirst();
			for (; !mc.isAfterLast(); mc.moveToNext()) {
				// Rows sent by uid to tid become outgoing (direction 1) with the user's own
				// avatar. Rows from tid to uid become incoming (direction 0), with the avatar
				// taken from the photo field of the stored JSON.
				if (mc.getString(3).equals(uid) && mc.getString(4).equals(tid)) {
					messages.add(new ChatMessage(1, FaceUtil
							.getExpressionString(this, mc.getString(2),
									zhengze), avatar, mc.getString(5), mc
							.getString(7)));
				} else if (mc.getString(3).equals(tid)
						&& mc.getString(4).equals(uid)) {
					try {
						// If the stored sender JSON fails to parse, that row is skipped and replay
						// continues with the next one.
						JSONObject uinfojson = new JSONObject(mc.getString(6));
						messages.add(new ChatMessage(0, FaceUtil
								.getExpressionString(this, mc.getString(2),
										zhengze), uinfojson.getString("photo"),
								mc.getString(5), mc.getString(7)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// With no token or no stored rows, polling starts from now, so older server messages are
		// not fetched.
		requestTime =  System.currentTimeMillis() / 1000;
		if (msgtoken != null) {
			// Otherwise the time column of the first row returned for this token becomes the
			// starting point for the first poll.
			Cursor lastc = umdb.selectByTokenOrderTime(msgtoken);
			if (lastc.getCount() > 0) {
				lastc.moveToFirst();
				requestTime = Long.parseLong(lastc.getString(5));
			}
			lastc.close();
		}
		mc.close();
		umdb.close();
		setAdapterForThis();
		sendBtn = (Button) findViewById(R.id.send_button);
		textEditor = (EditText) this.findViewById(R.id.text_editor);
		faceImage = (ImageView) findViewById(R.id.sms_button_insert);
		faceImage.setOnClickListener(sendOrFaceClickListener);
		sendBtn.setOnClickListener(sendOrFaceClickListener);
		// A delay of 0 fires the first poll as soon as the main thread is free.
		RunningService(0);
	}

	// 每隔10秒拉取一次新消息
	private void RunningService(int delayMillis) {
		// Each run starts a new UserMessageTask and schedules the next run 10 seconds later,
		// without waiting for the earlier task to finish.
		pollHandler.postDelayed(new Runnable() {
			public void run() {
				UserMessageTask myTask = new UserMessageTask();
				myTask.execute(100);
				RunningService(10000);
			}
		}, delayMillis);
	}

	/**
	 * Fetches messages for the conversation newer than requestTime and, when data comes back,
	 * hands it to doActionHandler on the main thread.
	 */
	private class UserMessageTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			// A null msgtoken is concatenated into the URL as the text null, so polling runs even
			// before a token exists.
			result = postData(
					"https://api.chatapp.example"
							+ "/uc/message.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0" + "&accesskey="
							+ accesskey + "&msgtoken=" + msgtoken
							+ "&accesstime=" + requestTime, null);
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
					// New data is accepted only when error is "0" and data is neither JSON null,
					// the literal error-text value nor the string null. Any other reply leaves the
					// list untouched.
					if (jo.getString("error").equals("0") && !jo.isNull("data")) {
						if (!jo.getString("data").equals("错误提示")
								&& !jo.getString("data").equals("null")) {
							umja = jo.getJSONArray("data");
							doActionHandler.sendEmptyMessage(0);
						} else {
							umja = null;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	// 回复消息（文字、图片、位置）在后台发送，发送结果由各处的 onPostExecute 处理
	private class ReplyTask extends AsyncTask<Map<String, String>, Integer, String> {
		@Override
		protected String doInBackground(Map<String, String>... params) {
			return postData(
					"https://api.chatapp.example"
							+ "/uc/replymessage.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0&accesskey="
							+ accesskey, params[0]);
		}
	}

	/**
	 * Toggles the extra actions panel that holds the photo and location buttons.
	 */
	public void add(View view) {
		if (add_ll.getVisibility() == View.VISIBLE) {
			add_ll.setVisibility(View.GONE);
		} else {
			add_ll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the actions panel and shows the locating panel. Resetting jin to null lets exactly one
	 * fix through the listener's guard for this request.
	 */
	public void addPosi(View view) {
		add_ll.setVisibility(View.GONE);
		posi_ll.setVisibility(View.VISIBLE);
		jin = null;
		if (mLocationListener == null) {
			mLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// Later fixes are ignored once jin is set, so each tap triggers a single
					// reverse geocode.
					if (location != null && jin == null) {
						jin = "" + location.getLongitude();
						wei = "" + location.getLatitude();
						MKSearch search = new MKSearch();
						search.init(app.mBMapMan, new MySearchListener());
						// GeoPoint takes microdegrees: a latitude of 39.9 becomes 39900000.
						search.reverseGeocode(new GeoPoint(
								(int) (location.getLatitude() * 1E6), (int) (location
										.getLongitude() * 1E6)));
					}
				}
			};
		}
		// Updates flow only after the manager starts; MySearchListener removes the listener and
		// stops the manager once the address result arrives.
		app.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		app.mBMapMan.start();
	}

	public void addPic(View view) {
		add_ll.setVisibility(View.GONE);
		menuWindow = new SelectPicPopupWindow(this, itemsOnClick);
		// 显示窗口
		menuWindow.showAtLocation(
				UserMessageActivity.this.findViewById(R.id.chat_root),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both the camera and the gallery paths are pointed at the same temp.jpg on external
			// storage, which onActivityResult later reads.
			Uri outfile = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp.jpg"));
			switch (v.getId()) {
			// Request code 0 marks a camera shot, which onActivityResult sends to the crop step
			// before upload.
			case R.id.btn_take_photo: {// 拍照
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				startActivityForResult(intent, 0);
				break;
			}

			// Request code 1 marks a cropped image ready to upload; the gallery pick asks for the
			// crop directly.
			case R.id.btn_pick_photo: {// 从相册中去获取
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				startActivityForResult(intent, 1);
				break;
			}
			default:
				break;
			}
			menuWindow.dismiss();
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results do nothing. The progress dialog is prepared here but shown only once a
		// bitmap has been decoded.
		if (resultCode == RESULT_OK) {
			pd = new ProgressDialog(this);
			pd.setMessage("图片正在发送，请稍等…");
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			// Reads back temp.jpg, downsampled so neither side is far above 600 pixels; a failed
			// decode shows a toast and nothing is uploaded.
			if (requestCode == 1) {
				Bitmap bmp = decodeSampledBitmapFromFile(Environment
						.getExternalStorageDirectory() + "/temp.jpg");
				if (bmp != null) {
					pd.show();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Re-encodes at JPEG quality 100 into memory, so the upload sends these bytes
					// rather than the file.
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					pictureStream = new ByteArrayInputStream(baos.toByteArray());
					UploadTask myTask = new UploadTask();
					myTask.execute(100);
				} else {
					Toast.makeText(this, "图片发送失败，请重新发送！", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (requestCode == 0) {
				// Crops the camera shot 1:1 at 500×500, writes it over temp.jpg and returns with
				// request code 1, which rejoins the upload path.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "temp.jpg")), "image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 500);
				intent.putExtra("outputY", 500);
				intent.putExtra("output", Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), "temp.jpg")));
				startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Uploads pictureStream as a multipart form and, on success, sends a photo reply pointing at
	 * the uploaded URL.
	 */
	private class UploadTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			result = postPictureData(
					"https://api.chatapp.example"
							+ "/uc/uploadphoto.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0" + "&accesskey="
							+ accesskey, pictureStream);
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
					pjo = new JSONObject(result);
					// Every failure (null or empty body, or a non-zero error) shows the same
					// toast; a JSON error only prints.
					if (pjo.getString("error").equals("0")) {
						Map<String, String> parmas = new HashMap<String, String>();
						parmas.put("uid", tid);
						// The thumbnail URL is the full URL with .thumb.jpg appended, the same
						// suffix ChattingAdapter adds when loading pictures.
						parmas.put(
								"photothurl",
								pjo.getJSONObject("photoinfo")
										.getString("url") + ".thumb.jpg");
						parmas.put(
								"photomaxurl",
								pjo.getJSONObject("photoinfo")
										.getString("url"));
						parmas.put("replycontent", "回复照片");
						parmas.put("submitupdate", "true");
						// The reply runs as a second request; only its success reaches
						// uploadHandler, which stores and displays the photo.
						new ReplyTask() {
							@Override
							protected void onPostExecute(String r) {
								try {
									if (r != null && r.length() > 0) {
										photojo = new JSONObject(r);
										if (photojo.getString("error").equals("0")) {
											uploadHandler.sendEmptyMessage(0);
										} else {
											Toast.makeText(UserMessageActivity.this,
													"图片发送失败", Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(UserMessageActivity.this,
												"图片发送失败", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}.execute(parmas);
					} else {
						Toast.makeText(UserMessageActivity.this, "图片发送失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(UserMessageActivity.this, "图片发送失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Dismisses the dialog when the upload finishes, while the chained reply may still be
			// running.
			pd.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs after the photo reply succeeds: it takes the token from the reply if none is known yet,
	 * stores the photo row with its full URL, and appends it to the list.
	 */
	private Handler uploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msgtoken == null) {
					msgtoken = photojo.getJSONObject("jsondata").getString(
							"msgtoken");
					mtdb.getReadableDatabase();
					mtdb.insert(uid, tid, msgtoken);
					mtdb.close();
				}
				umdb.getReadableDatabase();
				umdb.insert(msgtoken, "回复照片", uid, tid, System
						.currentTimeMillis()
						/ 1000
						+ "", touinfojo, pjo.getJSONObject("photoinfo")
						.getString("url"));
				umdb.close();
				sendUserMessage("回复照片", pjo.getJSONObject("photoinfo")
						.getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Opens the peer's profile by passing tid as the uid extra.
	 */
	public void userInfo(View view) {
		Intent intent = new Intent();
		intent.putExtra("uid", tid);
		intent.setClass(this, ProfileActivity.class);
		startActivity(intent);
	}

	public void message(View view) {
		this.finish();
	}

	private View.OnClickListener sendOrFaceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == sendBtn.getId()) {
				String str = textEditor.getText().toString();
				if (null != str) {
					// Trims and drops every carriage return, tab, newline and form feed, so "a\nb"
					// is sent as "ab". Text made only of these characters is not sent.
					String sendStr = str.trim().replaceAll("\r", "")
							.replaceAll("\t", "").replaceAll("\n", "")
							.replaceAll("\f", "");
					if (!sendStr.equals("")) {
						pb.setVisibility(View.VISIBLE);
						Map<String, String> parmas = new HashMap<String, String>();
						parmas.put("uid", tid);
						parmas.put("replycontent", sendStr);
						parmas.put("submitupdate", "true");
						new ReplyTask() {
							@Override
							protected void onPostExecute(String r) {
								try {
									if (r != null && r.length() > 0) {
										JSONObject jo = new JSONObject(r);
										if (jo.getString("error").equals("0")) {
											// The first successful reply in a new conversation
											// returns the token; saving it lets later polls and
											// rows use it.
											if (msgtoken == null) {
												msgtoken = jo
														.getJSONObject("jsondata")
														.getString("msgtoken");
												mtdb.getReadableDatabase();
												mtdb.insert(uid, tid, msgtoken);
												mtdb.close();
											}
											umdb.getReadableDatabase();
											umdb.insert(msgtoken, sendStr, uid, tid,
													System.currentTimeMillis() / 1000
															+ "", touinfojo, "");
											umdb.close();
											sendUserMessage(sendStr, "");
										} else {
											Toast.makeText(UserMessageActivity.this,
													"网络异常", Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(UserMessageActivity.this,
												"网络异常", Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The progress bar is hidden whatever the outcome, since this runs
								// on success, failure and JSON error alike.
								pb.setVisibility(View.GONE);
							}
						}.execute(parmas);
					}
				}
				// The editor is cleared as soon as send is tapped, before the reply comes back.
				textEditor.setText("");
			} else if (v.getId() == faceImage.getId()) {
				if (face_gridview.getVisibility() == View.VISIBLE) {
					face_gridview.setVisibility(View.GONE);
				} else {
					// Hides the soft keyboard before showing the grid so the two don't overlap.
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					face_gridview.setVisibility(View.VISIBLE);
					// The face list and adapter are built only on the first open, so facenames and
					// listItems are filled only once.
					if (face_gridview.getAdapter() == null) {
						// 通过反射读取表情资源 f001 ~ f104
						for (int i = 1; i < 105; i++) {
							try {
								if (i < 10) {
									facenames.add(Integer.parseInt(R.drawable.class
											.getDeclaredField("f00" + i)
											.get(null).toString()));
								} else if (i < 100) {
									facenames.add(Integer.parseInt(R.drawable.class
											.getDeclaredField("f0" + i)
											.get(null).toString()));
								} else {
									facenames.add(Integer.parseInt(R.drawable.class
											.getDeclaredField("f" + i)
											.get(null).toString()));
								}
								// Each grid item holds the drawable id under the key image, which
								// SimpleAdapter binds to all_photo in face_item.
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
						adapter = new SimpleAdapter(UserMessageActivity.this,
								listItems, R.layout.face_item,
								new String[] { "image" },
								new int[] { R.id.all_photo });
						face_gridview.setAdapter(adapter);
						face_gridview
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {
										Bitmap bitmap = BitmapFactory
												.decodeResource(getResources(),
														facenames.get(arg2));
										ImageSpan imageSpan = new ImageSpan(
												UserMessageActivity.this,
												bitmap);
										String str = null;
										// Maps the tapped position back to the padded name
										// (position 6 gives f007). The editor receives the value
										// mapEtoC holds for that name; the span built here is not
										// appended.
										if ((arg2 + 1) < 10) {
											str = "f00" + (arg2 + 1);
										} else if ((arg2 + 1) < 100) {
											str = "f0" + (arg2 + 1);
										} else {
											str = "f" + (arg2 + 1);
										}
										SpannableString spannableString = new SpannableString(
												str);
										spannableString.setSpan(imageSpan, 0,
												4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										textEditor.append(FaceNameUtil.mapEtoC
												.get(str));
									}
								});
					}
				}
			}
		}
	};

	/**
	 * Tapping the editor closes the face grid so the keyboard can take its place.
	 */
	public void edittextClick(View view) {
		if (face_gridview.getVisibility() == View.VISIBLE) {
			face_gridview.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts the map as a UTF-8 form body; the credentials and other request data ride in the URL
	 * query. It returns the body only on HTTP 200, and null on any other status or on an I/O
	 * error.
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
	 * Reads the response line by line and joins the lines with no separators, so line breaks in
	 * the body are lost. The stream is closed even when reading fails.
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

	private void setAdapterForThis() {
		chatHistoryAdapter = new ChattingAdapter(this, messages);
		chatHistoryLv.setAdapter(chatHistoryAdapter);
	}

	/**
	 * Walks the polled array from its last index down to 0. Incoming messages whose addtime is
	 * later than requestTime are added and stored, and requestTime then takes each element's
	 * addtime. For example, with requestTime 150 and addtimes [300, 200, 100]: 100 is skipped and
	 * requestTime becomes 100; 200 is added and it becomes 200; 300 is added and it ends at 300.
	 */
	private Handler doActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				for (int i = umja.length() - 1; i > -1; i--) {
					JSONObject umjo = umja.getJSONObject(i);
					if (msgtoken == null) {
						msgtoken = umjo.getString("msgtoken");
						mtdb.getReadableDatabase();
						mtdb.insert(uid, tid, msgtoken);
						mtdb.close();
					}
					JSONObject userjo = umjo.getJSONObject("uinfo");
					// The user's own messages are never added here, since sends already appended
					// them locally.
					if (!umjo.getString("senduid").equals(uid)) {
						if (Long.parseLong(umjo.getString("addtime")) > requestTime) {
							messages.add(new ChatMessage(
									0,
									FaceUtil.getExpressionString(
											UserMessageActivity.this,
											umjo.getString("content"), zhengze),
									userjo.getString("photo"), umjo
											.getString("addtime"), umjo
											.getJSONObject("configdata")
											.getString("photomaxurl")));
							// Incoming rows are stored with tid as sender and uid as receiver, the
							// order the replay in onCreate expects for direction 0.
							umdb.getReadableDatabase();
							umdb.insert(msgtoken, umjo.getString("content"),
									tid, uid, umjo.getString("addtime"), umjo
											.getJSONObject("uinfo").toString(),
									umjo.getJSONObject("configdata").getString(
											"photomaxurl"));
							umdb.close();
						}
					}
					requestTime = Long.parseLong(umjo.getString("addtime"));
					chatHistoryAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Decodes twice: the first pass reads only the dimensions, and the second decodes pixels with
	 * the computed sample size. It returns null if the file cannot be decoded.
	 */
	public Bitmap decodeSampledBitmapFromFile(String url) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(url, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(url, options);
	}

	/**
	 * Returns 1 unless a side exceeds 600; otherwise it rounds each side divided by 600 and takes
	 * the smaller ratio. A 2400×1800 image gives round(4.0)=4 and round(3.0)=3, so 3. A 700×500
	 * image gives 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		final int max = 600;
		if (height > max || width > max) {
			// Calculate ratios of height and width to the maximum size
			final int heightRatio = Math.round((float) height / (float) max);
			final int widthRatio = Math.round((float) width / (float) max);
			// Choose the smaller ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

		}
		return inSampleSize;
	}

	/**
	 * Appends an outgoing row stamped with the current time in seconds and refreshes the list;
	 * callers have already stored the row.
	 */
	public void sendUserMessage(String sendStr, String picture) {
		messages.add(new ChatMessage(1, FaceUtil.getExpressionString(this,
				sendStr, zhengze), avatar, System.currentTimeMillis() / 1000
				+ "", picture));
		chatHistoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends the stream as the Filedata part with a phototype field. It returns the body only on
	 * HTTP 200, otherwise null.
	 */
	private String postPictureData(String url, InputStream in) {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		String returnConnection = null;
		try {
			MultipartEntity multipartEntity = new MultipartEntity();
			InputStreamBody pic = new InputStreamBody(in, "photo");
			ContentBody cbMessage = new StringBody("otherphoto");
			multipartEntity.addPart("Filedata", pic);
			multipartEntity.addPart("phototype", cbMessage);
			httpPost.setEntity(multipartEntity);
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
	 * Renders ChatMessage rows with a separate layout for each direction; the list it reads is the
	 * activity's own messages list.
	 */
	public class ChattingAdapter extends BaseAdapter {
		private List<ChatMessage> chatMessages;
		private Context context;

		public ChattingAdapter(Context context, List<ChatMessage> messages) {
			this.context = context;
			chatMessages = messages;
		}

		@Override
		public int getCount() {
			return chatMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return chatMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ChatMessage message = chatMessages.get(position);
			ViewHolder holder;
			// A recycled view is reused only when its holder's flag matches the row's direction;
			// otherwise the other layout is inflated. The holder is assigned inside the condition,
			// so holder is set on both paths.
			if (convertView == null
					|| (holder = (ViewHolder) convertView.getTag()).flag != message
							.getDirection()) {
				holder = new ViewHolder();
				if (message.getDirection() == 0) {
					holder.flag = 0;
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chatting_item_from, null);
				} else {
					holder.flag = 1;
					convertView = LayoutInflater.from(context).inflate(
							R.layout.chatting_item_to, null);
				}
				holder.iv = (RoundedCornersImage) convertView
						.findViewById(R.id.chatting_imageview);
				holder.text = (TextView) convertView
						.findViewById(R.id.chatting_content_itv);
				holder.civ = (ImageView) convertView
						.findViewById(R.id.chatting_content_iiv);
				holder.time_tv = (TextView) convertView
						.findViewById(R.id.chatting_time);
				convertView.setTag(holder);
			}
			AQuery aq = new AQuery(convertView);
			// A non-empty picture URL shows the image view in place of the text.
			if (message.getPicture() != null && message.getPicture().length() > 0) {
				holder.text.setVisibility(View.GONE);
				holder.civ.setVisibility(View.VISIBLE);
				// 图片直接从文件系统中读取，如果不存在再从网络上获取
				String imageUrl = message.getPicture() + ".thumb.jpg";
				String filename = imageUrl
						.substring(imageUrl.lastIndexOf("/") + 1,
								imageUrl.lastIndexOf("."));
				filename += ".jpg";
				String filePath = Environment.getExternalStorageDirectory()
						+ "/.Duiai/.Cache/" + filename;
				File mfile = new File(filePath);
				if (mfile.exists()) {
					aq.id(R.id.chatting_content_iiv).image(mfile,0);
				} else {
					// On a cache miss the thumbnail is fetched through AQuery with its memory and
					// file caches on. A loaded bitmap is saved under the same base name, and a
					// failed load shows the loading placeholder.
					aq.id(R.id.chatting_content_iiv).image(imageUrl, true,
							true, 0, 0, new BitmapAjaxCallback() {
								@Override
								public void callback(String url, ImageView iv,
										Bitmap bm, AjaxStatus status) {
									if (bm != null) {
										iv.setImageBitmap(bm);
										String mfilename = url.substring(
												url.lastIndexOf("/") + 1,
												url.lastIndexOf("."));
										SaveImageToSd.saveBmpToSd(bm,
												mfilename);
									} else {
										iv.setImageResource(R.drawable.default_pic_loading);
									}
								}
							});
				}
				// Tapping the picture opens the image viewer on the full-size URL, at index 0.
				final ArrayList<String> imagelist = new ArrayList<String>();
				imagelist.add(message.getPicture());
				holder.civ.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("currentIndex", 0);
						intent.putStringArrayListExtra("imagelist", imagelist);
						intent.setClass(UserMessageActivity.this, ImageViewFlipper.class);
						startActivity(intent);
					}
				});
			} else {
				holder.text.setVisibility(View.VISIBLE);
				holder.civ.setVisibility(View.GONE);
				holder.text.setText(message.getContent());
			}
			// The avatar loads on every row, falling back to default_pic.
			aq.id(R.id.chatting_imageview).image(message.getAvatar(), true,
					true, 0, R.drawable.default_pic);
			// Stored times are seconds, so they are scaled by 1000 before formatting as month-day
			// hour:minute.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"MM-dd HH:mm");
			String newTime = formatter.format(Long.parseLong(message.getTime())*1000);
			holder.time_tv.setText(newTime);
			return convertView;
		}

		/**
		 * flag records which layout (0 incoming, 1 outgoing) this holder's view was inflated from.
		 */
		class ViewHolder {
			RoundedCornersImage iv;
			TextView text;
			TextView time_tv;
			ImageView civ;
			int flag;
		}
	}
	
	/**
	 * Only the reverse geocode result is handled; the other search callbacks are left empty.
	 */
	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int iError) {
			// The locating panel closes on every result, whether the address came back or not.
			posi_ll.setVisibility(View.GONE);
			if (arg0 == null) {
				Toast.makeText(UserMessageActivity.this, "定位失败",
						Toast.LENGTH_SHORT).show();
			} else {
				address = arg0.strAddr;
				Map<String, String> parmas = new HashMap<String, String>();
				parmas.put("uid", tid);
				// Sends the coordinates as "longitude,latitude", with the address text as the
				// reply content.
				parmas.put("location", jin + "," + wei);
				parmas.put("replycontent", address);
				parmas.put("submitupdate", "true");
				new ReplyTask() {
					@Override
					protected void onPostExecute(String r) {
						try {
							if (r != null && r.length() > 0) {
								JSONObject jo = new JSONObject(r);
								if (jo.getString("error").equals("0")) {
									if (msgtoken == null) {
										msgtoken = jo.getJSONObject("jsondata")
												.getString("msgtoken");
										mtdb.getReadableDatabase();
										mtdb.insert(uid, tid, msgtoken);
										mtdb.close();
									}
									umdb.getReadableDatabase();
									umdb.insert(msgtoken, address, uid, tid, System
											.currentTimeMillis() / 1000 + "",
											touinfojo, "");
									umdb.close();
									sendUserMessage(address, "");
								} else {
									Toast.makeText(UserMessageActivity.this, "地址发送失败",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(UserMessageActivity.this, "地址发送失败",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.execute(parmas);
			}
			// Location updates stop after each result, so the next addPosi call starts a fresh
			// request.
			if (null != mLocationListener) {
				app.mBMapMan.getLocationManager().removeUpdates(
						mLocationListener);
			}
			app.mBMapMan.stop();
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removing every pending callback ends the self-rescheduling poll chain.
		pollHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override   
	public void onLowMemory() {  
	    // 低内存时清空缓存  
	    BitmapAjaxCallback.clearCache();  
	    super.onLowMemory();  
	}  
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);      //统计时长
	}
	
	/**
	 * Pairs with the onResume call so the analytics agent can close the timing it started there.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
