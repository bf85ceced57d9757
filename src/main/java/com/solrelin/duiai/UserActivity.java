/*
 * Shows one user's profile with their photos and a paged list of their posts, and lets the owner
 * edit the profile. onCreate reads the stored access key and uid from the local user table; a
 * "uid" intent extra replaces the uid. ProfileTask then posts to the profile endpoint off the UI
 * thread, and profileHandler fills the header, the thumbnail strip (hsv_ll) and the ViewPager from
 * datajo before it starts SolrelinTask. SolrelinTask fetches posts ten per page, and
 * solrelinHandler appends them to list, which backs SolrelinListAdapter; scrolling to the footer
 * requests the next page. Edit mode, toggled by edit and setting, opens field editors and avatar
 * or photo uploads, which return through onActivityResult, a sampled decode, an upload task and
 * photoHandler. imagelist and idlist grow and shrink together, and their indexes are the indexes
 * of the strip cells and the pager pages.
 */
package com.solrelin.duiai;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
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
import com.solrelin.duiai.util.AsynImageLoader;
import com.solrelin.duiai.util.CircularImage;
import com.solrelin.duiai.util.GrapeGridView;
import com.solrelin.duiai.util.ImageListAdapter;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.RoundedCornersImage;
import com.solrelin.duiai.util.SaveImageToSd;
import com.solrelin.duiai.util.SelectPicPopupWindow;
import com.solrelin.duiai.util.Solrelin;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scroll listener so the posts list can tell when its footer has come into view and
 * ask for the next page.
 */
public class UserActivity extends Activity implements AbsListView.OnScrollListener {
	/**
	 * Assigned only in profileHandler, so it stays null until the first profile response has been
	 * handled; the strip click handlers and loadImage callbacks use it.
	 */
	private ViewPager mPager;
	private MyPagerAdapter mpa;
	/**
	 * One inflated image_view page per imagelist entry, in the same order; it is cleared and
	 * rebuilt after every photo delete or upload.
	 */
	private List<View> listViews;
	private RoundedCornersImage profile_avatar;
	@SuppressWarnings("unused")
	private TextView tv, upshit_tv, profile_title, profile_nameage,
			profile_timelocation, profile_device_name, duiai_id, location_line;
	private TextView profile_work1, profile_work2, profile_work3,
			profile_work4, profile_work5;
	private TextView profile_personal1, profile_personal2, profile_personal3,
			profile_personal4, profile_personal5, profile_personal6;
	private TextView profile_living1, profile_living2, profile_living3,
			profile_living4, profile_living5, profile_living6, profile_living7,
			profile_living8, profile_living9, profile_living10,
			profile_living11;
	private TextView profile_height, profile_area, profile_income, profile_job,
			profile_weight, profile_degree, profile_location;
	/**
	 * date is today as year, month and day digits with no separators, and it goes into every
	 * request URL; digocount is the count text from the last profile load.
	 */
	private String date, accesskey, sex, pname, digocount;
	/**
	 * Filled from the "pager" object of each posts response; solrelinHandler compares them to
	 * decide whether the load-more footer stays.
	 */
	private int count, pagecount;
	private String uid;
	private LinearLayout hsv_ll, more_detail_info, more_marrayreq_info,
			profile_edit_info, more_marrayreq_ll, more_info_ll;
	private RelativeLayout profile_show_info, rl1, rl2, rl3, rl4, rl5, rl6,
			location_rl, solrelin_area_rl;
	private ImageView profile_device, no_photo, sex_imageview, right1, right2,
			right3, right4, right5, right6;
	private SelectPicPopupWindow picWindow;
	private Button button, btn_top;
	/**
	 * datajo holds the "data" object of the profile response; photojo and avatarjo hold the last
	 * upload responses until photoHandler reads them.
	 */
	private JSONObject datajo, pagejo, photojo, avatarjo;
	private SolrelinListAdapter listview_Adapter;
	private ProgressDialog pd = null;
	private ListView profile_listview;
	private TextView profile_marrayreq_sex, profile_marrayreq_age,
			profile_marrayreq_area, profile_marrayreq_height,
			profile_marrayreq_degree, profile_marrayreq_income,
			profile_marrayreq_house, profile_marrayreq_auto;
	private JSONArray dataja;
	private ImageButton user_setting;
	private View headerView, footerView;
	/**
	 * Created in a field initializer with this activity as its context; each use below opens it
	 * and closes it again straight after.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	/**
	 * Full-size photo URLs; kept as an ArrayList because it is passed whole through
	 * putStringArrayListExtra to the image viewer.
	 */
	private ArrayList<String> imagelist = new ArrayList<String>();
	/**
	 * Server photo ids, added and removed at the same index as imagelist so a delete can send the
	 * id of the tapped photo.
	 */
	private List<String> idlist = new ArrayList<String>();
	private List<Solrelin> list = new ArrayList<Solrelin>();
	/**
	 * thispage is the last page number the server returned, 0 before any posts are loaded;
	 * lastVisibleIndex is set by onScroll and read by onScrollStateChanged.
	 */
	private int thispage = 0, lastVisibleIndex;
	private ProgressBar pg;
	private BMapApiDemoApp app;
	/**
	 * JPEG bytes handed from onActivityResult to Upload2Task (photoStream) or Upload1Task
	 * (avatarStream).
	 */
	private InputStream photoStream, avatarStream;
	private boolean isEdit = false;
	/**
	 * isRefresh is set when the profile is reloaded after a field edit, so profileHandler does not
	 * add the same photos to the strip a second time.
	 */
	private Boolean isBindSina = false, isBindTencent = false,
			isRefresh = false;
	/**
	 * screenH chooses larger thumbnail cells on tall screens; screenW sets the cell size of the
	 * multi-photo grid in each post row.
	 */
	private int screenW, screenH;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		MyApplication.getInstance().addActivity(this);
		// On SDK levels above 9, thread violations are only logged, but the VM policy ends the
		// process when it detects a leaked SQLite object.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().detectLeakedSqlLiteObjects()
					.penaltyLog().penaltyDeath().build());
		}
		// The application object has to be a BMapApiDemoApp; its map manager is created once,
		// shared across activities, started here and in onResume, and stopped in onPause.
		this.app = (BMapApiDemoApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(this.getApplication());
			app.mBMapMan.init(app.mStrKey, new BMapApiDemoApp.MyGeneralListener());
		}
		app.mBMapMan.start();

		final DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenH = dm.heightPixels;
		screenW = dm.widthPixels;
		
		btn_top = (Button) this.findViewById(R.id.btn_top);
		user_setting = (ImageButton) this.findViewById(R.id.user_setting);
		button = (Button) this.findViewById(R.id.edit_button);
		// Most profile widgets live in the header layout, so their lookups go through headerView
		// rather than the activity.
		headerView = getLayoutInflater().inflate(R.layout.user_header, null);
		footerView = getLayoutInflater().inflate(R.layout.moredata, null);
		profile_edit_info = (LinearLayout) headerView
				.findViewById(R.id.profile_edit_info);
		profile_show_info = (RelativeLayout) headerView
				.findViewById(R.id.profile_show_info);
		pg = (ProgressBar) footerView.findViewById(R.id.pg);
		tv = (TextView) footerView.findViewById(R.id.bt_load);
		profile_listview = (ListView) this.findViewById(R.id.profile_listview);
		// The header is added before setAdapter because older ListView versions accept header
		// views only before an adapter is set.
		profile_listview.addHeaderView(headerView);
		listview_Adapter = new SolrelinListAdapter(this, list);
		profile_listview.setAdapter(listview_Adapter);
		profile_listview.setOnScrollListener(this);

		no_photo = (ImageView) headerView.findViewById(R.id.no_photo);
		hsv_ll = (LinearLayout) headerView.findViewById(R.id.hsv);
		profile_avatar = (RoundedCornersImage) headerView
				.findViewById(R.id.profile_avatar);
		// The avatar and all six info rows share one listener, which tells them apart by view id.
		profile_avatar.setOnClickListener(clickListener);
		profile_title = (TextView) this.findViewById(R.id.profile_title);
		duiai_id = (TextView) headerView.findViewById(R.id.duiai_id);
		location_line = (TextView) headerView.findViewById(R.id.location_line);
		location_rl = (RelativeLayout) headerView.findViewById(R.id.location_rl);
		profile_nameage = (TextView) headerView
				.findViewById(R.id.profile_nameage);
		profile_timelocation = (TextView) headerView
				.findViewById(R.id.profile_timelocation);
		more_detail_info = (LinearLayout) headerView
				.findViewById(R.id.more_detail_info);
		more_marrayreq_info = (LinearLayout) headerView
				.findViewById(R.id.more_marrayreq_info);
		sex_imageview = (ImageView) headerView.findViewById(R.id.profile_sex);
		upshit_tv = (TextView) headerView.findViewById(R.id.profile_upshit);
		profile_height = (TextView) headerView
				.findViewById(R.id.profile_height);
		profile_area = (TextView) headerView.findViewById(R.id.profile_area);
		profile_income = (TextView) headerView
				.findViewById(R.id.profile_income);
		profile_weight = (TextView) headerView
				.findViewById(R.id.profile_weight);
		profile_degree = (TextView) headerView
				.findViewById(R.id.profile_degree);
		profile_job = (TextView) headerView.findViewById(R.id.profile_job);
		profile_location = (TextView) headerView
				.findViewById(R.id.profile_location);
		profile_device = (ImageView) headerView
				.findViewById(R.id.profile_device);
		profile_device_name = (TextView) headerView
				.findViewById(R.id.profile_device_name);

		solrelin_area_rl = (RelativeLayout) headerView
				.findViewById(R.id.solrelin_area_rl);
		more_marrayreq_ll = (LinearLayout) headerView
				.findViewById(R.id.more_marrayreq_ll);
		more_info_ll = (LinearLayout) headerView.findViewById(R.id.more_info_ll);

		right1 = (ImageView) headerView.findViewById(R.id.right1);
		right2 = (ImageView) headerView.findViewById(R.id.right2);
		right3 = (ImageView) headerView.findViewById(R.id.right3);
		right4 = (ImageView) headerView.findViewById(R.id.right4);
		right5 = (ImageView) headerView.findViewById(R.id.right5);
		right6 = (ImageView) headerView.findViewById(R.id.right6);

		rl1 = (RelativeLayout) headerView.findViewById(R.id.rl1);
		rl2 = (RelativeLayout) headerView.findViewById(R.id.rl2);
		rl3 = (RelativeLayout) headerView.findViewById(R.id.rl3);
		rl4 = (RelativeLayout) headerView.findViewById(R.id.rl4);
		rl5 = (RelativeLayout) headerView.findViewById(R.id.rl5);
		rl6 = (RelativeLayout) headerView.findViewById(R.id.rl6);

		rl1.setOnClickListener(clickListener);
		rl2.setOnClickListener(clickListener);
		rl3.setOnClickListener(clickListener);
		rl4.setOnClickListener(clickListener);
		rl5.setOnClickListener(clickListener);
		rl6.setOnClickListener(clickListener);

		// The info rows and the avatar stay unclickable until edit mode turns them on.
		rl1.setClickable(false);
		rl2.setClickable(false);
		rl3.setClickable(false);
		rl4.setClickable(false);
		rl5.setClickable(false);
		rl6.setClickable(false);
		profile_avatar.setClickable(false);

		profile_work1 = (TextView) headerView.findViewById(R.id.profile_work1);
		profile_work2 = (TextView) headerView.findViewById(R.id.profile_work2);
		profile_work3 = (TextView) headerView.findViewById(R.id.profile_work3);
		profile_work4 = (TextView) headerView.findViewById(R.id.profile_work4);
		profile_work5 = (TextView) headerView.findViewById(R.id.profile_work5);

		profile_personal1 = (TextView) headerView
				.findViewById(R.id.profile_personal1);
		profile_personal2 = (TextView) headerView
				.findViewById(R.id.profile_personal2);
		profile_personal3 = (TextView) headerView
				.findViewById(R.id.profile_personal3);
		profile_personal4 = (TextView) headerView
				.findViewById(R.id.profile_personal4);
		profile_personal5 = (TextView) headerView
				.findViewById(R.id.profile_personal5);
		profile_personal6 = (TextView) headerView
				.findViewById(R.id.profile_personal6);

		profile_living1 = (TextView) headerView
				.findViewById(R.id.profile_living1);
		profile_living2 = (TextView) headerView
				.findViewById(R.id.profile_living2);
		profile_living3 = (TextView) headerView
				.findViewById(R.id.profile_living3);
		profile_living4 = (TextView) headerView
				.findViewById(R.id.profile_living4);
		profile_living5 = (TextView) headerView
				.findViewById(R.id.profile_living5);
		profile_living6 = (TextView) headerView
				.findViewById(R.id.profile_living6);
		profile_living7 = (TextView) headerView
				.findViewById(R.id.profile_living7);
		profile_living8 = (TextView) headerView
				.findViewById(R.id.profile_living8);
		profile_living9 = (TextView) headerView
				.findViewById(R.id.profile_living9);
		profile_living10 = (TextView) headerView
				.findViewById(R.id.profile_living10);
		profile_living11 = (TextView) headerView
				.findViewById(R.id.profile_living11);

		profile_marrayreq_sex = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_sex);
		profile_marrayreq_age = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_age);
		profile_marrayreq_area = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_area);
		profile_marrayreq_height = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_height);
		profile_marrayreq_degree = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_degree);
		profile_marrayreq_income = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_income);
		profile_marrayreq_house = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_house);
		profile_marrayreq_auto = (TextView) headerView
				.findViewById(R.id.profile_marrayreq_auto);

		// Builds the date query value, four-digit year followed by two-digit month and day, which
		// every request below sends.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		// Columns 3 and 4 of the first row of the local user table hold the access key and the
		// uid; when the table is empty both fields stay null.
		udb.getReadableDatabase();
		Cursor c = udb.select();
		if (c.getCount() > 0) {
			c.moveToPosition(0);
			accesskey = c.getString(3);
			uid = c.getString(4);
		}
		c.close();
		udb.close();
		// The extra is present when another user's profile is opened; digoUser checks the same
		// extra to tell the owner's own page apart.
		if (getIntent().getStringExtra("uid") != null)
			uid = getIntent().getStringExtra("uid");
		// One progress dialog is shared by every request on this screen; profileHandler dismisses
		// it after the first load, or ProfileTask does when the server reports an error.
		pd = new ProgressDialog(this);
		pd.setMessage("加载中，请稍等…");
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		ProfileTask myTask = new ProfileTask();
		// The integer passed to execute is ignored by doInBackground; this call and the others
		// below pass 100 only to fill the varargs.
		myTask.execute(100);
	}

	/**
	 * Toggles edit mode. Entering it shows the save label, the row arrows and the delete badges,
	 * and makes the rows and the avatar clickable; leaving it undoes each of these.
	 */
	public void edit(View view) {
		if (!isEdit) {
			isEdit = true;
			button.setText("取消");
			user_setting.setVisibility(View.GONE);
			btn_top.setText("保存");
			sex_imageview.setImageResource(R.drawable.set_head_icon);
			profile_edit_info.setVisibility(LinearLayout.VISIBLE);
			profile_show_info.setVisibility(RelativeLayout.GONE);

			right1.setVisibility(ImageView.VISIBLE);
			right2.setVisibility(ImageView.VISIBLE);
			right3.setVisibility(ImageView.VISIBLE);
			right4.setVisibility(ImageView.VISIBLE);
			right5.setVisibility(ImageView.VISIBLE);
			right6.setVisibility(ImageView.VISIBLE);

			rl1.setClickable(true);
			rl2.setClickable(true);
			rl3.setClickable(true);
			rl4.setClickable(true);
			rl5.setClickable(true);
			rl6.setClickable(true);
			profile_avatar.setClickable(true);
			// Each strip cell is a RelativeLayout whose child 1 is the delete badge; cells 0 to
			// size-1 match imagelist because the strip is built in that order.
			for (int i = 0; i < imagelist.size(); i++) {
				((RelativeLayout) hsv_ll.getChildAt(i)).getChildAt(1)
						.setVisibility(View.VISIBLE);
			}
			// The add-photo cell sits at index imagelist.size() and exists only once
			// profileHandler has built the strip, hence the child-count check.
			if (hsv_ll.getChildCount() > imagelist.size()) {
				hsv_ll.getChildAt(imagelist.size()).setVisibility(View.VISIBLE);
			}
			// Refreshes the post rows so getView shows or hides each row's delete button for the
			// new isEdit value.
			listview_Adapter.notifyDataSetChanged();

			more_marrayreq_ll.setVisibility(LinearLayout.GONE);
			more_info_ll.setVisibility(LinearLayout.GONE);
		} else {
			isEdit = false;
			button.setText("编辑");
			btn_top.setText(null);
			user_setting.setVisibility(View.VISIBLE);
			// The constant is on the left so a null sex, before the profile has loaded, gives the
			// female icon instead of throwing.
			if ("m".equals(sex))
				sex_imageview.setImageResource(R.drawable.male_icon);
			else
				sex_imageview.setImageResource(R.drawable.female_icon);
			profile_edit_info.setVisibility(LinearLayout.GONE);
			profile_show_info.setVisibility(RelativeLayout.VISIBLE);

			right1.setVisibility(ImageView.GONE);
			right2.setVisibility(ImageView.GONE);
			right3.setVisibility(ImageView.GONE);
			right4.setVisibility(ImageView.GONE);
			right5.setVisibility(ImageView.GONE);
			right6.setVisibility(ImageView.GONE);

			rl1.setClickable(false);
			rl2.setClickable(false);
			rl3.setClickable(false);
			rl4.setClickable(false);
			rl5.setClickable(false);
			rl6.setClickable(false);
			profile_avatar.setClickable(false);
			for (int i = 0; i < imagelist.size(); i++) {
				((RelativeLayout) hsv_ll.getChildAt(i)).getChildAt(1)
						.setVisibility(View.GONE);
			}
			if (hsv_ll.getChildCount() > imagelist.size())
				hsv_ll.getChildAt(imagelist.size()).setVisibility(View.GONE);
			listview_Adapter.notifyDataSetChanged();
			more_marrayreq_ll.setVisibility(LinearLayout.VISIBLE);
			more_info_ll.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * The two flags are set in profileHandler when the "weibolist" string contains the matching
	 * account names; both stay false before the profile loads.
	 */
	public void bindWeibo(View view) {
		Intent intent = new Intent();
		intent.putExtra("isBindSina", isBindSina);
		intent.putExtra("isBindTencent", isBindTencent);
		intent.setClass(this, BindWeiboActivity.class);
		startActivity(intent);
	}

	public void editContact(View view) {
		Intent intent = new Intent();
		intent.setClass(this, EditContactActivity.class);
		startActivity(intent);
	}

	public void editMarrayreq(View view) {
		Intent intent = new Intent();
		intent.setClass(this, EditMarrayreqActivity.class);
		startActivity(intent);
	}

	public void editUserInfo(View view) {
		Intent intent = new Intent();
		intent.setClass(this, EditUserInfoActivity.class);
		startActivity(intent);
	}

	public void moreDetailInfo(View view) {
		if (more_detail_info.getVisibility() == LinearLayout.GONE)
			more_detail_info.setVisibility(LinearLayout.VISIBLE);
		else
			more_detail_info.setVisibility(LinearLayout.GONE);
	}

	public void moreMarrayreqInfo(View view) {
		if (more_marrayreq_info.getVisibility() == LinearLayout.GONE)
			more_marrayreq_info.setVisibility(LinearLayout.VISIBLE);
		else
			more_marrayreq_info.setVisibility(LinearLayout.GONE);
	}

	/**
	 * On the owner's page this opens the list of users who gave a digo; on another user's page it
	 * posts a digo for that uid.
	 */
	public void digoUser(View view) {
		if (getIntent().getStringExtra("uid") == null) { // 自己的资料页：查看谁顶了我
			startActivity(new Intent(this, DigouserActivity.class));
			return;
		}
		Map<String, String> parmas = new HashMap<String, String>();
		parmas.put("uid", uid);
		parmas.put("submitupdate", "true");
		new PostTask(
				"https://api.service.example/common/digouser.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
						+ date + "&version=1.0&accesskey=" + accesskey, parmas) {
			void onResult(String r) {
		if (r != null && r.length() > 0) {
			JSONObject rjo;
			try {
				rjo = new JSONObject(r);
				// The shown count becomes digocount plus one, where digocount is the value from
				// the profile load; with digocount "12" the label reads 13 after this and after
				// any later success.
				if (rjo.getString("error").equals("0"))
					upshit_tv.setText("" + (Integer.parseInt(digocount) + 1));
				else
					Toast.makeText(UserActivity.this, rjo.getString("message"),
							Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(UserActivity.this, "网络异常。", Toast.LENGTH_SHORT).show();
		}
			}
		}.execute(100);
	}

	public void back(View view) {
		finish();
	}

	public void sendMessage(View view) {
		Intent intent = new Intent();
		intent.putExtra("tid", uid);
		intent.putExtra("pname", pname);
		// Reads datajo, so this works only after the profile has loaded; the user_info object is
		// sent as a JSON string.
		intent.putExtra("ujo", datajo.optJSONObject("user_info").toString());
		intent.setClass(this, UserMessageActivity.class);
		startActivity(intent);
	}

	public void seeQQ(View view) {
		Intent intent = new Intent();
		intent.putExtra("uid", uid);
		intent.setClass(this, SeeQQActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds the trailing add-photo cell of the strip. A tap opens the picker with
	 * photoItemsOnClick (request codes 3 and 4, 500 px), which is separate from the avatar picker
	 * (codes 0 and 1, 320 px).
	 */
	protected View insertAddPhoto() {
		RelativeLayout rl = new RelativeLayout(getApplicationContext());
		CircularImage imageView = new CircularImage(getApplicationContext());
		imageView.setBackgroundResource(R.drawable.profile_circular_image);
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				picWindow = new SelectPicPopupWindow(UserActivity.this,
						photoItemsOnClick);
				picWindow.showAtLocation(
						UserActivity.this.findViewById(R.id.user_rl),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		imageView.setImageResource(R.drawable.set_addpic_icon);
		rl.addView(imageView);
		// The cell takes the current edit state when it is built, so a rebuild during edit mode
		// keeps it visible.
		if (isEdit)
			rl.setVisibility(View.VISIBLE);
		else
			rl.setVisibility(View.GONE);
		return rl;
	}

	/* 按imagelist重建照片条，每张照片的位置与imagelist一致 */
	private void rebuildPhotoStrip() {
		hsv_ll.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(75, 75);
		lp.setMargins(2, 0, 2, 0);
		for (int i = 0; i < imagelist.size(); i++) {
			// Passing the new index i gives each cell's click handlers a position that matches
			// imagelist and idlist after the removal or append.
			hsv_ll.addView(insertPhoto(imagelist.get(i), i), lp);
		}
		hsv_ll.addView(insertAddPhoto(), lp);
	}

	/**
	 * Builds one strip cell with the thumbnail as child 0 and the delete badge as child 1; the
	 * position is captured, so it is right only until the strip is rebuilt.
	 */
	protected View insertPhoto(String icon, final int position) {
		RelativeLayout rl = new RelativeLayout(getApplicationContext());
		CircularImage imageView = new CircularImage(getApplicationContext());
		// Cell 0 starts highlighted to match the pager, which profileHandler sets to item 0.
		if (position == 0)
			imageView.setBackgroundResource(R.drawable.picbox_selected);
		else
			imageView.setBackgroundResource(R.drawable.profile_circular_image);

		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves the pager to this photo, highlights this cell and resets every other photo
				// cell to the plain frame; the add-photo cell is left out because the loop stops
				// at imagelist.size().
				mPager.setCurrentItem(position);
				((RelativeLayout) hsv_ll.getChildAt(position)).getChildAt(0)
						.setBackgroundResource(R.drawable.picbox_selected);
				for (int i = 0; i < imagelist.size(); i++) {
					if (i != position) {
						((RelativeLayout) hsv_ll.getChildAt(i))
								.getChildAt(0)
								.setBackgroundResource(
										R.drawable.profile_circular_image);
					}
				}
			}
		});
		AsynImageLoader asyn = new AsynImageLoader();
		asyn.showCircularImageAsyn(imageView, icon, R.drawable.default_pic);

		final ImageView remove_iv = new ImageView(getApplicationContext());
		remove_iv.setImageResource(R.drawable.delete_img_icon);
		if (isEdit)
			remove_iv.setVisibility(View.VISIBLE);
		else
			remove_iv.setVisibility(View.GONE);

		remove_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPager.setCurrentItem(position);
				((RelativeLayout) hsv_ll.getChildAt(position)).getChildAt(0)
						.setBackgroundResource(R.drawable.picbox_selected);
				for (int i = 0; i < imagelist.size(); i++) {
					if (i != position) {
						((RelativeLayout) hsv_ll.getChildAt(i))
								.getChildAt(0)
								.setBackgroundResource(
										R.drawable.profile_circular_image);
					}
				}
				// The badge is visible only in edit mode, but the check is repeated here, so a tap
				// when not editing just selects the photo.
				if (isEdit) {
					new AlertDialog.Builder(UserActivity.this)
							.setTitle("提示")
							.setMessage("确定要删除这张照片吗？")
							.setPositiveButton(
									"确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
												pd.setMessage("删除中，请稍等…");
												pd.show();
												// The photo id goes into the URL, and the request
												// has no form fields, so postData sends an empty
												// form body.
												new PostTask(
														"https://api.service.example/common/delphoto.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
																+ date
																+ "&version=1.0&accesskey="
																+ accesskey
																+ "&id="
																+ idlist.get(position),
														null) {
											void onResult(String result) {
											try {
												if (result != null
														&& result.length() > 0) {
													JSONObject jo = new JSONObject(
															result);
													if (jo.getString("error")
															.equals("0")) {
														// Removes the same index from both lists so they
														// stay parallel; the size check guards the case
														// where the lists have already shrunk past this
														// position.
														if (imagelist.size() > position) {
															imagelist.remove(position);
															idlist.remove(position);
														}
														// rebuild the pager pages from the remaining images
														listViews.clear();
														// With the last photo deleted the placeholder image
														// is shown again and the pager has no pages.
														if (imagelist.size() == 0) {
															no_photo.setVisibility(ImageView.VISIBLE);
														} else {
															for (int j = 0; j < imagelist
																	.size(); j++) {
																View view = getLayoutInflater()
																		.inflate(
																				R.layout.image_view,
																				null);
																loadImage(view,
																		j);
																listViews
																		.add(view);
															}
														}
														rebuildPhotoStrip();
														// The adapter's getItemPosition returns
														// POSITION_NONE, so this notify makes the pager drop
														// every page and instantiate the new views from
														// listViews.
														mpa.notifyDataSetChanged();
														Toast.makeText(
																UserActivity.this,
																"删除成功",
																Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast.makeText(
															UserActivity.this,
															"删除失败",
															Toast.LENGTH_SHORT)
															.show();
												}
												// Dismissed on both the success and the
												// empty-response paths; a JSON parse error skips
												// this line.
												pd.dismiss();
											} catch (JSONException e) {
												e.printStackTrace();
											}
											}
												}.execute(100);
										}
									})
							.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.setMargins(0, 0, -2, 0);
		rl.addView(imageView);
		rl.addView(remove_iv, lp);
		return rl;
	}

	/* 拍照结束后回调图片 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the return from EditUserInfoActivity; on OK the whole profile is
		// fetched again, with isRefresh set so the photo strip is not extended again.
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				isRefresh = true;
				pd.show();
				ProfileTask myTask = new ProfileTask();
				myTask.execute(100);
			}
		} else if (requestCode == 0 || requestCode == 1) {
			if (resultCode == RESULT_OK) {
				pd.setMessage("头像正在上传，请稍等…");
				if (requestCode == 1) {
					Bitmap bmp = decodeSampledBitmapFromFile(Environment
							.getExternalStorageDirectory() + "/temp.jpg");
					if (bmp != null) {
						pd.show();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Quality 100 re-encodes the sampled bitmap at full JPEG quality; the
						// bytes are held in memory for Upload1Task to stream.
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						avatarStream = new ByteArrayInputStream(
								baos.toByteArray());
						Upload1Task myTask = new Upload1Task();
						myTask.execute(100);
					} else {
						Toast.makeText(this, "头像上传失败，请重新上传！",
								Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == 0) {
					// Asks the system crop activity to cut a square from the camera output and
					// write it back over the same temp.jpg.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "temp.jpg")),
							"image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 320);
					intent.putExtra("outputY", 320);
					intent.putExtra("output", Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, 1);
				}
			}
		} else if (requestCode == 3 || requestCode == 4) {
			if (resultCode == RESULT_OK) {
				pd.setMessage("图片正在上传，请稍等…");
				if (requestCode == 4) {
					Bitmap bmp = decodeSampledBitmapFromFile(Environment
							.getExternalStorageDirectory() + "/temp.jpg");
					if (bmp != null) {
						pd.show();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						photoStream = new ByteArrayInputStream(baos.toByteArray());
						Upload2Task myTask = new Upload2Task();
						myTask.execute(100);
					} else {
						Toast.makeText(this, "图片上传失败，请重新上传！",
								Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == 3) {
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "temp.jpg")),
							"image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 500);
					intent.putExtra("outputY", 500);
					intent.putExtra("output", Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, 4);
				}
			}
		}
	}

	/**
	 * Decodes in two passes: the first with inJustDecodeBounds only fills outWidth and outHeight,
	 * then the sample size is set from them and the pixels are decoded. decodeFile returns null
	 * when the file cannot be decoded, which callers turn into a failure toast.
	 */
	public Bitmap decodeSampledBitmapFromFile(String url) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(url, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		options.inSampleSize = calculateInSampleSize(options);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(url, options);
	}

	/**
	 * Returns 1 when neither side is over 600 px, else the smaller rounded side ratio. For a 1080
	 * wide by 1920 tall image, the height ratio is round(3.2)=3 and the width ratio round(1.8)=2,
	 * so 2 is used and the result is about 540 by 960.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > 600 || width > 600) {

			final int heightRatio = Math.round((float) height / (float) 600);
			final int widthRatio = Math.round((float) width / (float) 600);
			if (heightRatio < widthRatio) {
				inSampleSize = heightRatio;
			} else {
				inSampleSize = widthRatio;
			}
		}
		return inSampleSize;
	}

	/**
	 * Sends a multipart POST with the image stream as part "Filedata" under the given filename and
	 * the type text as part "phototype". It returns the response body for HTTP 200 and null for
	 * any other status or an I/O error.
	 */
	private String postPictureData(String url, InputStream in, String type,
			String filename) {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		HttpEntity entity;
		InputStream content;
		String returnConnection = null;
		try {
			MultipartEntity multipartEntity = new MultipartEntity();
			InputStreamBody pic = new InputStreamBody(in, filename);
			ContentBody cbMessage = new StringBody(type);
			multipartEntity.addPart("Filedata", pic);
			multipartEntity.addPart("phototype", cbMessage);
			// 这里将相应的参数添加到multipartEntity中
			httpPost.setEntity(multipartEntity);
			response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();
				content = entity.getContent();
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
	 * Fills one pager page; an index at or beyond imagelist.size() leaves the page empty with no
	 * click handler.
	 */
	public void loadImage(View view, final int num) {
		ImageView iv = (ImageView) view.findViewById(R.id.profile_image);
		if (imagelist.size() > num) {
			AQuery aq = new AQuery(view);
			// The cache name is the URL's last path segment with its extension swapped for .jpg,
			// so a URL ending in /photos/a1.png maps to .Duiai/.Cache/a1.jpg on external storage.
			String filePath = Environment.getExternalStorageDirectory()
					+ "/.Duiai/.Cache/"
					+ imagelist.get(num).substring(imagelist.get(num).lastIndexOf("/") + 1,
							imagelist.get(num).lastIndexOf(".")) + ".jpg";
			File mfile = new File(filePath);
			if (mfile.exists()) {
				aq.id(R.id.profile_image).image(mfile, true, 0,
						new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {
								if (bm != null) {
									int fileW = bm.getWidth();
									int fileH = bm.getHeight();
									Matrix matrix = new Matrix();
									// Compares aspect ratios: a relatively taller image is scaled
									// to the pager width, otherwise to the pager height. With a
									// 480 by 360 pager and a 400 by 600 image, 1.5 > 0.75, so the
									// scale is 480/400 = 1.2 and the image becomes 480 by 720.
									if (((float) fileH / (float) fileW) > ((float) mPager
											.getHeight() / (float) mPager
											.getWidth()))
										matrix.postScale(
												(float) mPager.getWidth()
														/ (float) fileW,
												(float) mPager.getWidth()
														/ (float) fileW);
									else
										matrix.postScale(
												(float) mPager.getHeight()
														/ (float) fileH,
												(float) mPager.getHeight()
														/ (float) fileH);
									iv.setImageBitmap(bm);
									iv.setImageMatrix(matrix);
								} else
									iv.setImageResource(R.drawable.default_photo);
							}
						});
			} else {
				// On a cache miss the image is downloaded with memory and file caching on, and the
				// callback saves it under the same base name so the next call finds the cached
				// file.
				aq.id(R.id.profile_image).image(imagelist.get(num), true, true,
						0, 0, new BitmapAjaxCallback() {
							@Override
							public void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {
								if (bm != null) {
									int fileW = bm.getWidth();
									int fileH = bm.getHeight();
									Matrix matrix = new Matrix();
									if (((float) fileH / (float) fileW) > ((float) mPager
											.getHeight() / (float) mPager
											.getWidth()))
										matrix.postScale(
												(float) mPager.getWidth()
														/ (float) fileW,
												(float) mPager.getWidth()
														/ (float) fileW);
									else
										matrix.postScale(
												(float) mPager.getHeight()
														/ (float) fileH,
												(float) mPager.getHeight()
														/ (float) fileH);
									iv.setImageBitmap(bm);
									iv.setImageMatrix(matrix);
									SaveImageToSd.saveBmpToSd(
											bm,
											url.substring(
													url.lastIndexOf("/") + 1,
													url.lastIndexOf(".")));
								} else
									iv.setImageResource(R.drawable.default_photo);
							}
						});
			}
			// Tapping the page opens the full-screen viewer at this index with the whole
			// imagelist.
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("currentIndex", num);
					intent.putStringArrayListExtra("imagelist", imagelist);
					intent.setClass(UserActivity.this, ImageViewFlipper.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Posts the map as a UTF-8 form body; a null map sends an empty form, and because the map is a
	 * HashMap the field order is not fixed.
	 */
	private String postData(String url, Map<String, String> parmas) {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		HttpEntity entity;
		InputStream content;
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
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
			response = client.execute(httpPost);
			// Only HTTP 200 yields a body; other statuses and I/O errors return null, and callers
			// treat null or empty as a network failure.
			if (response.getStatusLine().getStatusCode() == 200) {
				entity = response.getEntity();
				content = entity.getContent();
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
	 * readLine strips line terminators, so a multi-line body comes back joined into one line; that
	 * does not change how the JSON responses here parse. The stream is closed in every case.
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

	/* 按钮的提交在后台进行，结果回到界面线程交给 onResult */
	private abstract class PostTask extends AsyncTask<Integer, Integer, String> {
		private String url;
		private Map<String, String> parmas;

		/**
		 * Subclasses override onResult, which runs on the UI thread with the body or null; a
		 * JSONException thrown there is caught and logged, and the code after the throw point in
		 * onResult does not run.
		 */
		PostTask(String url, Map<String, String> parmas) {
			this.url = url;
			this.parmas = parmas;
		}

		@Override
		protected String doInBackground(Integer... params) {
			return postData(url, parmas);
		}

		protected void onPostExecute(String result) {
			try {
				onResult(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

		abstract void onResult(String result) throws JSONException;
	}

	/**
	 * Fetches the profile for uid; a response whose "error" is "0" is stored in datajo and handed
	 * to profileHandler.
	 */
	private class ProfileTask extends AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = postData(
					"https://api.service.example/user?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0&accesskey=" + accesskey
							+ "&uid=" + uid, null);
			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(String result) {
			try {
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					if (jo.getString("error").equals("0")) {
						datajo = jo.getJSONObject("data");
						// profileHandler was created on the main thread when the activity was
						// built, so this message is handled on the UI thread after onPostExecute
						// returns.
						profileHandler.sendEmptyMessage(0);
					} else {
						// On a server error the dialog is dismissed and the server's message is
						// shown; an empty or null response shows only the network toast.
						if (pd != null)
							pd.dismiss();
						Toast.makeText(UserActivity.this,
								jo.optString("message"),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(UserActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Of all these callbacks only the reverse-geocode result is used: a null result hides the
	 * location row, otherwise the address text is shown.
	 */
	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo arg0, int iError) {
			if (arg0 == null) {
				location_line.setVisibility(TextView.GONE);
				location_rl.setVisibility(RelativeLayout.GONE);
			} else
				profile_location.setText(arg0.strAddr);
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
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

	/**
	 * Fills the whole header from datajo. A missing key throws JSONException, which skips the rest
	 * of the fill; the dialog is still dismissed and the post fetch still starts.
	 */
	final Handler profileHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				udb.getReadableDatabase();
				// Writes the raw profile JSON for this uid into the local user table.
				udb.updateDatajo(uid, datajo.toString());
				udb.close();
				JSONObject ujo = datajo.getJSONObject("user_info");
				JSONObject searchIndexjo = datajo.getJSONObject("searchindex");
				if (searchIndexjo.getString("weibolist").contains("sinaweibo"))
					isBindSina = true;
				if (searchIndexjo.getString("weibolist").contains("tweibo"))
					isBindTencent = true;
				// The position array is read as longitude at index 0 and latitude at index 1;
				// GeoPoint takes latitude first in microdegrees, so a longitude of 116.4 becomes
				// 116400000. A non-positive index 0 hides the location row instead.
				JSONArray positionja = searchIndexjo.getJSONArray("position");
				if (positionja.getDouble(0) * 1E6 > 0) {
					MKSearch search = new MKSearch();
					search.init(app.mBMapMan, new MySearchListener());
					search.reverseGeocode(new GeoPoint(
							(int) (positionja.getDouble(1) * 1E6),
							(int) (positionja.getDouble(0) * 1E6)));
				} else {
					location_line.setVisibility(TextView.GONE);
					location_rl.setVisibility(RelativeLayout.GONE);
				}
				duiai_id.setText(uid);
				JSONObject ubodyjo = datajo.getJSONObject("user_body");
				JSONObject uworkjo = datajo.getJSONObject("user_work");
				profile_work1.setText(uworkjo.getString("rank_condition"));
				profile_work2.setText(uworkjo.getString("company"));
				profile_work3.setText(uworkjo.getString("company_name"));
				profile_work4.setText(uworkjo.getString("university"));
				profile_work5.setText(uworkjo.getString("speciality"));
				JSONObject ulifejo = datajo.getJSONObject("user_life");
				profile_personal1.setText(ulifejo.getString("home_location")
						+ ulifejo.getString("home_sublocation"));
				profile_personal2.setText(ulifejo.getString("love_location")
						+ ulifejo.getString("love_sublocation"));
				profile_personal3.setText(ujo.getString("nation"));
				profile_personal4.setText(ulifejo.getString("belief"));
				profile_personal5.setText(ubodyjo.getString("best_part"));
				profile_personal6.setText(ujo.getString("bloodtype"));

				profile_living1.setText(ujo.getString("house"));
				profile_living2.setText(ujo.getString("auto"));
				profile_living3.setText(ujo.getString("marriage"));
				profile_living4.setText(ujo.getString("children"));
				profile_living5.setText(ulifejo.getString("smoke_type"));
				profile_living6.setText(ulifejo.getString("drink_type"));
				profile_living7.setText(ulifejo.getString("live_cust"));
				profile_living8.setText(ulifejo.getString("child_want"));
				profile_living9.setText(ulifejo.getString("parent_together"));
				profile_living10.setText(ulifejo.getString("paihang"));
				profile_living11.setText(ulifejo.getString("most_cost"));
				JSONObject ureqjo = datajo.getJSONObject("marray_req");
				profile_marrayreq_sex.setText(ureqjo.getString("sex"));
				profile_marrayreq_age.setText(ureqjo.getString("age"));
				profile_marrayreq_area.setText(ureqjo.getString("province")
						+ ureqjo.getString("city"));
				profile_marrayreq_height.setText(ureqjo.getString("height"));
				profile_marrayreq_degree.setText(ureqjo.getString("degree"));
				profile_marrayreq_income.setText(ureqjo.getString("income"));
				profile_marrayreq_house.setText(ureqjo.getString("house"));
				profile_marrayreq_auto.setText(ureqjo.getString("auto"));
				profile_height.setText(searchIndexjo.getString("height") + "cm");

				String devicename = searchIndexjo.getString("devicename");
				// Device names containing "iPad" or "iTouch" get the Apple icon, "weixinapp" gets
				// the WeChat icon, any other non-empty value other than "0" gets the Android icon,
				// and the rest are shown as PC logins.
				if (devicename.contains("iPad") || devicename.contains("iPad")
						|| devicename.contains("iPad")
						|| devicename.contains("iTouch")) {
					profile_device.setImageResource(R.drawable.apple_icon);
					profile_device_name.setText(devicename + "登录");
				} else if (devicename.contains("weixinapp")) {
					profile_device.setImageResource(R.drawable.weixin_icon);
					profile_device_name.setText("微信登录");
				} else {
					if (devicename != null && devicename.length() != 0
							&& !devicename.equals("0")) {
						profile_device.setImageResource(R.drawable.android_icon);
						profile_device_name.setText(devicename + "登录");
					} else {
						profile_device.setImageResource(R.drawable.pc_icon);
						profile_device_name.setText("电脑登录");
					}
				}
				profile_area.setText(ujo.getString("province")
						+ ujo.getString("city") + " " + ujo.getString("area"));
				profile_income.setText(ujo.getString("income"));
				profile_degree.setText(ujo.getString("degree"));
				profile_weight.setText(ubodyjo.getString("weight") + "kg");
				profile_job.setText(ujo.getString("industry"));
				// Kept in a field so digoUser can show the count plus one after a successful digo.
				digocount = searchIndexjo.getString("digocount");
				upshit_tv.setText(digocount);
				pname = ujo.getString("niname");
				sex = ujo.getString("sex");
				if (sex.equals("m"))
					sex_imageview.setImageResource(R.drawable.male_icon);
				else
					sex_imageview.setImageResource(R.drawable.female_icon);
				profile_title.setText(ujo.getString("niname"));
				profile_nameage.setText(ujo.getString("niname") + "，"
						+ ujo.getString("age") + "岁");
				AQuery aq = new AQuery(headerView);
				aq.id(R.id.profile_avatar).image(ujo.getString("photo"), true,
						true, 0, R.drawable.default_pic);

				JSONArray photoja = datajo.getJSONArray("photo");
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(75,
						75);
				// Screens taller than 1100 px get 90 px thumbnail cells instead of 75 px.
				if (screenH > 1100)
					lp = new LinearLayout.LayoutParams(90,90);
				lp.setMargins(2, 0, 2, 0);
				for (int i = 0; i < photoja.length(); i++) {
					String icon = photoja.getJSONObject(i).getString("icon");
					// Icons equal to "none" are skipped, and nothing is added during a refresh
					// because imagelist and idlist already hold the photos.
					if (!icon.equals("none") && !isRefresh) {
						// replaceAll treats the pattern as a regular expression, where each dot
						// matches any character; it strips the .thumb.jpg suffix so imagelist
						// holds the full-size URL while the strip shows the thumbnail.
						imagelist.add(icon.replaceAll(".thumb.jpg", ""));
						idlist.add(photoja.getJSONObject(i).getString("pid"));
						hsv_ll.addView(insertPhoto(icon, i), lp);
					}
				}
				// The add-photo cell is appended after the photos, so its index equals
				// imagelist.size(), which edit and setting rely on.
				hsv_ll.addView(insertAddPhoto(), lp);
				mPager = (ViewPager) headerView.findViewById(R.id.vPager);
				listViews = new ArrayList<View>();
				if (imagelist.size() == 0) {
					no_photo.setVisibility(ImageView.VISIBLE);
					no_photo.setImageResource(R.drawable.default_photo);
				} else {
					no_photo.setVisibility(ImageView.GONE);
					for (int i = 0; i < imagelist.size(); i++) {
						View view = getLayoutInflater().inflate(
								R.layout.image_view, null);
						loadImage(view, i);
						listViews.add(view);
					}
				}
				mpa = new MyPagerAdapter();
				mPager.setAdapter(mpa);
				mPager.setCurrentItem(0);
				// Keeps the strip highlight in step when the user swipes the pager.
				mPager.setOnPageChangeListener(new MyOnPageChangeListener());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pd.dismiss();
			// The posts are fetched only after the profile, so the header is filled before the
			// list below it.
			SolrelinTask myTask = new SolrelinTask();
			myTask.execute(100);
			super.handleMessage(msg);
		}
	};

	/**
	 * Highlights the strip cell at the selected page index and resets the other photo cells; this
	 * works because page i and cell i show the same imagelist entry.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageSelected(int position) {
			((RelativeLayout) hsv_ll.getChildAt(position)).getChildAt(0)
					.setBackgroundResource(R.drawable.picbox_selected);
			for (int i = 0; i < imagelist.size(); i++) {
				if (i != position) {
					((RelativeLayout) hsv_ll.getChildAt(i)).getChildAt(0)
							.setBackgroundResource(
									R.drawable.profile_circular_image);
				}
			}
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageScrollStateChanged(int arg0) {

		}
	}

	/**
	 * Serves the views in listViews as pages; each page is added to the pager when instantiated
	 * and removed when destroyed.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public int getCount() {
			return listViews.size();
		}

		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(listViews.get(arg1), 0);
			return listViews.get(arg1);
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}

		public void finishUpdate(View arg0) {
		}

		/**
		 * POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all pages
		 * after listViews is replaced.
		 */
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Requests page thispage+1 with ten posts per page for this uid; from thispage 0 it asks for
	 * page 1, and the response then sets thispage to the page number the server returned.
	 */
	private class SolrelinTask extends AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = postData(
					"https://api.service.example/v?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0&accesskey=" + accesskey
							+ "&pagesize=10&page=" + (thispage + 1) + "&uid="
							+ uid, null);
			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(String result) {
			try {
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					if (jo.getString("error").equals("0")) {
						dataja = jo.getJSONArray("data");
						pagejo = jo.getJSONObject("pager");
						thispage = pagejo.getInt("thispage");
						count = pagejo.getInt("count");
						pagecount = pagejo.getInt("pagecount");
						// A response whose "error" is not "0" is ignored with no toast; only a
						// null or empty body shows the network message.
						solrelinHandler.sendEmptyMessage(0);
					}
				} else {
					Toast.makeText(UserActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * With posts present, the footer is kept while thispage < pagecount; for example, page 1 of 3
	 * keeps it and page 3 of 3 removes it. New items are appended to list, which is never cleared,
	 * so pages add up.
	 */
	final Handler solrelinHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (count > 0) {
				solrelin_area_rl.setVisibility(RelativeLayout.VISIBLE);
				if (thispage < pagecount) {
					if (profile_listview.getFooterViewsCount() == 0)
						profile_listview.addFooterView(footerView);
				} else {
					if (profile_listview.getFooterViewsCount() > 0)
						profile_listview.removeFooterView(footerView);
				}
				for (int i = 0; i < dataja.length(); i++) {
					// A post that fails to build is logged and skipped, and the rest of the page
					// is still added.
					try {
						list.add(new Solrelin(dataja.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else
				solrelin_area_rl.setVisibility(RelativeLayout.GONE);
			listview_Adapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows one post per row; the resource id 0 is never used because getView inflates
	 * solrelin_item itself.
	 */
	public class SolrelinListAdapter extends ArrayAdapter<Solrelin> {
		public SolrelinListAdapter(Activity activity, List<Solrelin> items) {
			super(activity, 0, items);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Activity activity = (Activity) this.getContext();
			try {
				// Rows are recycled, so every branch below sets visibility both ways to keep a
				// reused row from showing the previous post's state.
				if (convertView == null) {
					convertView = activity.getLayoutInflater().inflate(
							R.layout.solrelin_item, null);
				}
				// A missing key in the post JSON throws and is caught at the end, leaving the row
				// only partly filled from this point on.
				final JSONObject attrjo = getItem(position).getAttr();
				final String avatar, name, addtime, vfrom, shit, digo, commentcount;
				String content;
				final String vtype;
				avatar = attrjo.getJSONObject("uinfo").getString("photo");
				name = attrjo.getJSONObject("uinfo").getString("niname");
				content = attrjo.getString("content");
				addtime = attrjo.getString("addtime_text");
				vfrom = "来自"
						+ attrjo.getJSONObject("vfrom").getString("name");
				commentcount = attrjo.getString("comentcount");
				digo = attrjo.getString("digo");
				shit = attrjo.getString("shit");
				vtype = attrjo.getString("vtype");
				RoundedCornersImage avatarView = (RoundedCornersImage) convertView
						.findViewById(R.id.solrelin_avatar);

				AQuery aq = new AQuery(convertView);
				// Uses the same cache naming as loadImage: the avatar URL's base name plus .jpg
				// under .Duiai/.Cache.
				String filePath = Environment.getExternalStorageDirectory()
						+ "/.Duiai/.Cache/"
						+ avatar.substring(avatar.lastIndexOf("/") + 1,
								avatar.lastIndexOf(".")) + ".jpg";
				File mfile = new File(filePath);
				if (mfile.exists()) {
					aq.id(R.id.solrelin_avatar).image(mfile, 0);
				} else {
					aq.id(R.id.solrelin_avatar).image(avatar, true, true, 0, 0,
							new BitmapAjaxCallback() {
								@Override
								public void callback(String url,
										ImageView iv, Bitmap bm,
										AjaxStatus status) {
									if (bm != null) {
										iv.setImageBitmap(bm);
										SaveImageToSd.saveBmpToSd(
												bm,
												url.substring(
														url.lastIndexOf("/") + 1,
														url.lastIndexOf(".")));
									} else {
										iv.setImageResource(R.drawable.default_pic);
									}
								}
							});
				}
				// Opens ProfileActivity for the post's author uid.
				avatarView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent();
							intent.putExtra("uid", attrjo.getString("uid"));
							intent.setClass(UserActivity.this,
									ProfileActivity.class);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				ImageView picView = (ImageView) convertView
						.findViewById(R.id.solrelin_pic);
				GrapeGridView gridView = (GrapeGridView) convertView
						.findViewById(R.id.solrelin_pic_gridview);
				// Photo and textpic posts show either one image view or, for more than one photo,
				// a grid; other post types hide both.
				if (vtype.equals("photo") || vtype.equals("textpic")) {
					JSONArray photoja = attrjo.getJSONArray("photolist");
					final ArrayList<String> imagelist = new ArrayList<String>();
					if (photoja.length() == 1) {
						gridView.setVisibility(View.GONE);
						picView.setVisibility(ImageView.VISIBLE);
						String u = photoja.getJSONObject(0).getString("icon");
						imagelist.add(u);

						AQuery aq2 = new AQuery(convertView);
						String filePath2 = Environment
								.getExternalStorageDirectory()
								+ "/.Duiai/.Cache/"
								+ u.substring(u.lastIndexOf("/") + 1,
										u.lastIndexOf(".")) + ".jpg";
						File mfile2 = new File(filePath2);
						if (mfile2.exists()) {
							aq2.id(R.id.solrelin_pic).image(mfile2, 0);
						} else {
							aq2.id(R.id.solrelin_pic).image(u, true, true, 0, 0,
									new BitmapAjaxCallback() {
										@Override
										public void callback(String url,
												ImageView iv, Bitmap bm,
												AjaxStatus status) {
											if (bm != null) {
												iv.setImageBitmap(bm);
												SaveImageToSd
														.saveBmpToSd(
																bm,
																url.substring(
																		url.lastIndexOf("/") + 1,
																		url.lastIndexOf(".")));
											} else {
												iv.setImageResource(R.drawable.default_pic_loading);
											}
										}
									});
						}
						picView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.putExtra("currentIndex", 0);
								intent.putStringArrayListExtra("imagelist",
										imagelist);
								intent.setClass(UserActivity.this,
										ImageViewFlipper.class);
								startActivity(intent);
							}
						});
					} else {
						picView.setVisibility(ImageView.GONE);
						gridView.setVisibility(View.VISIBLE);
						for (int i = 0; i < photoja.length(); i++) {
							imagelist.add(photoja.getJSONObject(i).getString(
									"icon"));
						}
						// Grid cells are one eighth of the screen width on each side; a 720 px
						// wide screen gives 90 px cells.
						gridView.setAdapter(new ImageListAdapter(
								UserActivity.this, imagelist, "solrelin",
								screenW/8, screenW/8));
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {

								Intent intent = new Intent();
								intent.putExtra("currentIndex", arg2);
								intent.putStringArrayListExtra("imagelist",
										imagelist);
								intent.setClass(UserActivity.this,
										ImageViewFlipper.class);
								startActivity(intent);
							}
						});
					}
				} else {
					gridView.setVisibility(View.GONE);
					picView.setVisibility(ImageView.GONE);
				}
				TextView faqView = (TextView) convertView
						.findViewById(R.id.solrelin_faq);
				// For faq posts the asker's nickname and question go in the extra line, and the
				// body text becomes the answer instead of "content".
				if (vtype.equals("faq")) {
					faqView.setVisibility(TextView.VISIBLE);
					faqView.setText(attrjo.getJSONObject("faqinfo")
							.getJSONObject("uinfo").getString("niname")
							+ "："
							+ attrjo.getJSONObject("faqinfo").getString(
									"question"));
					content = attrjo.getJSONObject("faqinfo").getString(
							"answer");
				} else
					faqView.setVisibility(TextView.GONE);
				TextView posiView = (TextView) convertView
						.findViewById(R.id.solrelin_posi);
				// getString throws rather than returning null when the key is missing, so in
				// practice this tests for a non-empty address.
				if (attrjo.getString("address") != null
						&& attrjo.getString("address").length() > 0) {
					posiView.setVisibility(TextView.VISIBLE);
					posiView.setText(attrjo.getString("address"));
				} else
					posiView.setVisibility(TextView.GONE);
				TextView addtimeView = (TextView) convertView
						.findViewById(R.id.solrelin_addtime);
				addtimeView.setText(addtime);
				TextView comentcountView = (TextView) convertView
						.findViewById(R.id.solrelin_commentcount);
				comentcountView.setText(commentcount);
				RelativeLayout comment_rl = (RelativeLayout) convertView
						.findViewById(R.id.solrelin_comment_box);
				// Reads the item from list at click time and passes its JSON, so the comment
				// screen sees counts updated by earlier digo or shit taps.
				comment_rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("wjo", list.get(position).getAttr()
								.toString());
						intent.setClass(UserActivity.this,
								SolrelinCommentActivity.class);
						startActivity(intent);
					}
				});

				TextView contentView = (TextView) convertView
						.findViewById(R.id.solrelin_content);
				contentView.setText(content);
				TextView nameView = (TextView) convertView
						.findViewById(R.id.solrelin_name);
				nameView.setText(name);

				final TextView digoView = (TextView) convertView
						.findViewById(R.id.solrelin_digo);
				digoView.setText(digo);
				RelativeLayout digo_rl = (RelativeLayout) convertView
						.findViewById(R.id.solrelin_digo_box);
				// Posts a digo with shit=false. When the reply message contains the cancel text
				// the count drops by one, but never below zero; otherwise it rises by one. The new
				// value is written into the item JSON so a rebuilt row shows it.
				digo_rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						pd.show();
						try {
							Map<String, String> parmas = new HashMap<String, String>();
							parmas.put("id", attrjo.getString("id"));
							parmas.put("shit", "false");
							parmas.put("submitupdate", "true");
							new PostTask(
									"https://api.service.example/v/digo.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
											+ date + "&version=1.0&accesskey="
											+ accesskey, parmas) {
								void onResult(String result) throws JSONException {
							if (result != null && result.length() > 0) {
								JSONObject jo = new JSONObject(result);
								if (jo.getString("error").equals("0")) {
									if (jo.getString("message").contains("取消")) {
										if (Integer.parseInt(digoView.getText()
												.toString()) != 0) {
											list.get(position)
													.getAttr()
													.put("digo",
															Integer.parseInt(digoView
																	.getText()
																	.toString()) - 1);
											digoView.setText((Integer
													.parseInt(digoView
															.getText()
															.toString()) - 1)
													+ "");
										}
									} else {
										list.get(position)
												.getAttr()
												.put("digo",
														Integer.parseInt(digoView
																.getText()
																.toString()) + 1);
										digoView.setText((Integer
												.parseInt(digoView.getText()
														.toString()) + 1)
												+ "");
									}
								}
								Toast.makeText(UserActivity.this,
										jo.getString("message"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserActivity.this, "网络异常",
										Toast.LENGTH_SHORT).show();
							}
							pd.dismiss();
								}
							}.execute(100);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// Posts with shit=true; each successful reply raises the count by one in both the
				// label and the item JSON.
				final TextView shitView = (TextView) convertView
						.findViewById(R.id.solrelin_shit);
				shitView.setText(shit);
				RelativeLayout shit_rl = (RelativeLayout) convertView
						.findViewById(R.id.solrelin_shit_box);
				shit_rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							pd.show();
							Map<String, String> parmas = new HashMap<String, String>();
							parmas.put("id", attrjo.getString("id"));
							parmas.put("shit", "true");
							parmas.put("submitupdate", "true");
							new PostTask(
									"https://api.service.example/v/digo.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
											+ date + "&version=1.0&accesskey="
											+ accesskey, parmas) {
								void onResult(String result) throws JSONException {

							if (result != null && result.length() > 0) {
								JSONObject jo = new JSONObject(result);
								if (jo.getString("error").equals("0")) {
									list.get(position)
											.getAttr()
											.put("shit",
													Integer.parseInt(shitView
															.getText()
															.toString()) + 1);
									shitView.setText((Integer
											.parseInt(shitView.getText()
													.toString()) + 1)
											+ "");
								}
								Toast.makeText(UserActivity.this,
										jo.getString("message"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserActivity.this, "失败",
										Toast.LENGTH_SHORT).show();
							}
							pd.dismiss();
								}
							}.execute(100);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				TextView vfromView = (TextView) convertView
						.findViewById(R.id.solrelin_vfrom);
				vfromView.setText(vfrom);
				Button deleteButton = (Button) convertView
						.findViewById(R.id.solrelin_delete);
				// Delete buttons appear only in edit mode; edit and setting refresh the adapter so
				// this is evaluated again.
				if (isEdit)
					deleteButton.setVisibility(Button.VISIBLE);
				else
					deleteButton.setVisibility(Button.GONE);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// The item object is captured and later removed by identity, so the
							// right post goes even if the list has shifted by then.
							final Solrelin item = getItem(position);
							new PostTask(
									"https://api.service.example/v/delete.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
											+ date + "&version=1.0&accesskey="
											+ accesskey + "&id="
											+ attrjo.getString("id"), null) {
								void onResult(String result) throws JSONException {
							if (result != null && result.length() > 0) {
								JSONObject jo = new JSONObject(result);
								if (jo.getString("error").equals("0")) {
									list.remove(item);
									listview_Adapter.notifyDataSetChanged();
								}
								Toast.makeText(UserActivity.this,
										jo.getString("message"),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserActivity.this, "删除失败",
										Toast.LENGTH_SHORT).show();
							}
								}
							}.execute(100);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Uploads the gallery photo bytes as phototype "userphoto"; on success photoHandler gets
	 * message 1, and the dialog is dismissed in every case.
	 */
	private class Upload2Task extends AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = postPictureData(
					"https://api.service.example/uc/uploadphoto.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0&accesskey=" + accesskey,
					photoStream, "userphoto", "photo");
			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(String result) {
			Message msg = Message.obtain();
			try {
				if (result != null && result.length() > 0) {
					photojo = new JSONObject(result);
					if (photojo.getString("error").equals("0")) {
						msg.what = 1;
						photoHandler.sendMessage(msg);
					} else
						Toast.makeText(UserActivity.this, "照片上传失败",
								Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserActivity.this, "照片上传失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pd.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads the avatar bytes as phototype "userface"; on success photoHandler gets message 0,
	 * and the dialog is dismissed in every case.
	 */
	private class Upload1Task extends AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = postPictureData(
					"https://api.service.example/uc/uploadphoto.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="
							+ date + "&version=1.0&accesskey=" + accesskey,
					avatarStream, "userface", "avatar");
			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		protected void onPostExecute(String result) {
			Message msg = Message.obtain();
			try {
				if (result != null && result.length() > 0) {
					avatarjo = new JSONObject(result);
					if (avatarjo.getString("error").equals("0")) {
						msg.what = 0;
						photoHandler.sendMessage(msg);
					} else
						Toast.makeText(UserActivity.this, "头像上传失败",
								Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserActivity.this, "头像上传失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			pd.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Message 0 applies a new avatar and message 1 appends a new photo; both read the JSON that
	 * the upload task stored just before sending.
	 */
	final Handler photoHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					// The first element of "data" is the new avatar URL; it is saved locally for
					// this uid before being shown.
					String new_avatar = avatarjo.getJSONArray("data")
							.getString(0);
					udb.getReadableDatabase();
					udb.updateAvatar(uid, new_avatar);
					udb.close();
					AQuery aq = new AQuery(headerView);
					aq.id(R.id.profile_avatar).image(new_avatar, true, true, 0,
							R.drawable.default_pic);
					Toast.makeText(UserActivity.this, "头像上传成功",
							Toast.LENGTH_SHORT).show();
					break;
				case 1:
					String new_photo = photojo.getJSONArray("data").getString(
							0);
					no_photo.setVisibility(ImageView.GONE);
					// The new photo URL and its "photoid" are appended together to keep imagelist
					// and idlist parallel, then the strip and the pager are rebuilt from them.
					imagelist.add(new_photo);
					idlist.add(photojo.getString("photoid"));
					rebuildPhotoStrip();
					listViews.clear();
					for (int j = 0; j < imagelist.size(); j++) {
						View view = getLayoutInflater().inflate(
								R.layout.image_view, null);
						loadImage(view, j);
						listViews.add(view);
					}
					mpa.notifyDataSetChanged();
					Toast.makeText(UserActivity.this, "照片上传成功",
							Toast.LENGTH_SHORT).show();
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Each info row opens EditUserInfoActivity with a "type" naming the field, using request code
	 * 2 so the profile reloads on return; the avatar opens the avatar picker.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(UserActivity.this, EditUserInfoActivity.class);
			if (rl1 != null && v.getId() == rl1.getId()) {
				intent.putExtra("type", "height");
				startActivityForResult(intent, 2);
			} else if (rl2 != null && v.getId() == rl2.getId()) {
				intent.putExtra("type", "area");
				startActivityForResult(intent, 2);
			} else if (rl3 != null && v.getId() == rl3.getId()) {
				intent.putExtra("type", "income");
				startActivityForResult(intent, 2);
			} else if (rl4 != null && v.getId() == rl4.getId()) {
				intent.putExtra("type", "weight");
				startActivityForResult(intent, 2);
			} else if (rl5 != null && v.getId() == rl5.getId()) {
				intent.putExtra("type", "degree");
				startActivityForResult(intent, 2);
			} else if (rl6 != null && v.getId() == rl6.getId()) {
				intent.putExtra("type", "industry");
				startActivityForResult(intent, 2);
			} else if (profile_avatar != null
					&& v.getId() == profile_avatar.getId()) {
				picWindow = new SelectPicPopupWindow(UserActivity.this,
						picItemsOnClick);
				picWindow.showAtLocation(
						UserActivity.this.findViewById(R.id.user_rl),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
	};

	/**
	 * Avatar picker: the camera returns code 0, which onActivityResult sends on to a crop; the
	 * gallery pick returns code 1 and is uploaded from temp.jpg.
	 */
	private View.OnClickListener picItemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Uri outfile = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp.jpg"));
			switch (v.getId()) {
			case R.id.btn_take_photo:
				Intent intent1 = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
				intent1.putExtra("aspectX", 1);
				intent1.putExtra("aspectY", 1);
				intent1.putExtra("outputX", 320);
				intent1.putExtra("outputY", 320);
				startActivityForResult(intent1, 0);
				break;
			case R.id.btn_pick_photo:
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(
						android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI,
						"image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 320);
				intent.putExtra("outputY", 320);
				startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
			picWindow.dismiss();
		}
	};

	/**
	 * Photo picker: the same two routes with 500 px output and codes 3 and 4.
	 */
	private View.OnClickListener photoItemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Uri outfile = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "temp.jpg"));
			switch (v.getId()) {
			case R.id.btn_take_photo:
				Intent intent1 = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
				intent1.putExtra("aspectX", 1);
				intent1.putExtra("aspectY", 1);
				intent1.putExtra("outputX", 500);
				intent1.putExtra("outputY", 500);
				startActivityForResult(intent1, 3);
				break;
			case R.id.btn_pick_photo:
				Intent intent2 = new Intent(Intent.ACTION_PICK);
				intent2.setDataAndType(
						android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI,
						"image/*");
				intent2.putExtra(MediaStore.EXTRA_OUTPUT, outfile);
				intent2.putExtra("crop", "true");
				intent2.putExtra("aspectX", 1);
				intent2.putExtra("aspectY", 1);
				intent2.putExtra("outputX", 500);
				intent2.putExtra("outputY", 500);
				startActivityForResult(intent2, 4);
				break;
			default:
				break;
			}
			picWindow.dismiss();
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Subtracting 2 takes off the header and the footer. With 10 posts, 12 rows are laid out;
		// at the bottom, first 5 with 7 visible gives 10, which equals the adapter count.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 2;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Triggers only when scrolling stops with the footer in view. Once the footer is removed
		// on the last page the value is one less than the count, so no further load starts.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == listview_Adapter.getCount()) {
			pg.setVisibility(View.VISIBLE);
			tv.setText("加载更多中...");
			// Waits a second with the "loading more" text shown before the next page is requested.
			solrelinHandler.postDelayed(new Runnable() {
				public void run() {
					loadMoreData();
				}
			}, 1000);
		}
	}

	/**
	 * Prepares a Looper on a new thread before creating the task, and Looper.loop then keeps that
	 * thread processing messages.
	 */
	private void loadMoreData() {
		new Thread() {
			public void run() {
				Looper.prepare();
				SolrelinTask myTask = new SolrelinTask();
				myTask.execute(100);
				Looper.loop();
			}
		}.start();
	}

	/**
	 * In edit mode this leaves edit mode the same way edit does; otherwise it opens
	 * SettingActivity.
	 */
	public void setting(View view) {
		if (isEdit) {
			isEdit = false;
			button.setText("编辑");
			btn_top.setText(null);
			user_setting.setVisibility(View.VISIBLE);
			if (sex.equals("m"))
				sex_imageview.setImageResource(R.drawable.male_icon);
			else
				sex_imageview.setImageResource(R.drawable.female_icon);
			profile_edit_info.setVisibility(LinearLayout.GONE);
			profile_show_info.setVisibility(RelativeLayout.VISIBLE);

			right1.setVisibility(ImageView.GONE);
			right2.setVisibility(ImageView.GONE);
			right3.setVisibility(ImageView.GONE);
			right4.setVisibility(ImageView.GONE);
			right5.setVisibility(ImageView.GONE);
			right6.setVisibility(ImageView.GONE);

			rl1.setClickable(false);
			rl2.setClickable(false);
			rl3.setClickable(false);
			rl4.setClickable(false);
			rl5.setClickable(false);
			rl6.setClickable(false);
			profile_avatar.setClickable(false);
			for (int i = 0; i < imagelist.size(); i++) {
				((RelativeLayout) hsv_ll.getChildAt(i)).getChildAt(1)
						.setVisibility(View.GONE);
			}
			// Expects the add-photo cell to exist at index imagelist.size(), which holds once
			// profileHandler has built the strip.
			hsv_ll.getChildAt(imagelist.size()).setVisibility(View.GONE);
			listview_Adapter.notifyDataSetChanged();
			more_marrayreq_ll.setVisibility(LinearLayout.VISIBLE);
			more_info_ll.setVisibility(LinearLayout.VISIBLE);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// 捕获返回事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed and opens the exit dialog instead of finishing this
		// activity; key repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			openCancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 退出的提示 */
	public void openCancelDialog() {
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("确定要退出吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Confirming ends the whole app: the shared exit call runs first, then the
						// process is killed.
						MyApplication.getInstance().exit();
						android.os.Process
								.killProcess(android.os.Process.myPid());
						System.exit(0);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	protected void onPause() {
		// The map manager is stopped while this screen is paused and started again in onResume,
		// and the analytics pause and resume calls are paired the same way.
		app.mBMapMan.stop();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		app.mBMapMan.start();
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
