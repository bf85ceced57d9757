/*
 * Edits a set of preferences (age range, area, height range, degree, income, housing, car) against
 * a remote API, using choice lists the server supplies. onCreate reads province/city JSON and an
 * access key from the local databases, then runs MarrayreqTask with the still-empty parmas map;
 * the reply's data object fills datajo and parmas, and handler h renders the current values. Each
 * picker builds its dialog from getArray and getChecked and writes the chosen code back into
 * parmas. save posts parmas through the same task, and since parmas is no longer empty, a success
 * reply closes the activity.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class EditMarrayreqActivity extends Activity {

	/**
	 * Shared by the initial load and by save. It is dismissed by handler h or by the task's error
	 * branches.
	 */
	private ProgressDialog pd = null;
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private DataDBHelper ddb = new DataDBHelper(this, "data", null, 1);
	/**
	 * The server's data object, keyed by field name. Each entry may hold "val", "valtext",
	 * "valdata" or, for area, "objval". It stays null until the first load succeeds, and the
	 * getters fall back to defaults while it is null.
	 */
	private JSONObject datajo;
	/**
	 * Province/city JSON read from the local data table. Every ProvinceParse.build call reuses it.
	 */
	private JSONObject cityjo;
	// 输入项
	private TextView age_tv,area_tv,height_tv;
	private TextView degree_tv,income_tv,house_tv,auto_tv;
	private Spinner age_spinner_min,age_spinner_max;
	private Spinner area_spinner_province,area_spinner_city;
	private Spinner height_spinner_min,height_spinner_max;
	// 传参
	private String accesskey;
	private String date;
	/**
	 * Replaced on every getAreaChecked and getAreaName call. Code that reads it afterwards sees
	 * the province and city chosen by the most recent call.
	 */
	private ProvinceParse parse;
	// 参数
	private Map<String,String> parmas = new HashMap<String,String>();
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_marrayreq);
		MyApplication.getInstance().addActivity(this);
		
		// 获取输入项
		age_tv=(TextView) findViewById(R.id.marrayreq_age);
		area_tv=(TextView) findViewById(R.id.marrayreq_area);
		height_tv=(TextView)findViewById(R.id.marrayreq_height);
		degree_tv=(TextView)findViewById(R.id.marrayreq_degree);
		income_tv=(TextView)findViewById(R.id.marrayreq_income);
		house_tv=(TextView)findViewById(R.id.marrayreq_house);
		auto_tv=(TextView)findViewById(R.id.marrayreq_auto);
		// 时间
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft =new Formatter(Locale.CHINA);
		// Produces a four-digit year followed by a two-digit month and a two-digit day, with no
		// separators. The value is appended to the request URL.
		date=ft.format("%1$tY%1$tm%1$td",cal).toString();
		
		// 首先，要获取城市数据
		ddb.getReadableDatabase();		
		// Only the first row is read. Column 1 must hold the city JSON, or the JSONObject
		// constructor throws and parse stays null.
		Cursor cursor= ddb.select();
		cursor.moveToPosition(0);
		try {
			cityjo=new JSONObject(cursor.getString(1));
			parse=ProvinceParse.build(cityjo,1,1,1,true);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		cursor.close();
		ddb.close();	
		
		// 读取accesskey
		udb.getReadableDatabase();
		// Column 3 of the first user row is taken as the access key sent with every request.
		Cursor c = udb.select();
		c.moveToPosition(0);
		accesskey=c.getString(3);
		c.close();
		udb.close();
		
		// 1.判断是否可以连接网络
		if(checkNetwork()){
			// 2.进度框，资料加载中
			pd = new ProgressDialog(EditMarrayreqActivity.this);
			pd.setMessage("加载中，请稍等…");
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();							
			// 3.进行加载，这部分内容只在第一次加载的时候用到，其他不需要了
			MarrayreqTask myTask = new MarrayreqTask();
			// parmas is empty here, so the server reply is handled as a load in onPostExecute. The
			// same task posts edits when parmas is non-empty.
			myTask.execute(100);					
		}else{
			Toast.makeText(EditMarrayreqActivity.this, "网络未连接，请检查网络设置", Toast.LENGTH_SHORT).show();  
		}
	}
	
	/**
	 * Created as a field on the UI thread, so handleMessage runs there and may touch views. It is
	 * only triggered after a successful load has set datajo and parmas.
	 */
	final Handler h =new Handler(){
		public void handleMessage(Message msg){
			try {
				// 所有设置
				if(getValue("minage").equals("不限") && getValue("maxage").equals("不限")){
					age_tv.setText("不限");
				}else{
					age_tv.setText(getValue("minage")+"~"+getValue("maxage"));
				}
				// Area codes are stored before the label is built, so a save without opening the
				// area dialog still posts the loaded province and city codes.
				parmas.put("province", getAreaVal("thecity","province"));
				parmas.put("city",getAreaVal("thecity", "city"));
				// getAreaName rebuilds parse from the stored codes. A blank province name is shown
				// as 不限.
				if(getAreaName("thecity","province").equals("")){
					area_tv.setText("不限");
				}else{
					area_tv.setText(getAreaName("thecity","province")+getAreaName("thecity", "city"));
				}
				if(getValue("minheight").equals("不限") && getValue("maxheight").equals("不限")){
					height_tv.setText("不限");
				}else{
					height_tv.setText(getValue("minheight")+"~"+getValue("maxheight"));
				}
				degree_tv.setText(getValue("degree"));
				income_tv.setText(getValue("income"));
				house_tv.setText(getValue("house"));
				auto_tv.setText(getValue("auto"));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Dismissal sits outside the try, so the dialog closes even when a JSON or IO
			// exception interrupts the refresh.
			pd.dismiss();
		}
	};

	private boolean checkNetwork() {
		boolean flag=false;
		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		// Returns true only when an active network exists and reports itself connected. With no
		// active network, getActiveNetworkInfo returns null.
		if (net!=null && net.isConnected()) {
			flag=true;
		}else{
			flag=false;
		}  
		return flag;
	}


	// 修改项
	public void age(View view) throws JSONException{
		LayoutInflater inflater=getLayoutInflater();
		// Spinner position maps to server value through getArray and getChecked. For example, a
		// stored val of 20 gives position 20−17=3, and getArray puts key "20" at index 3 (i=2,
		// 2+18).
		View layout = inflater.inflate(R.layout.search_age,(ViewGroup)findViewById(R.id.search_age_layout));
		
		age_spinner_min = (Spinner) layout.findViewById(R.id.spinner_age_min);
    	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,getArray("minage"));
    	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 下拉样式
    	age_spinner_min.setAdapter(adapter1); // 把adapter放入spinner中	        	
    	age_spinner_min.setSelection(getChecked("minage"),true); // 选择
    	
    	age_spinner_max = (Spinner) layout.findViewById(R.id.spinner_age_max);
    	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,getArray("maxage"));
    	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 下拉样式
    	age_spinner_max.setAdapter(adapter2); // 把adapter放入spinner中	        	
    	age_spinner_max.setSelection(getChecked("maxage"),true); // 选择
    	
		new AlertDialog.Builder(this).setTitle("年龄").setView(layout)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {     
		    public void onClick(DialogInterface dialog, int which) {
		    	// Position 0 is 不限, so a range is rejected only when both ends are concrete and
		    	// min lies after max. For example, min at position 5 and max at position 3 shows a
		    	// toast and stores nothing, and the dialog still closes.
		    	if(age_spinner_min.getSelectedItemPosition()!=0 && age_spinner_max.getSelectedItemPosition()!=0 
		    			&& age_spinner_min.getSelectedItemPosition()>age_spinner_max.getSelectedItemPosition()){
		    		Toast.makeText(EditMarrayreqActivity.this, "重新选择年龄", Toast.LENGTH_SHORT).show(); 
		    	}else{
		    		// The spinner's display text, not its position, is posted as the value.
		    		parmas.put("minage", age_spinner_min.getSelectedItem().toString());
		    	 	parmas.put("maxage", age_spinner_max.getSelectedItem().toString());
			        age_tv.setText(age_spinner_min.getSelectedItem().toString()+"~"+age_spinner_max.getSelectedItem().toString());
		    	}
		        dialog.dismiss();
		    }
		}).setNegativeButton("取消",null).show();
	}
	
	public void height(View view) throws JSONException{
		LayoutInflater inflater=getLayoutInflater();
		// Uses the same layout and validation as age(). getArray fills height keys from 130
		// upward, and getChecked subtracts 129, so a val of 130 lands at position 1.
		View layout = inflater.inflate(R.layout.search_height,(ViewGroup)findViewById(R.id.search_height_layout));
		
		height_spinner_min = (Spinner) layout.findViewById(R.id.spinner_height_min);
    	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getArray("minheight"));
    	adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 下拉样式
    	height_spinner_min.setAdapter(adapter1); // 把adapter放入spinner中	        	
    	height_spinner_min.setSelection(getChecked("minheight"),true); // 选择
    	
    	height_spinner_max = (Spinner) layout.findViewById(R.id.spinner_height_max);
    	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getArray("maxheight"));
    	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 下拉样式
    	height_spinner_max.setAdapter(adapter2); // 把adapter放入spinner中	        	
    	height_spinner_max.setSelection(getChecked("maxheight"),true); // 选择
    	
		new AlertDialog.Builder(this).setTitle("身高").setView(layout)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {     
		    public void onClick(DialogInterface dialog, int which) {
		    	if(height_spinner_min.getSelectedItemPosition()!=0 && height_spinner_max.getSelectedItemPosition()!=0 &&
		    			height_spinner_min.getSelectedItemPosition()>height_spinner_max.getSelectedItemPosition()){
		    		Toast.makeText(EditMarrayreqActivity.this, "重新选择身高", Toast.LENGTH_SHORT).show(); 
		    	}else{
		    		parmas.put("minheight", height_spinner_min.getSelectedItem().toString());
		    		parmas.put("maxheight", height_spinner_max.getSelectedItem().toString());
			        height_tv.setText(height_spinner_min.getSelectedItem().toString()+"~"+height_spinner_max.getSelectedItem().toString());
		    	}
		        dialog.dismiss();
		    }
		}).setNegativeButton("取消",null).show();
	}
	
	public void area(View view) throws JSONException, IOException{
		LayoutInflater inflater=getLayoutInflater();
		View layout = inflater.inflate(R.layout.search_area,(ViewGroup)findViewById(R.id.search_area_layout));
		
		area_spinner_province = (Spinner) layout.findViewById(R.id.spinner_area_province);
		area_spinner_city  = (Spinner) layout.findViewById(R.id.spinner_area_city);
		
		
		// Taken before getAreaChecked rebuilds parse. The confirm handler indexes this list, so it
		// relies on every rebuild yielding the same province order.
		final List<Province> provinces=parse.getProvinces();
    	ArrayAdapter<Province> provinceAdapter = new ArrayAdapter<Province>(this, android.R.layout.simple_spinner_item,android.R.id.text1,parse.getProvinces());
    	provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // 下拉样式
    	area_spinner_province.setAdapter(provinceAdapter); // 把adapter放入spinner中	        	
    	// getAreaChecked also replaces parse with one built from the stored codes, and
    	// onProvinChange then reads that new parse.
    	area_spinner_province.setSelection(getAreaChecked("thecity","province"),true); // 选择
    	// 加载城市列表
    	onProvinChange(getAreaChecked("thecity","province"),true);	    	
    	area_spinner_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	    {
    		// Any later province change reloads the city list and selects its first entry.
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			try {
    				onProvinChange(position,false);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
	    }); 		
		
		new AlertDialog.Builder(this).setTitle("地区").setView(layout).setPositiveButton("确定", new DialogInterface.OnClickListener() {     
		    public void onClick(DialogInterface dialog, int which) {	    	
		    	area_tv.setText(area_spinner_province.getSelectedItem().toString());
		    	// Only a concrete province posts real codes. The city code is looked up by the
		    	// city spinner's position within the selected province's cities. Choosing 不限 posts
		    	// "0" for both, which getValue also shows as 不限.
		    	if(!area_spinner_province.getSelectedItem().toString().equals("不限")){
		    		parmas.put("province",provinces.get(area_spinner_province.getSelectedItemPosition()).getCode());
		    		parmas.put("city",provinces.get(area_spinner_province.getSelectedItemPosition()).getCities().get(area_spinner_city.getSelectedItemPosition()).getCode());
		    		area_tv.setText(area_spinner_province.getSelectedItem().toString()+area_spinner_city.getSelectedItem().toString());
		    	}else{
		    		parmas.put("province","0");
		    		parmas.put("city","0");
		    	}
		    	dialog.dismiss();
		    }
		}).setNegativeButton("取消", null).show();
	}
	
	public void onProvinChange(int position,boolean first) throws JSONException, IOException{
		// Cities come from the current parse at the given province index. The position must
		// therefore be valid in that list.
		ArrayAdapter<City> cityAdapter = new ArrayAdapter<City>(this, android.R.layout.simple_spinner_item,android.R.id.text1,parse.getProvinces().get(position).getCities());
    	cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	area_spinner_city.setAdapter(cityAdapter);
    	// first is true only on the dialog's first fill, where the stored city is restored. A
    	// user-driven province change passes false and selects position 0.
    	if(first){
    		area_spinner_city.setSelection(getAreaChecked("thecity", "city"),true);
    	}else{
    		area_spinner_city.setSelection(0,true);
    	}
	}
	
	public void degree(View view) throws JSONException{
		new AlertDialog.Builder(this).setTitle("学历")
		.setSingleChoiceItems(getArray("degree"), getChecked("degree"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try {
					degree_tv.setText(getArray("degree")[which]);
					parmas.put("degree", which+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	public void income(View view) throws JSONException{
		// Here the list positions are not the codes. Positions 0–6 post 0, 8, 10, 20, 30, 40 and
		// 50, and getChecked reverses this mapping (val 30 → position 4).
		new AlertDialog.Builder(this).setTitle("月薪").setSingleChoiceItems(getArray("income"),getChecked("income"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try {
					income_tv.setText(getArray("income")[which]);
					if(which==0){parmas.put("income", "0");}
					if(which==1){parmas.put("income", "8");}
					if(which==2){parmas.put("income", "10");}
					if(which==3){parmas.put("income", "20");}
					if(which==4){parmas.put("income", "30");}
					if(which==5){parmas.put("income", "40");}
					if(which==6){parmas.put("income", "50");}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Like degree(), this posts the list index as the value.
	 */
	public void house(View view) throws JSONException{
		new AlertDialog.Builder(this).setTitle("居住情况").setSingleChoiceItems(getArray("house"), getChecked("house"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try {
					house_tv.setText(getArray("house")[which]);
					parmas.put("house", which+"");
				} catch (JSONException e) { 
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Like degree(), this posts the list index as the value.
	 */
	public void auto(View view) throws JSONException{
		new AlertDialog.Builder(this).setTitle("购车情况").setSingleChoiceItems(getArray("auto"), getChecked("auto"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				try {
					auto_tv.setText(getArray("auto")[which]);
					parmas.put("auto", which+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	// 返回
	public void back(View view){
		EditMarrayreqActivity.this.finish();
	}
	// 保存
	public void save(View view){
		// pd exists only if onCreate found a network. Otherwise save creates it here.
		if(pd==null){
			pd = new ProgressDialog(EditMarrayreqActivity.this);
		}
		pd.setMessage("保存中，请稍等…");
		pd.show();
		// 进行加载
		MarrayreqTask myTask = new MarrayreqTask();
		// parmas normally holds the loaded values plus any edits, so onPostExecute treats a
		// success reply as a completed save. If the initial load never filled it, the reply is
		// handled as a load instead.
		myTask.execute(100);
	}
	// 获取array
	public String[] getArray(String key) throws JSONException{
		// Returns null when datajo, the key or its valdata is missing. Otherwise it returns
		// valdata's size plus one entry, with 不限 at index 0.
		String[] array=null;
		JSONObject jo=null;
		if(datajo!=null && !datajo.isNull(key)){jo=datajo.getJSONObject(key);}
		if(jo!=null && !jo.isNull("valdata") && !jo.getString("valdata").equals("null")){
			JSONObject valdatajo=jo.getJSONObject("valdata");
			array=new String[valdatajo.length()+1];
			array[0]="不限";
			
			// Income labels are fixed text at indexes 1–6, whatever valdata contains. income() and
			// getChecked map these positions to the server codes.
			if(key.equals("income")){
				array[1]="学生或暂无";array[2]="2000元以下";array[3]="2000~5000元";
				array[4]="5000~10000元";array[5]="10000~20000元";array[6]="20000元以上";
			}else{
				// valdata is keyed by numbers. Range keys start at 130 for height and 18 for age,
				// and other keys start at 1, so index i+1 reads key i+130, i+18 or i+1.
				for(int i=0;i<valdatajo.length();i++){
					if(key.equals("minheight") || key.equals("maxheight")){
						array[i+1]=valdatajo.getString(""+(i+130));
					}else if(key.equals("minage") || key.equals("maxage")){
						array[i+1]=valdatajo.getString(""+(i+18));
					}else{
						array[i+1]=valdatajo.getString(""+(i+1));
					}
				}
			}
		}
		return array;
	}
	// 获取val
	public int getChecked(String key) throws JSONException{
		// Defaults to 0 (不限) when datajo, the key or "val" is absent. Otherwise it converts the
		// stored value into a list position matching getArray.
		int c=0;
		JSONObject jo=null;
		if(datajo!=null && !datajo.isNull(key)){jo=datajo.getJSONObject(key);}		
		if(jo!=null && !jo.isNull("val")){
			c=jo.getInt("val");
			if(key.equals("minage") || key.equals("maxage")){
				c=c-17;
			}else if(key.equals("minheight") || key.equals("maxheight")){
				c=c-129;
			}else if(key.equals("income")){
				// Income codes convert to positions: 8→1, 10→2, 20→3, 30→4, 40→5, 50→6. Any other
				// value, including 0, is returned unchanged.
				if(c==8){c=1;}else if(c==10){c=2;}else if(c==20){c=3;}
				else if(c==30){c=4;}else if(c==40){c=5;}else if(c==50){c=6;}
			}
		}
		return c;
	}
	// 获取value
	public String getValue(String key) throws JSONException{
		// Range keys show the raw "val", and other keys show "valtext". A value of "null" or "0"
		// becomes 不限, and 不限 is also returned while datajo is null.
		String value="不限";
		if(datajo!=null){
			JSONObject jo=datajo.getJSONObject(key);
			if(jo!=null){
				if(key.equals("minage") || key.equals("maxage") || key.equals("minheight") || key.equals("maxheight")){
					value=jo.getString("val");
				}else{				
					value=jo.getString("valtext");
				}
			}
			if(value.equals("null") || value.equals("0")){
				value="不限";
			}
		}
		return value;
	}
	// 获取AreaChecked
	public int getAreaChecked(String jsonkey,String key) throws JSONException, IOException{
		int code=0;
		JSONObject jo=null;
		// objval is a comma-separated code string, "province,city" or "province,city,area". This
		// method requires datajo and the key to be present.
		if(!datajo.isNull(jsonkey)){jo=datajo.getJSONObject(jsonkey);}
		String c=jo.getString("objval");
		String p_code=c.substring(0,c.indexOf(","));
		String c_code;
		// With a single comma, the city code is everything after it. For "12,5", both c_code and
		// a_code become "5". For "12,5,3", they are "5" and "3".
		if(c.indexOf(",")==c.lastIndexOf(",")){
			c_code=c.substring(c.indexOf(",")+1);
		}else{
			c_code=c.substring(c.indexOf(",")+1, c.lastIndexOf(","));
		}
		String a_code=c.substring(c.lastIndexOf(",")+1);
		// parse is rebuilt with these codes marked as checked, and the requested index is read
		// from it. Any key other than province, city or area returns 0.
		parse=ProvinceParse.build(cityjo,Integer.parseInt(p_code),Integer.parseInt(c_code),Integer.parseInt(a_code),true);
		if(key.equals("province")){code=parse.getProvince_checked();}
		if(key.equals("city")){code=parse.getCity_checked();}
		if(key.equals("area")){code=parse.getArea_checked();}
		return code;
	}
	// 获取AreaName
	public String getAreaName(String jsonkey,String key) throws JSONException, IOException{
		JSONObject jo=null;
		if(!datajo.isNull(jsonkey)){jo=datajo.getJSONObject(jsonkey);}		
		String c=jo.getString("objval");
		String p_code=c.substring(0,c.indexOf(","));
		// Only the first two codes are used, and the area code is fixed at 1. For "12,5,3", this
		// builds with 12 and 5.
		String c_code=c.split(",")[1];
		parse=ProvinceParse.build(cityjo, Integer.parseInt(p_code),Integer.parseInt(c_code), 1, true);
		// If key is neither province nor city, the raw objval string is returned unchanged.
		if(key.equals("province")){c=parse.getProvince_name();}
		if(key.equals("city")){c=parse.getCity_name();}
		return c;
	}
	// 获取AreaVal,地区只保留省市编号
	public String getAreaVal(String jsonkey,String key) throws JSONException, IOException{
		JSONObject jo=null;
		if(!datajo.isNull(jsonkey)){jo=datajo.getJSONObject(jsonkey);}		
		String c=jo.getString("objval");
		// For "12,5,3", province gives "12" and city gives "5". Any other key returns the whole
		// objval.
		if(key.equals("province")){
			c=c.substring(0,c.indexOf(","));
		}
		if(key.equals("city")){
			c=c.split(",")[1];
		}
		return c;
	}
	
	// 异步进行加载
		private class MarrayreqTask extends AsyncTask<Integer,Integer,String>{
			@Override			
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected String doInBackground(Integer... params) {
				// The network call runs off the UI thread. It posts the shared parmas map, so
				// edits made while a save is running can change what gets sent.
				String result=postData("https://api.service.example/uc/marrayreq.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="+date+"&version=1.0&accesskey="+accesskey,parmas);
				return result;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}
			@Override
			protected void onPostExecute(String result) {
				try {
					// A null or empty result covers a non-200 status and IO failures in postData.
					// Both paths show the load-failure toast.
					if (result!=null && result.length()>0) {
						JSONObject jo = new JSONObject(result);
						String ge = jo.getString("error");
						// error "0" means success. Any other value shows the server's message
						// instead.
						if(ge.equals("0")){
							// A non-empty parmas marks this reply as a save result, so the
							// activity closes. An empty parmas marks the initial load.
							if(parmas!=null && parmas.size()>0){
								Toast.makeText(EditMarrayreqActivity.this, "资料修改成功", Toast.LENGTH_SHORT).show();
								//关闭
								EditMarrayreqActivity.this.finish();
							}else{
								if(!jo.isNull("data")){
									datajo=jo.getJSONObject("data");	
							    	// Every data key is copied into parmas with its "val", or null
							    	// when "val" is absent, so a later save posts all loaded
							    	// fields.
							    	Iterator<String> iterator=datajo.keys();
							    	while(iterator.hasNext()){
							    		String key=iterator.next();
							    		if(!datajo.getJSONObject(key).isNull("val")){
							    			parmas.put(key,datajo.getJSONObject(key).getString("val"));
							    		}else{
							    			parmas.put(key,null);
							    		}
							    	}
							    	// This also makes parmas non-empty. From here on, every reply
							    	// is treated as a save.
							    	parmas.put("submitupdate","true");
							    	// 刷新显示
							    	h.sendEmptyMessage(0);
								}else{
									pd.dismiss();
								}
							}
						}else{
							pd.dismiss();
							Toast.makeText(EditMarrayreqActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
						}
					}else{
						if(pd!=null){
							pd.dismiss();
						}
						Toast.makeText(EditMarrayreqActivity.this, "加载失败", Toast.LENGTH_SHORT).show();  
					}				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}						
		}
		
		// 连接服务器
		private String postData(String url, Map<String, String> parmas){
			// Each map entry becomes a UTF-8 form field in the POST body. A null map posts an
			// empty form.
			HttpClient client=new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			// 添加要传递的参数
			ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			if (parmas != null) {
				Set<String> keys = parmas.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext()) {
					String key = i.next();
					pairs.add(new BasicNameValuePair(key, parmas.get(key)));
				}
			}
			String returnConnection = null;
			try {
				UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
				httpPost.setEntity(p_entity);
				HttpResponse response=client.execute(httpPost);
				// The body is read only for HTTP 200. Any other status, or an exception, returns
				// null.
				if(response.getStatusLine().getStatusCode()==200){
					HttpEntity entity=response.getEntity();
					InputStream content=entity.getContent();
					returnConnection=convertStreamToString(content);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return returnConnection;
		}
		
		private String convertStreamToString(InputStream is) {
			// readLine strips line breaks, so a multi-line body is joined into one line. The
			// stream is closed in finally, even after a read error.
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
		 * Pairs with onPause to report the activity's foreground time to the analytics agent.
		 */
		public void onResume() {
		    super.onResume();
		    MobclickAgent.onResume(this);
		}
		public void onPause() {
		    super.onPause();
		    MobclickAgent.onPause(this);
		}
}
