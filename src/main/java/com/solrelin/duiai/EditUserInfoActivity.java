/*
 * Loads a user's profile fields from a remote API, shows them as labelled rows, lets the user
 * change each one through pickers or a sub-screen, and posts the changes back. onCreate reads a
 * region JSON tree and an access key from local databases, then runs UserInfoTask with the empty
 * parmas map. The reply fills issetjo, emptyjo and parmas, and updateHandler draws the rows. Each
 * picker writes codes into parmas. save runs UserInfoTask again, and because parmas is now
 * non-empty the reply is treated as a successful save that closes the screen. The lookup helpers
 * read emptyjo after issetjo, so emptyjo's entries win.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.DataDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.Area;
import com.solrelin.duiai.util.City;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.Province;
import com.solrelin.duiai.util.ProvinceParse;

import java.io.BufferedReader;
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
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends Activity {
	/**
	 * Progress dialog shared by loading and saving. It stays null when onCreate finds no network,
	 * which is why save creates one when it is missing.
	 */
	private ProgressDialog pd = null;
	/**
	 * Local user store. onCreate reads the access key from column 3 of its first row.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private String accesskey;
	/**
	 * Form fields for the next POST. The map starts empty, so the first request acts as a load.
	 * onPostExecute then copies every server value in and adds submitupdate, so the next request
	 * counts as a save. Pickers overwrite their own keys here, and updateHandler writes the stored
	 * region codes.
	 */
	private Map<String, String> parmas = new HashMap<String, String>();
	/**
	 * Local data store. Column 1 of its first row holds the region JSON tree that is parsed into
	 * cityjo.
	 */
	private DataDBHelper ddb = new DataDBHelper(this, "data", null, 1);
	private TextView base1, base2, base3, base4, base5, base6;
	private TextView work1, work2, work3, work4, work5;
	private TextView personal1, personal2, personal3, personal4, personal5,
			personal6;
	private TextView living1, living2, living3, living4, living5, living6,
			living7, living8, living9, living10, living11;
	/**
	 * Labels for the best_par picker, kept in code rather than fetched. The code sent is the
	 * position plus one, so reordering this array changes the codes sent for existing choices.
	 */
	private static final String[] bestparStr = { "笑容", "眉毛", "眼睛", "头发", "鼻梁",
			"嘴唇", "牙齿", "颈部", "耳朵", "手", "胳膊", "胸部", "臀部", "腿", "脚", "没有特别的",
			"腰部" };
	/**
	 * Spinners of whichever region dialog was opened last. base2, personal1 and personal2 each
	 * reassign them from a freshly inflated layout, and the change callbacks work on these fields.
	 */
	private Spinner area_spinner_province, area_spinner_city,
			area_spinner_area;
	/**
	 * Raw region tree, kept so ProvinceParse can be rebuilt with a different stored code triple.
	 */
	private JSONObject cityjo;
	/**
	 * Today's date as year, month and day with no separators. It is sent in the request URL.
	 */
	private String date;
	/**
	 * Optional intent extra that names one field. That field's picker opens right after the
	 * profile has loaded (see the end of updateHandler).
	 */
	private String type;
	/**
	 * Region model behind every spinner. It is built in onCreate and rebuilt by getAreaChecked and
	 * getAreaName from a stored code triple, so it reflects whichever triple was parsed last.
	 */
	private ProvinceParse parse;
	/**
	 * Field descriptors from the reply's issetlist and emptylist, keyed by field name. Both stay
	 * null until a load succeeds. emptyjo also stays null when emptylist arrives as an empty
	 * array.
	 */
	private JSONObject issetjo, emptyjo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_userinfo);
		MyApplication.getInstance().addActivity(this);
		// Read once here. It is acted on only after the first load finishes.
		type = getIntent().getStringExtra("type");

		base1 = (TextView) findViewById(R.id.base1);
		base2 = (TextView) findViewById(R.id.base2);
		base3 = (TextView) findViewById(R.id.base3);
		base4 = (TextView) findViewById(R.id.base4);
		base5 = (TextView) findViewById(R.id.base5);
		base6 = (TextView) findViewById(R.id.base6);

		work1 = (TextView) findViewById(R.id.work1);
		work2 = (TextView) findViewById(R.id.work2);
		work3 = (TextView) findViewById(R.id.work3);
		work4 = (TextView) findViewById(R.id.work4);
		work5 = (TextView) findViewById(R.id.work5);

		personal1 = (TextView) findViewById(R.id.personal1);
		personal2 = (TextView) findViewById(R.id.personal2);
		personal3 = (TextView) findViewById(R.id.personal3);
		personal4 = (TextView) findViewById(R.id.personal4);
		personal5 = (TextView) findViewById(R.id.personal5);
		personal6 = (TextView) findViewById(R.id.personal6);

		living1 = (TextView) findViewById(R.id.living1);
		living2 = (TextView) findViewById(R.id.living2);
		living3 = (TextView) findViewById(R.id.living3);
		living4 = (TextView) findViewById(R.id.living4);
		living5 = (TextView) findViewById(R.id.living5);
		living6 = (TextView) findViewById(R.id.living6);
		living7 = (TextView) findViewById(R.id.living7);
		living8 = (TextView) findViewById(R.id.living8);
		living9 = (TextView) findViewById(R.id.living9);
		living10 = (TextView) findViewById(R.id.living10);
		living11 = (TextView) findViewById(R.id.living11);
		// Uses the current wall-clock time, formatted below with the CHINA locale into the compact
		// date string for the URL.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();

		// Reads the region JSON from the first data row. If it does not fit in memory, a toast
		// reports it and parse stays unset.
		ddb.getReadableDatabase();
		Cursor cursor = ddb.select();
		cursor.moveToPosition(0);
		try {
			cityjo = new JSONObject(cursor.getString(1));
			// Builds the region model from the tree. getAreaChecked and getAreaName rebuild it
			// later with the user's stored codes.
			parse = ProvinceParse.build(cityjo, 1, 1, 1, false);
		} catch (OutOfMemoryError e) {
			if (e != null) {
				Toast.makeText(this,
						"亲，您的机器内在不够用了" + e.getMessage().toString(), Toast.LENGTH_SHORT)
						.show();
			}
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		cursor.close();
		ddb.close();

		// The access key from the first user row is appended to the request URL that UserInfoTask
		// builds.
		udb.getReadableDatabase();
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey = c.getString(3);
		c.close();
		udb.close();

		// Without a network the load is skipped, pd stays null and the rows keep their layout
		// text. parmas also stays empty, so a later save is handled as a load rather than as a
		// save.
		if (checkNetwork()) {
			pd = new ProgressDialog(this);
			pd.setMessage("加载中，请稍等…");
			pd.setIndeterminate(true); // 设置进度条是否不明确 true为不明确
			pd.setCancelable(true); // 设置进度条是否可以按退回键取消

			pd.show();
			UserInfoTask myTask = new UserInfoTask();
			// doInBackground does not read the argument. The request body is whatever parmas holds
			// at that moment, which here is empty and so makes this a load.
			myTask.execute(100);
		} else {
			Toast.makeText(this, "网络未连接，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True only when an active network exists and reports itself as connected.
	 */
	private boolean checkNetwork() {
		ConnectivityManager conn = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		if (net != null && net.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Closes the screen without posting. Edits held only in parmas are discarded.
	 */
	public void back(View view) {
		EditUserInfoActivity.this.finish();
	}

	/**
	 * Posts the current parmas. After a successful load parmas is non-empty, so onPostExecute
	 * treats the reply as a save, returns RESULT_OK and finishes. Before any load, the same call
	 * is handled as a load.
	 */
	public void save(View view) {
		// 无网络时进入页面不会创建进度框
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setMessage("保存中，请稍等…");
		pd.show();

		UserInfoTask myTask = new UserInfoTask();
		myTask.execute(100);

	}

	/**
	 * Height picker. getArray("height") supplies the labels, and getChecked maps the stored value
	 * back to the index to preselect. The chosen label text itself is stored, not a position-based
	 * code, and the row shows it with "cm" appended.
	 */
	public void base1(View view) throws JSONException {
		// getParent is non-null when this activity is embedded in another one, and the dialog is
		// then built on the parent's context.
		Context context = this.getParent();
		if (context == null) {
			context = this;
		}
		new AlertDialog.Builder(context)
				.setTitle("身高")
				.setSingleChoiceItems(getArray("height"),
						getChecked("height"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									base1.setText(getArray("height")[which]
											+ "cm");
									parmas.put("height",
											getArray("height")[which]);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Region picker with province, city and area spinners, preselected from the stored thecity
	 * triple. The province selection and a first=true call to onProvince1Change happen before the
	 * listener is attached, so the stored city and area indexes are applied at the start. Later
	 * province picks call onProvince1Change with first=false, which resets the lower levels to 0.
	 */
	public void base2(View view) throws JSONException, IOException {

		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.register_area,
				(ViewGroup) findViewById(R.id.search_area_layout));
		area_spinner_province = (Spinner) layout
				.findViewById(R.id.spinner_area_province);
		area_spinner_city = (Spinner) layout
				.findViewById(R.id.spinner_area_city);
		area_spinner_area = (Spinner) layout
				.findViewById(R.id.spinner_area_area);
		// Kept final so the OK handler can turn spinner positions back into codes.
		final List<Province> provinces = parse.getProvinces();

		ArrayAdapter<Province> provinceAdapter = new ArrayAdapter<Province>(
				this, android.R.layout.simple_spinner_item,
				android.R.id.text1, provinces);
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_province.setAdapter(provinceAdapter);
		area_spinner_province.setSelection(
				getAreaChecked("thecity", "province"), true);
		// Fills the city spinner, and through it the area spinner, for the preselected province.
		onProvince1Change(getAreaChecked("thecity", "province"), true);
		area_spinner_province
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							onProvince1Change(position, false);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		new AlertDialog.Builder(this).setTitle("地区")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Choosing the 不限 province leaves parmas and the row text unchanged.
						if (!area_spinner_province.getSelectedItem().toString()
								.equals("不限")) {
							// Province and city codes are looked up by spinner position in the
							// captured provinces list.
							parmas.put(
									"province",
									provinces
											.get(
													area_spinner_province
															.getSelectedItemPosition())
											.getCode());
							parmas.put(
									"city",
									provinces
											.get(
													area_spinner_province
															.getSelectedItemPosition())
											.getCities()
											.get(area_spinner_city
													.getSelectedItemPosition())
											.getCode());

							// onCityChange hides the area spinner when the chosen city has no area
							// list. In that case only province and city are stored and shown, and
							// any area code already in parmas is kept.
							if (area_spinner_area.getVisibility() == View.VISIBLE) {
								base2.setText(area_spinner_province
										.getSelectedItem().toString()
										+ ","
										+ area_spinner_city.getSelectedItem()
												.toString()
										+ ","
										+ area_spinner_area.getSelectedItem()
												.toString());
								parmas.put(
										"area",
										provinces
												.get(
														area_spinner_province
																.getSelectedItemPosition())
												.getCities()
												.get(area_spinner_city
														.getSelectedItemPosition())
												.getAreas()
												.get(
														area_spinner_area
																.getSelectedItemPosition())
												.getCode());
							} else {
								base2.setText(area_spinner_province
										.getSelectedItem().toString()
										+ ","
										+ area_spinner_city.getSelectedItem()
												.toString());
							}
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Fills the city spinner for the province at position. With first set, it selects the stored
	 * thecity city index and passes that index on to onCityChange. Otherwise it selects city 0.
	 * The listener captures position and first, so later city picks re-run onCityChange with the
	 * same flag.
	 */
	public void onProvince1Change(final int position, final boolean first)
			throws JSONException, IOException {
		List<City> cities = parse.getProvinces().get(position).getCities();
		ArrayAdapter<City> cityAdapter = new ArrayAdapter<City>(this,
				android.R.layout.simple_spinner_item, android.R.id.text1, cities);
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_city.setAdapter(cityAdapter);
		if (first) {
			area_spinner_city.setSelection(getAreaChecked("thecity", "city"),
					true);
			// Passes the same stored index on, so the area level is filled for the preselected
			// city.
			onCityChange(position, getAreaChecked("thecity", "city"), first);
		} else {
			area_spinner_city.setSelection(0, true);
			onCityChange(position, 0, first);
		}
		area_spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int p, long id) {
				try {
					onCityChange(position, p, first);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Shows the area spinner only when the chosen city has an area list, and hides it otherwise.
	 */
	public void onCityChange(int province_position, int city_position,
			boolean first) throws JSONException, IOException {
		List<Area> areas = parse.getProvinces().get(province_position)
				.getCities().get(city_position).getAreas();
		if (areas != null) {
			area_spinner_area.setVisibility(View.VISIBLE);
			ArrayAdapter<Area> areaAdapter = new ArrayAdapter<Area>(this,
					android.R.layout.simple_spinner_item, android.R.id.text1,
					areas);
			areaAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			area_spinner_area.setAdapter(areaAdapter);
			// With first set, the stored area index is kept only if it is below the item count.
			// For example, a stored index of 4 with only 3 areas falls back to 0.
			if (first) {
				if (area_spinner_area.getCount() > getAreaChecked("thecity",
						"area")) {
					area_spinner_area.setSelection(
							getAreaChecked("thecity", "area"), true);
				} else {
					area_spinner_area.setSelection(0, true);
				}
			} else {
				area_spinner_area.setSelection(0, true);
			}
			// Empty listener. The area choice is read only when OK is pressed.
			area_spinner_area
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> parent,
								View view, int p, long id) {
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
		} else {
			area_spinner_area.setVisibility(View.GONE);
		}
	}

	/**
	 * Monthly income picker. The six fixed labels from getArray map in order to codes 8, 10, 20,
	 * 30, 40 and 50, the same table that getChecked inverts. For example, index 2 shows the third
	 * label and sends "20".
	 */
	public void base3(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle(
				"月薪"
				).setSingleChoiceItems(getArray("income"),
				getChecked("income"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							base3.setText(getArray("income")[which]);

							if (which == 0) {
								parmas.put("income", "8");
							}
							if (which == 1) {
								parmas.put("income", "10");
							}
							if (which == 2) {
								parmas.put("income", "20");
							}
							if (which == 3) {
								parmas.put("income", "30");
							}
							if (which == 4) {
								parmas.put("income", "40");
							}
							if (which == 5) {
								parmas.put("income", "50");
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Weight picker. Like height, it stores the chosen label text, and getChecked subtracts 35
	 * from the stored value to find the index to preselect.
	 */
	public void base4(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("体重")
				.setSingleChoiceItems(getArray("weight"),
						getChecked("weight"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									base4.setText(getArray("weight")[which]);
									parmas.put("weight",
											getArray("weight")[which]);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Education picker. Codes are positions counted from 1, so index 0 sends "1", matching
	 * getChecked's subtract-one rule.
	 */
	public void base5(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("学历")
				.setSingleChoiceItems(getArray("degree"),
						getChecked("degree"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									base5.setText(getArray("degree")[which]);
									// The integer and the empty string concatenate left to right,
									// so which + 1 is added first. Index 2 becomes "3", not "21".
									parmas.put("degree", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Occupation picker, stored under industry as the position plus one.
	 */
	public void base6(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("职业")
				.setSingleChoiceItems(getArray("industry"),
						getChecked("industry"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									base6.setText(getArray("industry")[which]);
									parmas.put("industry", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * The code is the position plus one, stored under rank_condition.
	 */
	public void work1(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("公司行业")
				.setSingleChoiceItems(getArray("rank_condition"),
						getChecked("rank_condition"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									work1.setText(getArray("rank_condition")[which]);
									parmas.put("rank_condition", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Company-type picker, stored under company as the position plus one.
	 */
	public void work2(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("公司类型")
				.setSingleChoiceItems(getArray("company"),
						getChecked("company"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									work2.setText(getArray("company")[which]);
									parmas.put("company", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Opens the free-text editor with request code 0, passing the current label as the starting
	 * name. onActivityResult stores the returned name under company_name.
	 */
	public void work3(View view) throws JSONException {
		Intent intent = new Intent();
		intent.putExtra("title", "公司名称");
		intent.putExtra("name", work3.getText());
		intent.setClass(EditUserInfoActivity.this, EditCompanyNameActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Opens the same editor with request code 1. The result goes to university.
	 */
	public void work4(View view) throws JSONException {
		Intent intent = new Intent();
		intent.putExtra("title", "毕业学校");
		intent.putExtra("name", work4.getText());
		intent.setClass(EditUserInfoActivity.this, EditCompanyNameActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (requestCode == 0) {
				Bundle extra = data.getExtras();
				work3.setText(extra.getString("name"));
				parmas.put("company_name", extra.getString("name"));
			} else {
				Bundle extra = data.getExtras();
				work4.setText(extra.getString("name"));
				parmas.put("university", extra.getString("name"));
			}
		}
	}

	/**
	 * Field-of-study picker, stored under speciality as the position plus one.
	 */
	public void work5(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("专业类型")
				.setSingleChoiceItems(getArray("speciality"),
						getChecked("speciality"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									work5.setText(getArray("speciality")[which]);
									parmas.put("speciality", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Household-registration picker with province and city only, backed by the home triple. OK
	 * stores home_location and home_sublocation and shows the two names joined with no separator.
	 * Choosing 不限 shows just that label and leaves parmas unchanged.
	 */
	public void personal1(View view) throws JSONException, IOException {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.search_area,
				(ViewGroup) findViewById(R.id.search_area_layout));
		area_spinner_province = (Spinner) layout
				.findViewById(R.id.spinner_area_province);
		area_spinner_city = (Spinner) layout
				.findViewById(R.id.spinner_area_city);
		final List<Province> provinces = parse.getProvinces();
		ArrayAdapter<Province> provinceAdapter = new ArrayAdapter<Province>(
				this, android.R.layout.simple_spinner_item,
				android.R.id.text1, parse.getProvinces());
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_province.setAdapter(provinceAdapter);
		area_spinner_province.setSelection(
				getAreaChecked("home", "province"), true);
		// Fills the city spinner before the listener is attached, so the stored home city is
		// selected when the dialog opens.
		onProvinChange2(getAreaChecked("home", "province"));
		area_spinner_province
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							onProvinChange2(position);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		new AlertDialog.Builder(this).setTitle("户口地区")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						personal1.setText(area_spinner_province
								.getSelectedItem().toString());
						if (!area_spinner_province.getSelectedItem().toString()
								.equals("不限")) {
							parmas.put(
									"home_location",
									provinces
											.get(
													area_spinner_province
															.getSelectedItemPosition())
											.getCode());
							parmas.put(
									"home_sublocation",
									provinces
											.get(
													area_spinner_province
															.getSelectedItemPosition())
											.getCities()
											.get(area_spinner_city
													.getSelectedItemPosition())
											.getCode());
							personal1.setText(area_spinner_province
									.getSelectedItem().toString()
									+ area_spinner_city.getSelectedItem()
											.toString());
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Refills the city spinner for the province at position. It selects the stored home city index
	 * on each call, including after the user picks another province.
	 */
	public void onProvinChange2(int position) throws JSONException, IOException {
		ArrayAdapter<City> cityAdapter = new ArrayAdapter<City>(this,
				android.R.layout.simple_spinner_item, android.R.id.text1,
				parse.getProvinces().get(position).getCities());
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_city.setAdapter(cityAdapter);
		area_spinner_city
				.setSelection(getAreaChecked("home", "city"), true);
	}

	/**
	 * Native-place picker backed by the love triple and stored as love_location and
	 * love_sublocation. It follows personal1 except that city handling goes through
	 * onProvince3Change.
	 */
	public void personal2(View view) throws JSONException, IOException {
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.search_area,
				(ViewGroup) findViewById(R.id.search_area_layout));
		area_spinner_province = (Spinner) layout
				.findViewById(R.id.spinner_area_province);
		area_spinner_city = (Spinner) layout
				.findViewById(R.id.spinner_area_city);
		final List<Province> provinces = parse.getProvinces();
		ArrayAdapter<Province> provinceAdapter = new ArrayAdapter<Province>(
				this, android.R.layout.simple_spinner_item,
				android.R.id.text1, parse.getProvinces());
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_province.setAdapter(provinceAdapter);
		area_spinner_province.setSelection(
				getAreaChecked("love", "province"), true);
		onProvince3Change(getAreaChecked("love", "province"), true);
		area_spinner_province
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							onProvince3Change(position, false);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		new AlertDialog.Builder(this).setTitle("籍贯")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						personal2.setText(area_spinner_province
								.getSelectedItem().toString());
						if (!area_spinner_province.getSelectedItem().toString()
								.equals("不限")) {
							parmas.put(
									"love_location",
									provinces
											.get(
													area_spinner_province
															.getSelectedItemPosition())
											.getCode());
							parmas.put(
									"love_sublocation",
									provinces
											.get(
													area_spinner_province
															.getSelectedItemPosition())
											.getCities()
											.get(area_spinner_city
													.getSelectedItemPosition())
											.getCode());
							personal2.setText(area_spinner_province
									.getSelectedItem().toString()
									+ area_spinner_city.getSelectedItem()
											.toString());
						}
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * Applies the stored love city index only on the first call, when first is set. Later province
	 * picks select city 0. There is no area level here.
	 */
	public void onProvince3Change(int position, final boolean first)
			throws JSONException, IOException {
		ArrayAdapter<City> cityAdapter = new ArrayAdapter<City>(this,
				android.R.layout.simple_spinner_item, android.R.id.text1,
				parse.getProvinces().get(position).getCities());
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_city.setAdapter(cityAdapter);
		if (first) {
			area_spinner_city.setSelection(
					getAreaChecked("love", "city"), true);
		} else {
			area_spinner_city.setSelection(0, true);
		}

	}

	/**
	 * Ethnicity picker, stored under nation as the position plus one.
	 */
	public void personal3(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("民族")
				.setSingleChoiceItems(getArray("nation"),
						getChecked("nation"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									personal3.setText(getArray("nation")[which]);
									parmas.put("nation", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Religion picker, stored under belief as the position plus one.
	 */
	public void personal4(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("宗教信仰")
				.setSingleChoiceItems(getArray("belief"),
						getChecked("belief"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									personal4
											.setText(getArray("belief")[which]);
									parmas.put("belief", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Labels come from bestparStr instead of the server, and no JSON lookup happens on click. The
	 * code sent is the position plus one, and getChecked reads it back with its subtract-one rule.
	 */
	public void personal5(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("魅力部位")
				.setSingleChoiceItems(bestparStr,
						getChecked("best_par"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								personal5.setText(bestparStr[which]);
								parmas.put("best_par", which + 1 + "");
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Blood-type picker, stored under bloodtype as the position plus one.
	 */
	public void personal6(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("血型")
				.setSingleChoiceItems(getArray("bloodtype"),
						getChecked("bloodtype"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									personal6
											.setText(getArray("bloodtype")[which]);
									parmas.put("bloodtype", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * This picker and the following living pickers share one pattern: labels from getArray(key),
	 * preselection from getChecked(key), and the position plus one stored under the same key.
	 */
	public void living1(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("居住情况")
				.setSingleChoiceItems(getArray("house"),
						getChecked("house"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living1.setText(getArray("house")[which]);
									parmas.put("house", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living2(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("购车情况")
				.setSingleChoiceItems(getArray("auto"),
						getChecked("auto"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living2.setText(getArray("auto")[which]);
									parmas.put("auto", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living3(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("婚姻状况")
				.setSingleChoiceItems(getArray("marriage"),
						getChecked("marriage"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living3.setText(getArray("marriage")[which]);
									parmas.put("marriage", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living4(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("有无子女")
				.setSingleChoiceItems(getArray("children"),
						getChecked("children"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living4
											.setText(getArray("children")[which]);
									parmas.put("children", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living5(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("是否吸烟")
				.setSingleChoiceItems(getArray("smoke_type"),
						getChecked("smoke_type"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living5
											.setText(getArray("smoke_type")[which]);
									parmas.put("smoke_type", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living6(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("是否饮酒")
				.setSingleChoiceItems(getArray("drink_type"),
						getChecked("drink_type"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living6
											.setText(getArray("drink_type")[which]);
									parmas.put("drink_type", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living7(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("作息习惯")
				.setSingleChoiceItems(getArray("live_cust"),
						getChecked("live_cust"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living7
											.setText(getArray("live_cust")[which]);
									parmas.put("live_cust", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living8(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("想要小孩")
				.setSingleChoiceItems(getArray("child_want"),
						getChecked("child_want"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living8
											.setText(getArray("child_want")[which]);
									parmas.put("child_want", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living9(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("同父母住")
				.setSingleChoiceItems(getArray("parent_together"),
						getChecked("parent_together"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living9
											.setText(getArray("parent_together")[which]);
									parmas.put("parent_together", which + 1
											+ "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	public void living10(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("家中排行")
				.setSingleChoiceItems(getArray("paihang"),
						getChecked("paihang"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living10
											.setText(getArray("paihang")[which]);
									parmas.put("paihang", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Last of the living pickers. It follows the same position-plus-one pattern under most_cost.
	 */
	public void living11(View view) throws JSONException {
		new AlertDialog.Builder(this).setTitle("最大消费")
				.setSingleChoiceItems(getArray("most_cost"),
						getChecked("most_cost"),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								try {
									living11
											.setText(getArray("most_cost")[which]);
									parmas.put("most_cost", which + 1 + "");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Turns a field's stored val into a picker index: height minus 140, weight minus 35, income
	 * through the 8/10/20/30/40/50 table, and everything else minus 1. With no descriptor or no
	 * val, it returns 0, which selects the first item. For example, weight val 60 gives 25, and
	 * degree val 3 gives 2.
	 */
	public int getChecked(String key) throws JSONException {
		JSONObject jo = null;
		if (issetjo != null && !issetjo.isNull(key)) {
			jo = issetjo.getJSONObject(key);
		}
		// Checked after issetjo, so an emptylist entry replaces an issetlist entry with the same
		// key. The other lookup helpers below use the same order.
		if (emptyjo != null && !emptyjo.isNull(key)) {
			jo = emptyjo.getJSONObject(key);
		}
		int c = 0;
		if (jo != null) {
			if (!jo.isNull("val")) {
				c = jo.getInt("val");
				if (key.equals("height")) {
					c -= 140;
				} else if (key.equals("weight")) {
					c -= 35;
				} else if (key.equals("income")) {
					if (c == 8) {
						c = 0;
					} else if (c == 10) {
						c = 1;
					} else if (c == 20) {
						c = 2;
					} else if (c == 30) {
						c = 3;
					} else if (c == 40) {
						c = 4;
					} else if (c == 50) {
						c = 5;
					}
				} else {
					c -= 1;
				}
			}
		}
		return c;
	}

	/**
	 * Finds the spinner index for one level of a stored region. objval holds codes separated by
	 * commas. With two commas they are province, city and area. With one comma, the city code also
	 * serves as the area code. For "3,12,45" it rebuilds parse with 3, 12 and 45 and returns the
	 * checked index for key. Without objval it returns 0.
	 */
	public int getAreaChecked(String jsonkey, String key) throws JSONException,
			IOException {
		JSONObject jo = null;
		if (issetjo != null && !issetjo.isNull(jsonkey)) {
			jo = issetjo.getJSONObject(jsonkey);
		}
		if (emptyjo != null && !emptyjo.isNull(jsonkey)) {
			jo = emptyjo.getJSONObject(jsonkey);
		}
		int code = 0;
		if (jo != null) {
			if (!jo.isNull("objval")) {
				String c = jo.getString("objval");
				if (c != null) {
					String p_code = c.substring(0, c.indexOf(","));
					String c_code = "";
					// Equal first and last comma positions mean there is exactly one comma, so
					// everything after it is the city code.
					if (c.indexOf(",") == c.lastIndexOf(",")) {
						c_code = c.substring(c.indexOf(",") + 1);
					} else {
						c_code = c.substring(c.indexOf(",") + 1, c
								.lastIndexOf(","));
					}
					String a_code = c.substring(c.lastIndexOf(",") + 1);

					// Replaces the shared parse field, so later getProvinces calls read the
					// rebuilt model.
					parse = ProvinceParse.build(cityjo, Integer
							.parseInt(p_code), Integer.parseInt(c_code),
							Integer.parseInt(a_code), false);
					if (key.equals("province")) {
						code = parse.getProvince_checked();
					}
					if (key.equals("city")) {
						code = parse.getCity_checked();
					}
					if (key.equals("area")) {
						code = parse.getArea_checked();
					}
				}
			}
		}
		return code;
	}

	/**
	 * Uses the same parsing as getAreaChecked but returns the level's name. A missing objval
	 * yields the empty string, which updateHandler uses to show 未填. Like getAreaChecked, it
	 * rebuilds parse.
	 */
	public String getAreaName(String jsonkey, String key) throws JSONException,
			IOException {
		JSONObject jo = null;
		if (issetjo != null && !issetjo.isNull(jsonkey)) {
			jo = issetjo.getJSONObject(jsonkey);
		}
		if (emptyjo != null && !emptyjo.isNull(jsonkey)) {
			jo = emptyjo.getJSONObject(jsonkey);
		}
		String c = "";
		if (jo != null) {
			if (!jo.isNull("objval")) {
				c = jo.getString("objval");
				String p_code = c.substring(0, c.indexOf(","));
				String c_code = "";
				if (c.indexOf(",") == c.lastIndexOf(",")) {
					c_code = c.substring(c.indexOf(",") + 1);
				} else {
					c_code = c.substring(c.indexOf(",") + 1, c.lastIndexOf(","));
				}
				String a_code = c.substring(c.lastIndexOf(",") + 1);

				parse = ProvinceParse.build(cityjo, Integer.parseInt(p_code),
						Integer.parseInt(c_code), Integer.parseInt(a_code),
						false);
				if (key.equals("province")) {
					c = parse.getProvince_name();
				}
				if (key.equals("city")) {
					c = parse.getCity_name();
				}
				if (key.equals("area")) {
					c = parse.getArea_name();
				}
			}
		}
		return c;
	}

	/**
	 * Returns a level's raw code string without consulting parse, or "0" when nothing is stored.
	 * For "3,12,45" it gives "3", "12" and "45". For "3,12", both city and area give "12".
	 */
	public String getAreaVal(String jsonkey, String key) throws JSONException,
			IOException {
		JSONObject jo = null;
		if (issetjo != null && !issetjo.isNull(jsonkey)) {
			jo = issetjo.getJSONObject(jsonkey);
		}
		if (emptyjo != null && !emptyjo.isNull(jsonkey)) {
			jo = emptyjo.getJSONObject(jsonkey);
		}
		String c = "0";
		if (jo != null) {
			if (!jo.isNull("objval")) {
				c = jo.getString("objval");
				if (key.equals("province")) {
					c = c.substring(0, c.indexOf(","));
				}
				if (key.equals("city")) {
					if (c.indexOf(",") == c.lastIndexOf(",")) {
						c = c.substring(c.indexOf(",") + 1);
					} else {
						c = c
								.substring(c.indexOf(",") + 1, c
										.lastIndexOf(","));
					}
				}
				if (key.equals("area")) {
					c = c.substring(c.lastIndexOf(",") + 1);
				}
			}
		}
		return c;
	}

	/**
	 * Builds a picker's labels from the descriptor's defdata, whose keys are numbers: height reads
	 * keys from "140" upward, weight from "35" upward, and the rest from "1" upward, one label per
	 * defdata entry. Returns null when the descriptor is missing or defdata is null or the string
	 * "null".
	 */
	public String[] getArray(String key) throws JSONException {
		JSONObject jo = null;
		if (issetjo != null && !issetjo.isNull(key)) {
			jo = issetjo.getJSONObject(key);
		}
		if (emptyjo != null && !emptyjo.isNull(key)) {
			jo = emptyjo.getJSONObject(key);
		}
		String[] array = null;
		if (jo != null) {
			if (!jo.isNull("defdata")
					&& !jo.getString("defdata").equals("null")) {
				JSONObject defdatajo = jo.getJSONObject("defdata");
				array = new String[defdatajo.length()];
				// For income, defdata only sets the array size. The six labels are fixed here in
				// the order of the codes used by base3 and getChecked.
				if (key.equals("income")) {
					array[0] = "学生或暂无";
					array[1] = "2000元以下";
					array[2] = "2000~5000元";
					array[3] = "5000~10000元";
					array[4] = "10000~20000元";
					array[5] = "20000元以上";
				} else {
					for (int i = 0; i < defdatajo.length(); i++) {
						if (key.equals("height")) {
							array[i] = defdatajo.getString(i + 140 + "");
						} else if (key.equals("weight")) {
							array[i] = defdatajo.getString(i + 35 + "");
						} else {
							array[i] = defdatajo.getString(i + 1 + "");
						}
					}
				}
			}
		}
		return array;
	}

	/**
	 * Display text for a field, taken from valdata. A missing descriptor, a JSON null or the
	 * literal string "null" all give 未填.
	 */
	public String getValue(String key) throws JSONException {
		JSONObject jo = null;
		if (issetjo != null && !issetjo.isNull(key)) {
			jo = issetjo.getJSONObject(key);
		}
		if (emptyjo != null && !emptyjo.isNull(key)) {
			jo = emptyjo.getJSONObject(key);
		}
		String value = "未填";
		if (jo != null && !jo.isNull("valdata")) {
			if (!jo.getString("valdata").equals("null")) {
				value = jo.getString("valdata");
			}
		}
		return value;
	}

	/**
	 * Sends parmas as a UTF-8 form POST and returns the response body. It returns null when the
	 * status is not 200 or when an I/O or illegal-state error occurs, and onPostExecute treats
	 * that like an empty reply.
	 */
	private String postData(String url, Map<String, String> parmas) {
		// 创建HttpClient对象
		HttpClient client = new DefaultHttpClient();
		// 获得HttpPost对象
		HttpPost httpPost = new HttpPost(url);
		// 传递参数
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// 得到所有的key
		if (parmas != null) {
			// HashMap iteration order, so the order of fields in the body is not fixed.
			Set<String> keys = parmas.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				pairs.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}

		String returnConnection = null;
		UrlEncodedFormEntity p_entity;
		try {
			p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(p_entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {
				// 获得HttpEntity中的内容
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				// 从inputStream中读取字符串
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
	 * Joins the lines with their line breaks dropped, decoding with the platform default charset.
	 * The stream is closed in finally, even when reading fails.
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
	 * Handler created with the activity, so handleMessage runs on the main thread after a load. It
	 * writes each row's label from valdata and puts the stored region codes into parmas, so a save
	 * sends them even if no region picker is opened.
	 */
	final Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {

			try {
				base1.setText(getValue("height") + "cm");

				parmas.put("province", getAreaVal("thecity", "province"));
				parmas.put("city", getAreaVal("thecity", "city"));
				parmas.put("area", getAreaVal("thecity", "area"));
				// An empty province name means there is no stored objval, shown as 未填. Otherwise
				// the level names are joined with no separator.
				if (getAreaName("thecity", "province").equals("")) {
					base2.setText("未填");
				} else {
					base2.setText(getAreaName("thecity", "province")
							+ getAreaName("thecity", "city")
							+ getAreaName("thecity", "area"));
				}

				base3.setText(getValue("income"));
				// kg is appended only to real values, not to 未填.
				if (getValue("weight").equals("未填")) {
					base4.setText(getValue("weight"));
				} else {
					base4.setText(getValue("weight") + "kg");
				}
				base5.setText(getValue("degree"));
				base6.setText(getValue("industry"));

				work1.setText(getValue("rank_condition"));
				work2.setText(getValue("company"));
				work3.setText(getValue("company_name"));
				work4.setText(getValue("university"));
				work5.setText(getValue("speciality"));

				parmas.put("home_location", getAreaVal("home", "province"));
				parmas.put("home_sublocation", getAreaVal("home", "city"));
				if (getAreaName("home", "province").equals("")) {
					personal1.setText("未填");
				} else {
					personal1.setText(getAreaName("home", "province")
							+ getAreaName("home", "city"));
				}

				parmas.put("love_location", getAreaVal("love", "province"));
				parmas.put("love_sublocation", getAreaVal("love", "city"));
				if (getAreaName("love", "province").equals("")) {
					personal2.setText("未填");
				} else {
					personal2.setText(getAreaName("love", "province")
							+ getAreaName("love", "city"));
				}

				personal3.setText(getValue("nation"));
				personal4.setText(getValue("belief"));
				personal5.setText(getValue("best_par"));
				personal6.setText(getValue("bloodtype"));

				living1.setText(getValue("house"));
				living2.setText(getValue("auto"));
				living3.setText(getValue("marriage"));
				living4.setText(getValue("children"));
				living5.setText(getValue("smoke_type"));
				living6.setText(getValue("drink_type"));
				living7.setText(getValue("live_cust"));
				living8.setText(getValue("child_want"));
				living9.setText(getValue("parent_together"));
				living10.setText(getValue("paihang"));
				living11.setText(getValue("most_cost"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// pd is set before each run of UserInfoTask, the only sender of this message.
			pd.dismiss();
			// The type extra opens one picker automatically. The view argument is null because
			// those handlers do not read it.
			if (type != null) {
				try {
					if (type.equals("height")) {// 身高
						base1(null);
					}
					if (type.equals("area")) {// 地区
						base2(null);
					}
					if (type.equals("income")) {// 月薪
						base3(null);
					}
					if (type.equals("weight")) {// 体重
						base4(null);
					}
					if (type.equals("degree")) {// 学历
						base5(null);
					}
					if (type.equals("industry")) {// 职业
						base6(null);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Runs postData off the main thread and handles the reply in onPostExecute. The same task
	 * serves both the initial load and saving. The two are told apart only by whether parmas is
	 * empty when the reply arrives.
	 */
	private class UserInfoTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {

			// The query string carries fixed app parameters plus date and accesskey. parmas goes
			// in the form body.
			String result = postData("https://api.app.example/uc/userinfo.api?appid=YOUR_APP_ID&key=YOUR_APP_KEY&pass=YOUR_APP_PASS&date="
					+ date + "&version=1.0&accesskey=" + accesskey, parmas);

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
					// An error value of "0" means success. Any other value gives the load-failure
					// toast, even when this was a save.
					if (jo.getString("error").equals("0")) {
						// Non-empty parmas means the reply answers a save. An empty intent is
						// returned with RESULT_OK, and the screen closes.
						if (parmas != null && parmas.size() > 0) {
							Intent intent = new Intent();
							EditUserInfoActivity.this.setResult(RESULT_OK,
									intent);
							Toast
									.makeText(EditUserInfoActivity.this,
											"资料修改成功", Toast.LENGTH_SHORT).show();
							EditUserInfoActivity.this.finish();
						} else {
							if (!jo.isNull("data")) {
								// Each issetlist entry's val is copied into parmas, so a later
								// save sends every field and not only the edited ones.
								issetjo = jo.getJSONObject("data")
										.getJSONObject("issetlist");
								Iterator iterator = issetjo.keys();
								while (iterator.hasNext()) {
									String key = (String) iterator.next();
									parmas.put(key, issetjo.getJSONObject(key)
											.getString("val"));
								}
								// An empty emptylist arrives as the array "[]", which
								// getJSONObject cannot read as an object. It is skipped in that
								// case and emptyjo stays null.
								if (!jo.getJSONObject("data").getString(
										"emptylist").equals("[]")) {
									emptyjo = jo.getJSONObject("data")
											.getJSONObject("emptylist");
									Iterator iterator1 = emptyjo.keys();
									while (iterator1.hasNext()) {
										String key = (String) iterator1.next();
										parmas.put(key, emptyjo.getJSONObject(
												key).getString("val"));
									}
								}

								// Added after a load, so the following save carries it and parmas
								// is non-empty from then on.
								parmas.put("submitupdate", "true");
								// Row filling is left to updateHandler, which also dismisses pd.
								updateHandler
										.sendEmptyMessage(0);
							} else {
								// A success reply with no data section just closes the dialog,
								// leaving the rows and parmas as they were.
								pd.dismiss();
							}
						}
					} else {
						// pd can be null only on a path where it was never created, so this check
						// guards that dismissal.
						if (pd != null) {
							pd.dismiss();
						}
						Toast.makeText(EditUserInfoActivity.this, "加载失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					if (pd != null) {
						pd.dismiss();
					}
					Toast.makeText(EditUserInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A malformed reply or a missing field ends here, with the same failure toast as a
				// failed request.
				e.printStackTrace();
				pd.dismiss();
				Toast.makeText(EditUserInfoActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Session tracking for MobclickAgent, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
