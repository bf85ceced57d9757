/*
 * Final registration step. onCreate copies every value gathered by the earlier screens out of the
 * intent, and complete adds the nickname and QQ number, validates them and shows a progress
 * dialog. RegisterTask.doInBackground then posts all fields as a form through postData, which
 * reads the reply body with convertStreamToString. onPostExecute dismisses the dialog, parses the
 * reply as JSON and, when "error" is "0", opens LoginActivity with the same credentials. The task
 * reads the activity's fields directly, so complete must set nickname and qq before it starts the
 * task.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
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
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThirdActivity extends Activity {
	
	private EditText register_nickname_et;
	private EditText register_qq_et;
	private ProgressDialog pd = null;
	
	/**
	 * Set once in onCreate from the extras and read later by the background task.
	 */
	private String email;
	private String pw;
	private String sex;
	private String height;
	private String birthday_year;
	private String birthday_month;
	private String birthday_day;
	private String degree;
	private String income;
	private String province;
	private String city;
	private String area;
	private String marriage;
	private String nickname;
	private String qq;
	private String date;
	
	/**
	 * Five to ten digits only: "12345" passes, while "1234" and "12345a" fail.
	 */
	private String qqStr = "^[0-9]{5,10}$";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_third);
		MyApplication.getInstance().addActivity(this);
		
		email = getIntent().getStringExtra("email");
		pw = getIntent().getStringExtra("pw");
		sex = getIntent().getStringExtra("sex");
		height = getIntent().getStringExtra("height");
		birthday_year = getIntent().getStringExtra("birthday_year");
		birthday_month = getIntent().getStringExtra("birthday_month");
		birthday_day = getIntent().getStringExtra("birthday_day");
		degree = getIntent().getStringExtra("degree");
		income = getIntent().getStringExtra("income");
		province = getIntent().getStringExtra("province");
		city = getIntent().getStringExtra("city");
		area = getIntent().getStringExtra("area");
		marriage = getIntent().getStringExtra("marriage");
		
		register_nickname_et = (EditText)findViewById(R.id.register_nickname_et);
		register_qq_et = (EditText)findViewById(R.id.register_qq_et);
		
		//生成时间戳
		Calendar cal = Calendar.getInstance();    
		cal.setTimeInMillis(System.currentTimeMillis());

		// The pattern yields eight digits: a four-digit year, then a two-digit month and a
		// two-digit day. The value is taken once here, so a screen left open past midnight still
		// sends the day it was created.
		Formatter ft = new Formatter(Locale.CHINA);  

		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		
	}
    
	public void back(View view)
	{
		finish();
	}
	
	public void complete(View view)
	{
		nickname = register_nickname_et.getText().toString();
		qq = register_qq_et.getText().toString();
		
		// The nickname is not trimmed, so a single space counts as non-empty.
		if (nickname.length() > 0) {
			if (checkQQ(qq)) {
				pd = new ProgressDialog(RegisterThirdActivity.this);
				pd.setMessage("注册中，请稍等…");
				pd.setIndeterminate(true);
				// The user can cancel the dialog, but cancelling does not stop the task, which
				// still finishes and calls pd.dismiss().
				pd.setCancelable(true);
				pd.show();
				
		    	new Thread(){
		    	    public void run(){
		    	    	// The task is created and executed on this worker thread after
		    	    	// Looper.prepare(). The looper quits once its queue is empty, so
		    	    	// Looper.loop() returns and the thread ends.
		    	    	Looper.prepare();  

		    	    	RegisterTask myTask = new RegisterTask();    
		    	    	// The argument 100 is never read by doInBackground.
		    	    	myTask.execute(100);
		    	    	
		    	    	Looper.myLooper().quitSafely();
		    	    	Looper.loop();
		    	    }
		    	 }.start();
	    	    	    	
			} else {
				Toast.makeText(RegisterThirdActivity.this, "QQ号为5-10位数字", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(RegisterThirdActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	private class RegisterTask extends AsyncTask<Integer, Integer, String> { 
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}
		
		@Override
		protected String doInBackground(Integer... params) {
 		
			// HashMap order is not kept, so the form fields are sent in no fixed order.
			Map<String, String> parmas = new HashMap<String, String>();
		    	
			parmas.put("username", email);
			parmas.put("password", pw);
			// The password is sent twice, as password and as confirmpass, because this flow has no
			// separate confirmation field.
			parmas.put("confirmpass", pw);
			parmas.put("sex", sex);
			parmas.put("year", birthday_year);
			parmas.put("month", birthday_month);
			parmas.put("day", birthday_day);
			parmas.put("height", height);
			parmas.put("degree", degree);
			parmas.put("income", income);
			parmas.put("province", province);
			parmas.put("city", city);
			parmas.put("area", area);
			parmas.put("nickname", nickname);
			parmas.put("marriage", marriage);
			parmas.put("contact_type", "qq");
			parmas.put("contact", qq);
			
			String url = "https://api.service.example/reg?appid=YOUR_APP_ID&key=androidapi&pass=YOUR_API_PASS&date=" + date + "&version=1.0";

			// The result is null when the request fails or the status is not 200, and
			// onPostExecute treats that as a network error.
			String result = postData(url, parmas);
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		//更新ui
		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			try {
				if ((result != null) && (result.length() > 0)) {
					JSONObject jo = new JSONObject(result);
					// getString throws a JSONException when "error" or "message" is missing, and
					// the catch below turns that into the failure toast.
					if (jo.getString("error").equals("0")) {
						Intent intent = new Intent();
						intent.putExtra("username", email);
						intent.putExtra("password", pw);
						intent.setClass(RegisterThirdActivity.this, LoginActivity.class);
						startActivity(intent);
					}
					// The server's message is shown both on success and when the server reports an
					// error.
					Toast.makeText(RegisterThirdActivity.this, jo.getString("message"), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RegisterThirdActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(RegisterThirdActivity.this, "发送注册请求失败！", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Builds a UTF-8 form body from the map, posts it and returns the body only for status 200.
	 * Any other status, and any IllegalStateException or IOException, gives null. A new client is
	 * created for each call and its connection manager is shut down in finally.
	 */
	private String postData(String url, Map<String, String> parmas) { 
		
		String returnConnection = null;
		
		HttpClient client = new DefaultHttpClient();   
		HttpPost httpPost = new HttpPost(url);

		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();  

		// A null map gives an empty form body instead of an exception.
		if(parmas != null) {  
			Set<String> keys = parmas.keySet();
			
			for(Iterator<String> i = keys.iterator(); i.hasNext();) {  
			    String key = i.next();
			    
			    pairs.add(new BasicNameValuePair(key, parmas.get(key)));  
			}
		}   
	
		UrlEncodedFormEntity p_entity;
		try {
			p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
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
		} finally {
			client.getConnectionManager().shutdown();
		}

		return returnConnection;
	}
	
	/**
	 * readLine drops line breaks, so a multi-line body is joined into one line, which still parses
	 * as JSON. The reader uses the platform default charset. On a read error the text read so far
	 * is returned, and the stream is closed either way.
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
	
	public boolean checkQQ(String qq) {
		// The length test runs before the regex, which checks the same 5 to 10 range and also
		// requires digits only.
		if (qq != null && (qq.length() >=5 && qq.length() <= 10)) {
			return qq.matches(qqStr);
		}
		return false;
	}
	//友盟
	public void onResume() {
		// Paired with the MobclickAgent.onPause call below for the analytics agent's session
		// tracking.
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
