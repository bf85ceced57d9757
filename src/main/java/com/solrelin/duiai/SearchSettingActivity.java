/*
 * Shows and edits a saved set of partner-search filters, then starts either a filtered search or a
 * lookup by user ID. onCreate reads the logged-in user's row, the cached city JSON and that user's
 * saved filter row, and turns the stored indexes into labels and province/city codes. Each dialog
 * handler edits one filter and keeps an index field and its display string in step. gotoSearch
 * either writes the indexes back and opens IndexActivity with the filters as extras, or runs
 * SearchTask, which posts the ID query and opens ProfileActivity when the reply reports no error.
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
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.DataDBHelper;
import com.solrelin.duiai.db.SearchSettingDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.City;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.Province;
import com.solrelin.duiai.util.ProvinceParse;
import com.solrelin.duiai.util.SearchItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class SearchSettingActivity extends Activity {

	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private ProvinceParse parse;
	private String date;
	/**
	 * Search mode set by the two tab handlers and read by gotoSearch: 0 runs the filter search, 1
	 * runs the lookup by ID.
	 */
	private int type = 0;
	private String accesskey;
	private String uid;
	private String me_uid;
	private Button bt1;
	private Button bt2;
	private LinearLayout high_view;
	private RelativeLayout id_view;
	private TextView ss_item1_view;
	private TextView ss_item2_min;
	private TextView ss_item2_max;
	private TextView ss_item3_province;
	private TextView ss_item3_city;
	private TextView ss_item4_min;
	private TextView ss_item4_max;
	private TextView ss_item5_view;
	private TextView ss_item6_view;

	/**
	 * Each default_* and *_checked int is a position in a SearchItem array or in the parsed
	 * province and city lists, and that int is what gets saved; the matching String holds the
	 * label shown on screen.
	 */
	private int sex_checked;
	private String sex;
	private int default_age_min;
	private String minage;
	private int default_age_max;
	private String maxage;
	private int default_area_province;
	private String province;
	private int default_area_city;
	private String city;
	private int default_height_min;
	private String minheight;
	private int default_height_max;
	private String maxheight;
	private int income_checked;
	/**
	 * Stored income figure rather than a list position; the mappings in onCreate and dialog5 pair
	 * position n with n times ten, so position 3 is stored as 30.
	 */
	private int income_value;
	private String income;
	private int degree_checked;
	private String degree;
	/**
	 * Codes of the chosen province and city; gotoSearch sends these to IndexActivity, not the
	 * display names.
	 */
	private String province_code;
	private String city_code;

	private EditText id_text;
	/**
	 * Created for each ID search in gotoSearch and dismissed by SearchTask.onPostExecute.
	 */
	private ProgressDialog pd = null;

	private Spinner age_spinner_min;
	private Spinner age_spinner_max;

	private Spinner area_spinner_province;
	private Spinner area_spinner_city;
	private Spinner height_spinner_min;
	private Spinner height_spinner_max;

	private DataDBHelper ddb = new DataDBHelper(this, "data", null, 1);
	private String cityjson;
	private JSONObject cityjo;
	private SearchSettingDBHelper ssdb = new SearchSettingDBHelper(this,
			"searchsetting", null, 1);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_setting);

		MyApplication.getInstance().addActivity(this);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			Formatter ft = new Formatter(Locale.CHINA);
			// Builds an eight-digit stamp of four-digit year, two-digit month and two-digit day;
			// SearchTask sends it as the date query parameter.
			date = ft.format("%1$tY%1$tm%1$td", cal).toString();
			udb.getReadableDatabase();
			// Reads only the first user row: column 3 is the access key, column 4 the user's uid,
			// and column 7 a JSON profile.
			Cursor uc = udb.select();
			uc.moveToPosition(0);
			accesskey = uc.getString(3);
			me_uid = uc.getString(4);
			int p = 0;
			int c = 0;
			String json = uc.getString(7);
			JSONObject datajo = new JSONObject(json);
			// Takes the user's own province and city from "userinfo" when present, otherwise from
			// "searchindex"; both values are numeric strings parsed to ints.
			if (!datajo.isNull("userinfo")) {
				p = Integer.parseInt(datajo.getJSONObject("userinfo")
						.getString("province"));
				c = Integer.parseInt(datajo.getJSONObject("userinfo").getString(
						"city"));
			} else {
				p = Integer.parseInt(datajo.getJSONObject("searchindex")
						.getString("province"));
				c = Integer.parseInt(datajo.getJSONObject("searchindex")
						.getString("city"));
			}

			udb.close();
			uc.close();

			// The first row of the data table holds the city JSON in column 1, which is parsed
			// once here and kept in cityjo for ProvinceParse.
			ddb.getReadableDatabase();
			Cursor cursor = ddb.select();
			// 移动光标到第一行
			cursor.moveToPosition(0);
			cityjson = cursor.getString(1);
			cityjo = new JSONObject(cityjson);
			// The parsed province list from this call is the source for every province and city
			// lookup and adapter in this class, so the saved positions below must be in range for
			// it.
			parse = ProvinceParse.build(cityjo, p, c, 1, true);
			cursor.close();
			ddb.close();

			// 查询数据库，取出当前用户保存的查询设置
			ssdb.getReadableDatabase();
			// The saved filter row for me_uid stores columns 1 to 9 as numeric strings. Each one
			// indexes a SearchItem array or the province/city lists, so an out-of-range value
			// throws at the lookup.
			Cursor sc = ssdb.selectByUid(me_uid);
			sc.moveToPosition(0);
			sex_checked = Integer.parseInt(sc.getString(1));
			sex = SearchItem.sexStr[sex_checked];
			default_age_min = Integer.parseInt(sc.getString(2));
			minage = SearchItem.ageStr[default_age_min];
			default_age_max = Integer.parseInt(sc.getString(3));
			maxage = SearchItem.ageStr[default_age_max];
			default_area_province = Integer.parseInt(sc.getString(4));
			province = parse.getProvinces().get(default_area_province).getName();
			default_area_city = Integer.parseInt(sc.getString(5));
			city = parse.getProvinces().get(default_area_province).getCities()
					.get(default_area_city).getName();
			province_code = parse.getProvinces().get(default_area_province).getCode();
			city_code = parse.getProvinces().get(default_area_province).getCities()
					.get(default_area_city).getCode();
			default_height_min = Integer.parseInt(sc.getString(6));
			minheight = SearchItem.heightStr[default_height_min];
			default_height_max = Integer.parseInt(sc.getString(7));
			maxheight = SearchItem.heightStr[default_height_max];
			// Maps the stored figure back to a list position, for example 20 gives income_checked
			// 2 and incomeStr[2]; any other value leaves income_checked at 0 and income unset.
			income_value = Integer.parseInt(sc.getString(8));
			if (income_value == 0) {
				income_checked = 0;
				income = SearchItem.incomeStr[0];
			} else if (income_value == 10) {
				income_checked = 1;
				income = SearchItem.incomeStr[1];
			} else if (income_value == 20) {
				income_checked = 2;
				income = SearchItem.incomeStr[2];
			} else if (income_value == 30) {
				income_checked = 3;
				income = SearchItem.incomeStr[3];
			} else if (income_value == 40) {
				income_checked = 4;
				income = SearchItem.incomeStr[4];
			} else if (income_value == 50) {
				income_checked = 5;
				income = SearchItem.incomeStr[5];
			}
			degree_checked = Integer.parseInt(sc.getString(9));
			degree = SearchItem.degreeStr[degree_checked];

			sc.close();
			ssdb.close();

			ss_item1_view = (TextView) this.findViewById(R.id.ss_item1);
			ss_item2_min = (TextView) this.findViewById(R.id.ss_item2_min);
			ss_item2_max = (TextView) this.findViewById(R.id.ss_item2_max);
			ss_item3_province = (TextView) this
					.findViewById(R.id.ss_item3_province);
			ss_item3_city = (TextView) this.findViewById(R.id.ss_item3_city);
			ss_item4_min = (TextView) this.findViewById(R.id.ss_item4_min);
			ss_item4_max = (TextView) this.findViewById(R.id.ss_item4_max);
			ss_item5_view = (TextView) this.findViewById(R.id.ss_item5);
			ss_item6_view = (TextView) this.findViewById(R.id.ss_item6);
			high_view = (LinearLayout) this.findViewById(R.id.high_view);
			id_view = (RelativeLayout) this.findViewById(R.id.id_view);
			id_text = (EditText) this.findViewById(R.id.id_text2);
			bt1 = (Button) this.findViewById(R.id.high_search);
			bt2 = (Button) this.findViewById(R.id.id_search);
			ss_item1_view.setText(sex);
			// The minimum labels drop their "岁" and "cm" suffix while the maximum labels keep
			// theirs, so each range reads as one phrase on screen.
			ss_item2_min.setText(minage.replaceAll("岁", ""));
			ss_item2_max.setText(maxage);
			ss_item3_province.setText(province);
			// The city label is filled only when the province is not the "不限" entry.
			if (!province.equals("不限")) {
				ss_item3_city.setText(city);
			}
			ss_item4_min.setText(minheight.replaceAll("cm", ""));
			ss_item4_max.setText(maxheight);
			ss_item5_view.setText(income);
			ss_item6_view.setText(degree);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void back(View view) {
		this.finish();
	}

	/**
	 * Shows the filter panel and hides the ID panel; the tab backgrounds mark the active mode.
	 */
	public void highSearch(View view) {
		type = 0;
		bt1.setBackgroundResource(R.drawable.tab_selected_bg);
		bt2.setBackgroundResource(R.drawable.tab_default_bg);
		high_view.setVisibility(View.VISIBLE);
		id_view.setVisibility(View.GONE);
	}

	public void idSearch(View view) {
		type = 1;
		bt1.setBackgroundResource(R.drawable.tab_default_bg);
		bt2.setBackgroundResource(R.drawable.tab_selected_bg);
		high_view.setVisibility(View.GONE);
		id_view.setVisibility(View.VISIBLE);
	}

	// 设置性别
	public void dialog1(View view) {
		// The dialog opens on sex_checked, and the chosen position indexes sexStr. gotoSearch
		// later sends "m" only when that label is "男" and sends "w" otherwise.
		new AlertDialog.Builder(this)
				.setTitle("请选择性别")
				.setSingleChoiceItems(new String[] { "男", "女" }, sex_checked,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sex = SearchItem.sexStr[which];
								sex_checked = which;
								ss_item1_view.setText(sex);
								dialog.dismiss();
							}
						}).show();
	}

	// 设置年龄
	public void dialog2(View view) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.search_age,
				(ViewGroup) findViewById(R.id.search_age_layout));
		age_spinner_min = (Spinner) layout.findViewById(R.id.spinner_age_min);
		// 建立数据源
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SearchItem.ageStr);
		// 绑定 Adapter到控件
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		age_spinner_min.setAdapter(adapter1);
		age_spinner_min.setSelection(default_age_min, true);
		age_spinner_max = (Spinner) layout.findViewById(R.id.spinner_age_max);
		// 建立数据源
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SearchItem.ageStr);
		// 绑定 Adapter到控件
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		age_spinner_max.setAdapter(adapter2);
		age_spinner_max.setSelection(default_age_max, true);
		new AlertDialog.Builder(this)
				.setTitle("年龄")
				.setView(layout)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The ranges are accepted only when the minimum position is
								// strictly below the maximum. Equal positions, such as 4 and 4,
								// show a toast and leave the saved values unchanged; the dialog
								// closes either way.
								if (age_spinner_min.getSelectedItemPosition() < age_spinner_max
										.getSelectedItemPosition()) {
									minage = age_spinner_min.getSelectedItem()
											.toString();
									default_age_min = age_spinner_min
											.getSelectedItemPosition();
									ss_item2_min.setText(minage.replaceAll("岁",
											""));
									maxage = age_spinner_max.getSelectedItem()
											.toString();
									default_age_max = age_spinner_max
											.getSelectedItemPosition();
									ss_item2_max.setText(maxage);
								} else {
									Toast.makeText(SearchSettingActivity.this,
											"重新选择年龄", Toast.LENGTH_SHORT)
											.show();
								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	// 设置地区
	public void dialog3(View view) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.search_area,
				(ViewGroup) findViewById(R.id.search_area_layout));

		area_spinner_province = (Spinner) layout
				.findViewById(R.id.spinner_area_province);
		area_spinner_city = (Spinner) layout
				.findViewById(R.id.spinner_area_city);
		// 建立数据源
		ArrayAdapter<Province> arrayAdapter_province = new ArrayAdapter<Province>(
				this, android.R.layout.simple_spinner_item, android.R.id.text1,
				parse.getProvinces());
		arrayAdapter_province
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_province.setAdapter(arrayAdapter_province);
		// The city spinner is filled for the saved province before the listener is attached, so
		// the saved city position is still in effect for that first fill.
		area_spinner_province.setSelection(default_area_province, true);

		onProvinChange(default_area_province);

		area_spinner_province
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Picking a province resets the city position to 0 before the city list is
						// rebuilt, because the old position may not exist in the new province's
						// list. This writes the field at once, even if the dialog is then
						// cancelled.
						default_area_city = 0;
						onProvinChange(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		new AlertDialog.Builder(this)
				.setTitle("地区")
				.setView(layout)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								province = area_spinner_province
										.getSelectedItem().toString();
								default_area_province = area_spinner_province
										.getSelectedItemPosition();
								province_code = parse.getProvinces()
										.get(default_area_province).getCode();
								ss_item3_province.setText(province);
								// For the "不限" province the city label is cleared, and city and
								// city_code keep their earlier values.
								if (!area_spinner_province.getSelectedItem()
										.toString().equals("不限")) {
									city = area_spinner_city.getSelectedItem()
											.toString();
									default_area_city = area_spinner_city
											.getSelectedItemPosition();
									city_code = parse.getProvinces()
											.get(default_area_province)
											.getCities().get(default_area_city)
											.getCode();
									ss_item3_city.setText(city);
								} else {
									ss_item3_city.setText("");
								}

								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * Rebuilds the city spinner from the cities of the province at position and selects
	 * default_area_city. It needs area_spinner_city to be already bound by dialog3, and
	 * default_area_city must be in range for that province.
	 */
	public void onProvinChange(int position) {
		ArrayAdapter<City> cityadAdapter = new ArrayAdapter<City>(this,
				android.R.layout.simple_spinner_item, android.R.id.text1, parse
						.getProvinces().get(position).getCities());
		cityadAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_city.setAdapter(cityadAdapter);
		area_spinner_city.setSelection(default_area_city, true);
	}

	// 设置身高
	public void dialog4(View view) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.search_height,
				(ViewGroup) findViewById(R.id.search_height_layout));
		height_spinner_min = (Spinner) layout
				.findViewById(R.id.spinner_height_min);
		// 建立数据源
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SearchItem.heightStr);
		// 绑定 Adapter到控件
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		height_spinner_min.setAdapter(adapter1);
		height_spinner_min.setSelection(default_height_min, true);
		height_spinner_max = (Spinner) layout
				.findViewById(R.id.spinner_height_max);
		// 建立数据源
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SearchItem.heightStr);
		// 绑定 Adapter到控件
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		height_spinner_max.setAdapter(adapter2);
		height_spinner_max.setSelection(default_height_max, true);
		new AlertDialog.Builder(this)
				.setTitle("身高")
				.setView(layout)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Uses the same strict min-below-max rule as the age dialog.
								// Positions 5 and 3, for example, are rejected with a toast.
								if (height_spinner_min.getSelectedItemPosition() < height_spinner_max
										.getSelectedItemPosition()) {
									minheight = height_spinner_min
											.getSelectedItem().toString();
									default_height_min = height_spinner_min
											.getSelectedItemPosition();
									ss_item4_min.setText(minheight.replaceAll(
											"cm", ""));
									maxheight = height_spinner_max
											.getSelectedItem().toString();
									default_height_max = height_spinner_max
											.getSelectedItemPosition();
									ss_item4_max.setText(maxheight);
								} else {
									Toast.makeText(SearchSettingActivity.this,
											"重新选择身高", Toast.LENGTH_SHORT)
											.show();
								}
								dialog.dismiss();
							}
						}).setNegativeButton("取消", null).show();
	}

	// 设置月薪
	public void dialog5(View view) {
		new AlertDialog.Builder(this)
				.setTitle("月薪")
				.setSingleChoiceItems(SearchItem.incomeStr, income_checked,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								income = SearchItem.incomeStr[which];
								income_checked = which;
								// Converts the chosen position into the stored income figure, so
								// position 4 becomes 40, which gotoSearch saves and onCreate maps
								// back.
								if (which == 0) {
									income_value = 0;
								} else if (which == 1) {
									income_value = 10;
								} else if (which == 2) {
									income_value = 20;
								} else if (which == 3) {
									income_value = 30;
								} else if (which == 4) {
									income_value = 40;
								} else if (which == 5) {
									income_value = 50;
								}
								ss_item5_view.setText(income);
								dialog.dismiss();
							}
						}).show();
	}

	// 设置学历
	public void dialog6(View view) {
		new AlertDialog.Builder(this)
				.setTitle("学历")
				.setSingleChoiceItems(SearchItem.degreeStr, degree_checked,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								degree = SearchItem.degreeStr[which];
								degree_checked = which;
								ss_item6_view.setText(degree);
								dialog.dismiss();
							}
						}).show();
	}

	// 立即搜索
	public void gotoSearch(View view) {
		// The filter search saves the current positions first, so onCreate restores them on the
		// next visit.
		if (type == 0) {// 高级搜索
			Intent intent = new Intent();

			// 将设置信息保存到数据库
			ssdb.getReadableDatabase();
			// All values go in as strings. Income is saved as income_value, not its position,
			// which matches how onCreate parses column 8.
			ssdb.update(sex_checked + "", default_age_min + "",
					default_age_max + "", default_area_province + "",
					default_area_city + "", default_height_min + "",
					default_height_max + "", income_value + "",
					degree_checked + "", me_uid);
			ssdb.close();

			if (sex.equals("男")) {
				intent.putExtra("sex", "m");
			} else {
				intent.putExtra("sex", "w");
			}
			// Both age extras carry only the number, with the "岁" suffix removed.
			intent.putExtra("minage", minage.replaceAll("岁", ""));
			intent.putExtra("maxage", maxage.replaceAll("岁", ""));
			intent.putExtra("province", province_code);
			intent.putExtra("city", city_code);
			intent.setClass(this, IndexActivity.class);
			startActivity(intent);
		} else {// id搜索
			// The ID search runs only for non-empty input; empty input shows a toast and sends
			// nothing.
			uid = id_text.getText().toString();
			if (uid != null && uid.length() > 0) {
				// 创建ProgressDialog对象
				pd = new ProgressDialog(this);
				// 设置ProgressDialog
				// 提示信息
				pd.setMessage("搜索中，请稍等…");
				pd.setIndeterminate(true);
				// 设置ProgressDialog
				// 是否可以按退回按键取消
				pd.setCancelable(true);
				// 让ProgressDialog显示
				pd.show();
				// SearchTask is started from a new worker thread that first prepares a Looper for
				// itself.
				new Thread() {
					public void run() {
						Looper.prepare();
						SearchTask myTask = new SearchTask();
						myTask.execute(100);
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
				}.start();

			} else {
				Toast.makeText(SearchSettingActivity.this, "请输入对方的对爱ID",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 在SearchSettingActivity里面申明内部类
	private class SearchTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected void onPreExecute() {
			// 任务启动，可以在这里显示一个对话框，这里简单处理
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// All query values are placed in the URL; only uid is URL-encoded, and date and
			// accesskey come from onCreate.
			String result = postData("https://api.datingapp.example/usersearch?appid=APP_ID&key=API_KEY&pass=API_PASS&date="
					+ date + "&version=1.0&accesskey=" + accesskey + "&gotouid=" + encodeParam(uid));

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		// 这里的result是上面doInBackground执行后的返回值
		@Override
		protected void onPostExecute(String result) {
			JSONObject jo;
			try {
				// A null or empty result comes from postData when the request failed or the status
				// was not 200, and is reported as a network error.
				if (result != null && result.length() > 0) {
					jo = new JSONObject(result);
					// An "error" value of "0" means the user exists, so the profile screen opens
					// for that uid; any other value shows the server's "message" text.
					if (jo.getString("error").equals("0")) {
						Intent intent = new Intent();
						intent.putExtra("uid", uid);
						intent.setClass(SearchSettingActivity.this,
								ProfileActivity.class);
						startActivity(intent);
					} else {
						Toast.makeText(SearchSettingActivity.this,
								jo.getString("message"), Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(SearchSettingActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
				// The progress dialog is dismissed on every path, including a JSON parse failure
				// in the catch below.
				pd.dismiss();
			} catch (JSONException e) {
				pd.dismiss();
				Toast.makeText(SearchSettingActivity.this, "网络异常",
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Encodes value as UTF-8 for a URL query. UTF-8 is always supported by Java, so the checked
	 * exception is rethrown as unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private String postData(String url) {
		// This map is always empty, so the posted form body has no fields and every parameter
		// travels in the URL.
		Map<String, String> parmas = new HashMap<String, String>();

		String result = null;
		/* 建立HTTP Post连线 */
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		if (parmas != null) {
			Set<String> keys = parmas.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				pairs.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}
		try {
			// 添加请求参数到请求对象
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,
					"utf-8");
			httpPost.setEntity(p_entity);
			// 发送请求并等待响应
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 读返回数据
				HttpEntity entity = httpResponse.getEntity();
				InputStream content = entity.getContent();
				result = convertStreamToString(content);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the whole stream line by line and joins the lines with no separator, so line breaks
	 * are dropped. On a read error it returns whatever was read so far.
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
				// The stream is closed in finally, so it is closed whether or not reading
				// succeeded.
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
		// The MobclickAgent calls in onResume and onPause must stay paired with the activity's own
		// lifecycle calls so the analytics session is tracked.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
