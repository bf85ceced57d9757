/*
 * Second registration step. Tapping a field opens a single-choice dialog, a date picker or a
 * province, city and area spinner dialog. Each choice writes a code into values under the extra
 * name that step three reads, and the readable text goes into the field's TextView. next() checks
 * the required keys in order, then forwards email, pw and every entry in values to
 * RegisterThirdActivity. The area data comes from city JSON read from the data database in
 * onCreate.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.DataDBHelper;
import com.solrelin.duiai.util.Area;
import com.solrelin.duiai.util.City;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.util.Province;
import com.solrelin.duiai.util.ProvinceParse;
import com.solrelin.duiai.util.SearchItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册第二步：选择性别、生日、地区、身高、学历、月薪和婚姻状况，连同邮箱密码交给第三步
 *
 */
public class RegisterSecondActivity extends Activity {

	private DataDBHelper ddb = new DataDBHelper(this, "data", null, 1);
	private TextView register_sex_tv, register_birthday_tv, register_area_tv, register_height_tv,
			register_degree_tv, register_income_tv, register_marriage_tv;
	private Spinner area_spinner_province, area_spinner_city, area_spinner_area;
	private ProvinceParse parse;

	private static final String[] incomeStr = { "学生或暂无", "2000元以下", "2000~5000元", "5000~10000元", "10000~20000元", "20000元以上" };
	/**
	 * Parallel to incomeStr by index, so 5000~10000元 at index 3 sends "30".
	 */
	private static final String[] incomeVal = { "8", "10", "20", "30", "40", "50" };
	private static final String[] marriageStr = { "未婚", "离异", "丧偶" };

	// 已选的值，键即第三步读取的extra名
	private Map<String, String> values = new HashMap<String, String>();
	// 必选项及其名称，按顺序检查
	private static final String[][] required = { { "sex", "性别" }, { "birthday_year", "生日" }, { "province", "地区" },
			{ "height", "身高" }, { "degree", "学历" }, { "income", "月薪" }, { "marriage", "婚姻状况" } };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_second);
		MyApplication.getInstance().addActivity(this);

		register_sex_tv = (TextView) findViewById(R.id.register_sex_tv);
		register_birthday_tv = (TextView) findViewById(R.id.register_birthday_tv);
		register_area_tv = (TextView) findViewById(R.id.register_area_tv);
		register_height_tv = (TextView) findViewById(R.id.register_height_tv);
		register_degree_tv = (TextView) findViewById(R.id.register_degree_tv);
		register_income_tv = (TextView) findViewById(R.id.register_income_tv);
		register_marriage_tv = (TextView) findViewById(R.id.register_marriage_tv);

		// 省市区数据来自启动时保存的城市数据
		ddb.getReadableDatabase();
		Cursor cursor = ddb.select();
		try {
			cursor.moveToPosition(0);
			// Takes column 1 of the first row of the data table as the city JSON; any parse error
			// is only printed.
			parse = ProvinceParse.build(new JSONObject(cursor.getString(1)), 0, 0, 0, false);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		cursor.close();
		ddb.close();
	}

	public void back(View view) {
		finish();
	}

	/**
	 * 单选对话框：选中后显示文字并记下对应的值
	 */
	private void choose(String title, final String[] items, final String[] vals, final String key, final TextView tv) {
		// The checked row is the index of the stored value in vals, so reopening a dialog
		// highlights the earlier choice. With no choice yet, indexOf returns -1 and no row is
		// checked.
		new AlertDialog.Builder(this).setTitle(title)
				.setSingleChoiceItems(items, Arrays.asList(vals).indexOf(values.get(key)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(items[which]);
						values.put(key, vals[which]);
						dialog.dismiss();
					}
				}).show();
	}

	public void sex(View view) {
		choose("性别", SearchItem.sexStr, new String[] { "m", "w" }, "sex", register_sex_tv);
	}

	public void height(View view) {
		String[] vals = new String[SearchItem.heightStr.length];
		for (int i = 0; i < vals.length; i++) {
			// Each value is the label without "cm", so a label like 170cm is sent as 170.
			vals[i] = SearchItem.heightStr[i].replace("cm", "");
		}
		choose("身高", SearchItem.heightStr, vals, "height", register_height_tv);
	}

	public void degree(View view) {
		// 学历的值为degreeStr的下标，去掉"不限"
		choose("学历", Arrays.copyOfRange(SearchItem.degreeStr, 1, 6), new String[] { "1", "2", "3", "4", "5" }, "degree", register_degree_tv);
	}

	public void income(View view) {
		choose("月薪", incomeStr, incomeVal, "income", register_income_tv);
	}

	public void marriage(View view) {
		choose("婚姻状况", marriageStr, new String[] { "1", "2", "3" }, "marriage", register_marriage_tv);
	}

	public void birthday(View view) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// DatePicker months start at 0, hence the +1; a picked month index of 4 and day 9
				// shows as year-5-9, without zero padding.
				register_birthday_tv.setText(year + "-" + (month + 1) + "-" + day);
				values.put("birthday_year", String.valueOf(year));
				values.put("birthday_month", String.valueOf(month + 1));
				values.put("birthday_day", String.valueOf(day));
			}
		}, 1990, 0, 1).show();
	}

	public void area(View view) {
		View layout = getLayoutInflater().inflate(R.layout.register_area, null);
		area_spinner_province = (Spinner) layout.findViewById(R.id.spinner_area_province);
		area_spinner_city = (Spinner) layout.findViewById(R.id.spinner_area_city);
		area_spinner_area = (Spinner) layout.findViewById(R.id.spinner_area_area);
		final List<Province> provinces = parse.getProvinces();
		ArrayAdapter<Province> provinceAdapter = new ArrayAdapter<Province>(this, android.R.layout.simple_spinner_item,
				android.R.id.text1, provinces);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_province.setAdapter(provinceAdapter);
		// Fills the city and area spinners for the first province before any selection event
		// arrives.
		onProvinceChange(0);
		area_spinner_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onProvinceChange(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		new AlertDialog.Builder(this).setTitle("地区").setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reads the three spinners by position, so the province, city and area
						// lists must stay in the same order as their adapters.
						Province p = provinces.get(area_spinner_province.getSelectedItemPosition());
						City c = p.getCities().get(area_spinner_city.getSelectedItemPosition());
						String text = p.getName() + "," + c.getName();
						values.put("province", p.getCode());
						values.put("city", c.getCode());
						// Clears any earlier area first, so picking a city without areas does not
						// keep a stale area code.
						values.remove("area");
						// 没有区县数据的城市不带area
						if (c.getAreas() != null) {
							Area a = c.getAreas().get(area_spinner_area.getSelectedItemPosition());
							values.put("area", a.getCode());
							text += "," + a.getName();
						}
						register_area_tv.setText(text);
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	private void onProvinceChange(final int position) {
		ArrayAdapter<City> cityAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item,
				android.R.id.text1, parse.getProvinces().get(position).getCities());
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		area_spinner_city.setAdapter(cityAdapter);
		// Rebinding cities resets the area spinner to the first city of the new province.
		onCityChange(position, 0);
		area_spinner_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int p, long id) {
				// Uses the captured province position together with the city position, since the
				// city list belongs to that province.
				onCityChange(position, p);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	private void onCityChange(int province_position, int city_position) {
		List<Area> areas = parse.getProvinces().get(province_position).getCities().get(city_position).getAreas();
		// A null areas list hides the area spinner; the OK handler makes the same null check
		// before reading it.
		if (areas != null) {
			area_spinner_area.setVisibility(View.VISIBLE);
			ArrayAdapter<Area> areaAdapter = new ArrayAdapter<Area>(this, android.R.layout.simple_spinner_item,
					android.R.id.text1, areas);
			areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			area_spinner_area.setAdapter(areaAdapter);
		} else {
			area_spinner_area.setVisibility(View.GONE);
		}
	}

	public void next(View view) {
		for (String[] r : required) {
			// Stops at the first missing key in array order and names it in the toast.
			if (!values.containsKey(r[0])) {
				Toast.makeText(this, "请选择" + r[1], Toast.LENGTH_SHORT).show();
				return;
			}
		}
		Intent intent = new Intent(this, RegisterThirdActivity.class);
		// Email and password come from the previous step's intent and pass through unchanged under
		// email and pw.
		intent.putExtra("email", getIntent().getStringExtra("email"));
		intent.putExtra("pw", getIntent().getStringExtra("pw"));
		for (Map.Entry<String, String> e : values.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		startActivity(intent);
	}

	//友盟
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
