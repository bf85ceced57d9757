/*
 * Shows one post, received as JSON in the "wjo" intent extra, as the header of a list, and pages
 * its replies into the rows below from a remote API. onCreate reads the access key and user id
 * from the local user database, fills the header, and wires the digo and shit boxes to POST
 * requests sent through postData. It then starts ReplySolrelinTask when a "content" extra is
 * present, or SolrelinCommentTask otherwise. A finished reply signals h2, which requests a page of
 * replies; each page response updates the shared fields thispage, count, pagecount and dataja and
 * signals h, which appends rows to list. Scrolling to the end or tapping the footer calls
 * loadMoreData for the next page.
 */
package com.solrelin.duiai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.FaceUtil;
import com.solrelin.duiai.util.ImageListAdapter;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.RoundedCornersImage;
import com.solrelin.duiai.util.SaveImageToSd;
import com.solrelin.duiai.util.SolrelinComment;
import com.solrelin.duiai.util.SolrelinCommentListAdapter;

import java.io.BufferedReader;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolrelinCommentActivity extends Activity implements OnScrollListener {
	/**
	 * Opened in onCreate only to read the first row of the "user" table, then closed again.
	 */
	private UserDBHelper udb = new UserDBHelper(SolrelinCommentActivity.this,
			"user", null, 1);
	private ListView solrelin_comment_listview;
	private SolrelinCommentListAdapter listview_Adapter;
	private String date;
	private String accesskey;
	private View headerView;
	private View footerView;
	private TextView tv;
	private ProgressBar pg;
	/**
	 * Backing list shared with listview_Adapter; h only appends to it and nothing clears it, so
	 * each loaded page adds rows after the earlier ones.
	 */
	private List<SolrelinComment> list = new ArrayList<SolrelinComment>();
	/**
	 * Written by onScroll and compared with the adapter count in onScrollStateChanged to detect
	 * that the end of the list is on screen.
	 */
	private int lastVisibleIndex;
	/**
	 * Page number last reported by the server's "pager" object; 0 until the first response, and
	 * every request asks for thispage + 1.
	 */
	private int thispage = 0;
	private Handler handler = new Handler();
	private TextView nameView;
	private TextView contentView;
	private TextView commentView;
	private TextView addtimeView;
	private TextView vfromView;
	private TextView digoView;
	private TextView shitView;
	private RoundedCornersImage avatarView;
	private RelativeLayout digo_rl;
	private RelativeLayout shit_rl;
	private ImageView picView;
	private GridView gridView;
	private TextView faqView;
	private TextView posiView;
	private JSONObject attrjo;
	private String id;
	private String authorid;
	private String uid;
	private String cid;
	private JSONArray dataja;
	private JSONObject pagejo;
	private int count;
	private int pagecount;
	private String content;
	/**
	 * Shared by the digo and shit requests: shown before each POST and dismissed in its
	 * onPostExecute.
	 */
	private ProgressDialog pd = null;
	// 表情匹配
	private String zhengze = "\\[.+?\\]";
	/**
	 * Filled once in onCreate and used to size grid cells as a fifth of the screen width.
	 */
	private int screenW;
	/**
	 * Zero means not yet computed; adjustPhotoSizeIfNeed fills it together with the column count
	 * and spacing.
	 */
	private int mPhotoWidth;
	private int mPhotoGridNumColumns;
	private int mPhotoGridSpacing;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solrelin_comment);
		MyApplication.getInstance().addActivity(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenW = dm.widthPixels;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		// Formats the current day as a four-digit year, two-digit month and two-digit day with no
		// separators; sent as the date parameter of every API URL.
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		udb.getReadableDatabase();
		// Only the first cursor row is read: column 3 becomes the accesskey sent with every
		// request and column 4 the uid compared against reply authors in the item click handler.
		// On an empty table getString throws, because the cursor is not on a row.
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		uid = c.getString(4);
		c.close();
		udb.close();
		pd = new ProgressDialog(this);
		pd.setMessage("加载中，请稍等…");
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		solrelin_comment_listview = (ListView) findViewById(R.id.solrelin_comment_listview);
		// 一般通过这种方式来实例化要使用的View。可以找到所用的属性
		headerView = getLayoutInflater().inflate(
				R.layout.solrelin_comment_headerview, null);
		// 一般通过这种方式来实例化要使用的View。可以找到所用的属性
		footerView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar) footerView.findViewById(R.id.pg);
		tv = (TextView) footerView.findViewById(R.id.bt_load);
		solrelin_comment_listview.addHeaderView(headerView);
		nameView = (TextView) headerView.findViewById(R.id.v_name);
		contentView = (TextView) headerView.findViewById(R.id.v_content);
		commentView = (TextView) headerView.findViewById(R.id.v_comment);
		addtimeView = (TextView) headerView.findViewById(R.id.v_addtime);
		vfromView = (TextView) headerView.findViewById(R.id.v_vfrom);
		digoView = (TextView) headerView.findViewById(R.id.v_digo);
		shitView = (TextView) headerView.findViewById(R.id.v_shit);
		digo_rl = (RelativeLayout) headerView.findViewById(R.id.v_digo_box);
		shit_rl = (RelativeLayout) headerView.findViewById(R.id.v_shit_box);
		picView = (ImageView) headerView.findViewById(R.id.v_pic);
		gridView = (GridView) headerView.findViewById(R.id.v_pic_gridview);
		// faqView and posiView are looked up in the activity layout, not in the header.
		faqView = (TextView) findViewById(R.id.v_faq);
		posiView = (TextView) findViewById(R.id.v_posi);
		avatarView = (RoundedCornersImage) headerView.findViewById(R.id.v_avatar);
		try {
			// Any missing key in the post JSON throws and jumps to the catch at the end of this
			// block, leaving id null and the header and the digo and shit boxes without their
			// values and listeners.
			attrjo = new JSONObject(getIntent().getStringExtra("wjo"));
			String avatar = attrjo.getJSONObject("uinfo").getString("photo");
			AQuery aq1 = new AQuery(headerView);
			// 取到文件后缀名前的字符串
			String filePath = Environment.getExternalStorageDirectory()
					+ "/.Duiai/.Cache/"
					+ avatar.substring(avatar.lastIndexOf("/") + 1,
							avatar.lastIndexOf(".")) + ".jpg";
			File mfile = new File(filePath);
			// A cached file is shown directly; otherwise AQuery downloads the URL with its memory
			// and file caches on, and a non-null bitmap is saved through SaveImageToSd under the
			// same base name.
			if (mfile.exists()) { // 若该文件存在
				aq1.id(R.id.v_avatar).image(mfile, 0);
			} else {
				aq1.id(R.id.v_avatar).image(avatar, true, true, 0, 0,
						new BitmapAjaxCallback() {
							public void callback(String url, RoundedCornersImage iv,
									Bitmap bm, AjaxStatus status) {
								if (bm != null) {
									iv.setImageBitmap(bm);
									SaveImageToSd.saveBmpToSd(bm, url.substring(
											url.lastIndexOf("/") + 1,
											url.lastIndexOf(".")));
								} else {
									iv.setImageResource(R.drawable.default_pic);
								}
							}
						});
			}
			String name = attrjo.getJSONObject("uinfo").getString("niname");
			// This local shadows the field content, which holds reply text from the intent, so the
			// faq branch below changes only what the header shows.
			String content = attrjo.getString("content");
			String addtime = attrjo.getString("addtime_text");
			String vfrom = "来自" + attrjo.getJSONObject("vfrom").getString("name");
			String commentcount = attrjo.getString("comentcount");
			String digo = attrjo.getString("digo");
			String shit = attrjo.getString("shit");
			String vtype = attrjo.getString("vtype");
			// Photo posts size both image views: one photo goes into picView as a square of
			// mPhotoWidth, and any other count goes into gridView with mPhotoGridNumColumns
			// columns.
			if (vtype.equals("photo") || vtype.equals("textpic")) {
				adjustPhotoSizeIfNeed();
				ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
				layoutParams.width = layoutParams.height = mPhotoWidth;
				gridView.setNumColumns(mPhotoGridNumColumns);
				gridView.setHorizontalSpacing(mPhotoGridSpacing);
				gridView.setVerticalSpacing(mPhotoGridSpacing);
				gridView.setColumnWidth(mPhotoWidth);
				final JSONArray photoja = attrjo.getJSONArray("photolist");
				// Holds the "icon" URLs in photolist order, so a tapped index maps to the same
				// photo in ImageViewFlipper.
				final ArrayList<String> imagelist = new ArrayList<String>();
				// Exactly one photo uses the single ImageView; an empty photolist takes the grid
				// branch and gives the grid an empty list.
				if(photoja.length()==1){
					gridView.setVisibility(View.GONE);
					picView.setVisibility(View.VISIBLE);
					String pic = photoja.getJSONObject(0).getString("icon");
					imagelist.add(pic);
					AQuery aq2 = new AQuery(this);
					// 取到文件后缀名前的字符串
					String filePath2 = Environment.getExternalStorageDirectory()
							+ "/.Duiai/.Cache/"
							+ pic.substring(pic.lastIndexOf("/") + 1,
									pic.lastIndexOf(".")) + ".jpg";
					File mfile2 = new File(filePath2);
					if (mfile2.exists()) { // 若该文件存在
						aq2.id(R.id.v_pic).image(mfile2, 0);
					} else {
						aq2.id(R.id.v_pic).image(pic, true, true, 0,
								0, new BitmapAjaxCallback() {
									@Override
									public void callback(String url, ImageView iv,
											Bitmap bm, AjaxStatus status) {
										if (bm != null) {
											iv.setImageBitmap(bm);
											SaveImageToSd.saveBmpToSd(
													bm,
													url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")));
										} else {
											iv.setImageResource(R.drawable.default_pic);
										}
									}
								});
					}
					picView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("currentIndex", 0);
							intent.putStringArrayListExtra("imagelist", imagelist);
							intent.setClass(SolrelinCommentActivity.this,
									ImageViewFlipper.class);
							startActivity(intent);
						}
					});
				} else {
					picView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					for (int i = 0; i < photoja.length(); i++) {
						imagelist.add(photoja.getJSONObject(i).getString("icon"));
					}
					// The two screenW / 5 values and mPhotoWidth are passed to ImageListAdapter as
					// given, together with the "solrelin" label.
					gridView.setAdapter(new ImageListAdapter(this, imagelist,
							"solrelin", screenW / 5, screenW / 5,
							mPhotoWidth));
					gridView.setOnItemClickListener(new OnItemClickListener() {
						// arg2 is the tapped grid position and becomes currentIndex in the shared
						// URL list.
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							Intent intent = new Intent();
							intent.putExtra("currentIndex", arg2);
							intent.putStringArrayListExtra("imagelist", imagelist);
							intent.setClass(SolrelinCommentActivity.this,
									ImageViewFlipper.class);
							startActivity(intent);
						}
					});
				}

			} else {
				gridView.setVisibility(View.GONE);
				picView.setVisibility(View.GONE);
			}
			// For "faq" posts the faq line shows the asker's niname, a full-width colon and the
			// question, and the header content is replaced by the answer.
			if (vtype.equals("faq")) {
				faqView.setVisibility(View.VISIBLE);
				faqView.setText(attrjo.getJSONObject("faqinfo")
						.getJSONObject("uinfo").getString("niname")
						+ "："
						+ attrjo.getJSONObject("faqinfo").getString("question"));
				content = attrjo.getJSONObject("faqinfo").getString("answer");
			} else {
				faqView.setVisibility(View.GONE);
			}
			// The position line is shown only for a non-empty "address"; a missing key throws like
			// the other lookups.
			if (attrjo.getString("address") != null
					&& attrjo.getString("address").length() > 0) {
				posiView.setVisibility(View.VISIBLE);
				posiView.setText(attrjo.getString("address"));
			} else {
				posiView.setVisibility(View.GONE);
			}
			// id is the post id sent by every request from this screen; authorid is the poster's
			// uid opened by the avatar and profile().
			id = attrjo.getString("id");
			authorid = attrjo.getString("uid");
			avatarView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("uid", authorid);
					intent.setClass(SolrelinCommentActivity.this,
							ProfileActivity.class);
					startActivity(intent);
				}
			});
			nameView.setText(name);
			contentView.setText(content);
			commentView.setText(commentcount);
			addtimeView.setText(addtime);
			vfromView.setText(vfrom);
			digoView.setText(digo);
			shitView.setText(shit);
			// Sends shit "false" for this post. When error is "0", a message containing "取消"
			// lowers the shown count by one but not below zero, and any other message raises it,
			// so "5" becomes "4" or "6". The server message is shown in either case.
			digo_rl.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pd.show();
					new AsyncTask<Integer, Integer, String>() {
						protected String doInBackground(Integer... params) {
							String posturl = "https://api.example/v/digo.api?appid="
									+ "YOUR_APP_ID"
									+ "&key="
									+ "YOUR_API_KEY"
									+ "&pass="
									+ "YOUR_API_PASSWORD"
									+ "&date="
									+ date
									+ "&version="
									+ "1.0"
									+ "&accesskey=" + accesskey;
							Map<String, String> parmas = new HashMap<String, String>();
							parmas.put("id", id);
							parmas.put("shit", "false");
							parmas.put("submitupdate", "true");
							String str = postData(posturl, parmas);
							return str;
						}
						protected void onPostExecute(String str) {
							try {
								if (str != null && str.length() > 0) {
									JSONObject jo = new JSONObject(str);
									if (jo.getString("error").equals("0")) {
										if(jo.getString("message").contains("取消")){
											if(Integer.parseInt(digoView.getText().toString())!=0)
												digoView.setText(""+(Integer.parseInt(digoView.getText().toString())-1));
										} else {
											digoView.setText(""+(Integer.parseInt(digoView.getText().toString())+1));		
										}
									}
									Toast.makeText(SolrelinCommentActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(SolrelinCommentActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							// Placed after the try so the dialog closes even when the response is
							// not valid JSON.
							pd.dismiss();
						}
					}.execute(100);
				}
			});
			// Same request with shit "true"; on error "0" the shown count only increases, and no
			// message lowers it.
			shit_rl.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pd.show();
					new AsyncTask<Integer, Integer, String>() {
						protected String doInBackground(Integer... params) {
							String posturl = "https://api.example/v/digo.api?appid="
									+ "YOUR_APP_ID"
									+ "&key="
									+ "YOUR_API_KEY"
									+ "&pass="
									+ "YOUR_API_PASSWORD"
									+ "&date="
									+ date
									+ "&version="
									+ "1.0"
									+ "&accesskey=" + accesskey;
							Map<String, String> parmas = new HashMap<String, String>();
							parmas.put("id", id);
							parmas.put("shit", "true");
							parmas.put("submitupdate", "true");
							String str = postData(posturl, parmas);
							return str;
						}
						protected void onPostExecute(String str) {
							try {
								if (str != null && str.length() > 0) {
									JSONObject jo = new JSONObject(str);
									if (jo.getString("error").equals("0")) {
										shitView.setText(""+(Integer.parseInt(shitView.getText().toString())+1));
									}
									Toast.makeText(SolrelinCommentActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(SolrelinCommentActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							pd.dismiss();
						}
					}.execute(100);
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		listview_Adapter = new SolrelinCommentListAdapter(this, list);
		solrelin_comment_listview.setAdapter(listview_Adapter);
		solrelin_comment_listview.setOnScrollListener(this);
		// The footer tap waits one second, then calls loadMoreData, which only starts the request,
		// so the label resets before the new page arrives; the rows themselves are added later by
		// h.
		tv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv.setText("加载更多中...");
				pg.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					public void run() {
						loadMoreData();
						tv.setText("更多");
						pg.setVisibility(View.GONE);
						listview_Adapter.notifyDataSetChanged();
					}
				}, 1000);
			}
		});
		solrelin_comment_listview.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 - 1 removes the header offset. A reply dialog appears only for rows whose
				// status is 1 and whose author is not the current user. Rows with any other status
				// show their content as a toast, and the user's own status-1 rows do nothing.
				if (arg2 > 0
						&& list.size() > arg2 - 1
						&& list.get(arg2 - 1).getStatus() == 1
						&& !uid.equals(list.get(arg2 - 1).getUid())) {
					new AlertDialog.Builder(SolrelinCommentActivity.this)
							.setTitle("微语功能")
							.setItems(
									new String[] { "回复" },
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent();
											// The value stored as "cid" is the tapped reply's uid;
											// ReplySolrelinTask sends it as the reply id when
											// rereply is set.
											intent.putExtra(
													"cid",
													list.get(arg2 - 1).getUid());
											intent.putExtra("wjo", attrjo.toString());
											intent.setClass(
													SolrelinCommentActivity.this,
													ReplySolrelinActivity.class);
											startActivity(intent);
											dialog.dismiss();
										}
									}).show();
				} else if (arg2 > 0 && list.size() > arg2 - 1
						&& list.get(arg2 - 1).getStatus() != 1) {
					Toast.makeText(SolrelinCommentActivity.this,
							list.get(arg2 - 1).getContent(), Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
		// A "content" extra means this screen opened with reply text to post: the reply is sent
		// first and h2 loads replies afterwards. Without it, the first page loads at once.
		content = getIntent().getStringExtra("content");
		cid = getIntent().getStringExtra("cid");
		if (content != null && content.length() > 0) {
			// The task is created and executed from a new thread that first prepares a Looper; h2
			// and loadMoreData repeat the same pattern.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					ReplySolrelinTask myTask = new ReplySolrelinTask();
					myTask.execute(100);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();
		} else {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					SolrelinCommentTask myTask = new SolrelinCommentTask();
					myTask.execute(100);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();
		}
	}

	@SuppressLint("HandlerLeak")
	final Handler h2 = new Handler() {
		public void handleMessage(Message msg) {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					SolrelinCommentTask myTask = new SolrelinCommentTask();
					myTask.execute(100);
					Looper.myLooper().quitSafely();
					Looper.loop();
				}
			}.start();
		};
	};

	/**
	 * Runs its body once, while mPhotoWidth is 0. Example: a content width of 600 px with a
	 * requested width of 180 gives round(3.33) = 3 columns, and a spacing of 10 gives floor((600 -
	 * 2 * 10) / 3) = 193 px per photo.
	 */
	private void adjustPhotoSizeIfNeed() {
		if (mPhotoWidth == 0) {
			Resources res = getResources();
			int reqWidth = res.getDimensionPixelSize(R.dimen.solrelin_item_photo_width);
			// Content width is the screen width minus the item paddings and the avatar column.
			int contentWidth = res.getDisplayMetrics().widthPixels
					- res.getDimensionPixelSize(R.dimen.solrelin_item_left_padding)
					- res.getDimensionPixelSize(R.dimen.solrelin_item_right_padding)
					- res.getDimensionPixelSize(R.dimen.solrelin_item_avatar_width)
					- res.getDimensionPixelSize(R.dimen.solrelin_item_content_left_padding)
					- res.getDimensionPixelSize(R.dimen.solrelin_item_content_right_padding);
			mPhotoGridNumColumns = (int) Math.round((double) contentWidth / reqWidth);
			mPhotoGridSpacing = res.getDimensionPixelSize(R.dimen.solrelin_item_photo_grid_spacing);
			mPhotoWidth = (int) Math.floor((double) (contentWidth - ((mPhotoGridNumColumns - 1) * mPhotoGridSpacing))
							/ mPhotoGridNumColumns);
		}
	}

	@SuppressLint("HandlerLeak")
	final Handler h = new Handler() {
		public void handleMessage(Message msg) {
			if(count>0 && dataja!=null&&dataja.length() > 0){
				if(thispage!=0&&thispage<pagecount) {
					if(solrelin_comment_listview.getFooterViewsCount()==0){
						solrelin_comment_listview.addFooterView(footerView);
					}
				} else {
					if(solrelin_comment_listview.getFooterViewsCount()>0)
					solrelin_comment_listview.removeFooterView(footerView);
				}
				for (int i = 0; i < dataja.length(); i++) {
					try {
						JSONObject attr = dataja.getJSONObject(i);
						// A JSONException here skips only that one reply; the loop goes on with
						// the next entry.
						JSONObject ujo = attr.getJSONObject("uinfo");
						list.add(new SolrelinComment(ujo.getString("photo"), ujo.getString("niname") + "：", FaceUtil.getExpressionString(SolrelinCommentActivity.this, attr.getString("content").replaceAll("<.*?>", ""), zhengze), attr.getString("addtime_text"), attr.getString("uid"), ujo.getInt("status")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Reassigns the footerView field, so later footer removals in this handler act on
				// this view rather than the one from moredata.
				footerView = getLayoutInflater().inflate(R.layout.solrelin_comment_footerview, null);
				solrelin_comment_listview.addFooterView(footerView);
				solrelin_comment_listview.setDivider(null);
			}
			listview_Adapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	/**
	 * back, profile and comment take a single View, the signature a layout's onClick attribute
	 * requires.
	 */
	public void back(View view) {
		this.finish();
	}
	public void profile(View view) {
		Intent intent = new Intent();
		intent.putExtra("uid", authorid);
		intent.setClass(this, ProfileActivity.class);
		startActivity(intent);
	}
	public void comment(View view) {
		Intent intent = new Intent();
		// Passes on the raw post JSON unchanged, so the reply screen gets the same post this
		// screen parsed.
		intent.putExtra("wjo", getIntent().getStringExtra("wjo"));
		intent.setClass(this, ReplySolrelinActivity.class);
		startActivity(intent);
	}
	/**
	 * Form-encodes the map as UTF-8 and POSTs it to the URL. Only a 200 status yields the body;
	 * any other status or an IO error returns null, which callers treat as failure. A null map
	 * sends an empty form body.
	 */
	private String postData(String url, Map<String, String> parmas) {
		String returnConnection = null;
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if (parmas != null) {
			Set<String> keys = parmas.keySet();
			Iterator<String> i = keys.iterator();
			while (i.hasNext()) {
				String key = i.next();
				pairs.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}
		try {
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(p_entity);
			response = client.execute(httpPost);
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
	 * Joins lines without separators, so "a\nb" becomes "ab", which does not change JSON. The
	 * stream is closed in finally even when reading fails.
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
	/**
	 * Requests page thispage + 1; the page counter advances only when the response arrives in
	 * SolrelinCommentTask.
	 */
	private void loadMoreData() {
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				SolrelinCommentTask myTask = new SolrelinCommentTask();
				myTask.execute(100);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stores the last visible position minus one. Example: with the header at 0, ten rows at 1
		// to 10 and the footer at 11, seeing positions 5 to 11 gives 5 + 7 - 2 = 10, which equals
		// the adapter count, so the footer row being on screen starts a load.
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount - 1 - 1;
	}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked only when scrolling stops, so a fling past the end starts at most one delayed
		// load.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& this.listview_Adapter.getCount() > 0
				&& lastVisibleIndex == listview_Adapter.getCount()) {
			pg.setVisibility(View.VISIBLE);
			tv.setText("加载更多中...");
			handler.postDelayed(new Runnable() {
				public void run() {
					loadMoreData();
				}
			}, 1000);
		}
	}
	/**
	 * Posts the reply text in the content field. With a cid, the post id goes as rid, rereply is
	 * "yes" and cid is sent as id; otherwise the post id is sent as id. The response body is
	 * ignored.
	 */
	private class ReplySolrelinTask extends AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(Integer... params) {
			String posturl = "https://api.example/v/reply.api?appid="
					+ "YOUR_APP_ID" + "&key=" + "YOUR_API_KEY" + "&pass="
					+ "YOUR_API_PASSWORD" + "&date=" + date + "&version="
					+ "1.0" + "&accesskey=" + accesskey;
			Map<String, String> parmas = new HashMap<String, String>();
			if (cid != null && cid.length() > 0) {
				parmas.put("rid", id);
				parmas.put("rereply", "yes");
				parmas.put("id", cid);
			} else {
				parmas.put("id", id);
			}
			parmas.put("replaycontent", content);
			parmas.put("submitupdate", "true");
			String str = postData(posturl, parmas);
			return str;
		}
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		protected void onPostExecute(String result) {
			// Signals h2 on every completion, so the reply list is requested even after a failed
			// post.
			h2.sendEmptyMessage(0);
			super.onPostExecute(result);
		}
	}
	/**
	 * Sends every parameter in the URL query, ten replies per page, and POSTs with an empty form
	 * body.
	 */
	private class SolrelinCommentTask extends
			AsyncTask<Integer, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}
		protected String doInBackground(Integer... params) {
			String posturl = "https://api.example/v/getreply.api?appid="
					+ "YOUR_APP_ID" + "&key=" + "YOUR_API_KEY" + "&pass="
					+ "YOUR_API_PASSWORD" + "&date=" + date + "&version="
					+ "1.0" + "&accesskey=" + accesskey + "&id="
					+ id + "&pagesize=10&page=" + (thispage + 1);
			String str = postData(posturl, null);
			return str;
		}
		// 在doInBackground 方法中，每当需要更新任务的进度，就会调用这个方法
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		// doInBackground 方法执行完后，就会马上执行这个方法
		protected void onPostExecute(String result) {
			try {
				if (result != null && result.length() > 0) {
					JSONObject jo = new JSONObject(result);
					// Only error "0" updates the paging fields and signals h; a non-zero error
					// shows nothing, while a null or empty body shows a network error toast.
					if (jo.getString("error").equals("0")) {
						pagejo = jo.getJSONObject("pager");
						thispage = pagejo.getInt("thispage");
						count = pagejo.getInt("count");
						pagecount = pagejo.getInt("pagecount");
						// The data array is replaced only when "data" is not the literal string
						// "null".
						if (!jo.getString("data").equals("null"))
							dataja = jo.getJSONArray("data");
						h.sendEmptyMessage(0);
					}
				} else {
					Toast.makeText(SolrelinCommentActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	public void onResume() {
		super.onResume();
		// onResume and onPause report this screen to the analytics agent in pairs.
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
