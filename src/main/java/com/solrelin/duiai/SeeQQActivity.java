/*
 * Shows one user's contact number fetched from a remote API, limited by a count of remaining views
 * stored in shared preferences under "JiFeng" and "SeeQQ". On create, and again on return from the
 * share screen, CheckPev chooses between fetching through SeeUserQQ and showing a dialog that
 * launches a share activity. SeeUserQQ reads a cached access key from the local user database and
 * starts SeeQQTask. The task's POST result is parsed in onPostExecute and handed to the Handler h
 * through the shared field jo. On a success reply the handler fills in the number, tips and links,
 * then calls SeeUserQQSuccess, which lowers the stored count.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.Common;
import com.solrelin.duiai.util.MyApplication;
import com.solrelin.duiai.wxapi.WXEntryActivity;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SeeQQActivity extends Activity {
	/**
	 * uid comes from the launching intent's "uid" extra; date and accesskey are set by SeeUserQQ
	 * before the task starts, because the background thread reads them to build the URL.
	 */
	private String uid,accesskey,date,qq;
	/**
	 * Written by onPostExecute and read by the handler, so the message must be sent only after it
	 * is set.
	 */
	private JSONObject jo;
	private EditText qq_et;
	private TextView seeqq_remind,tip1,tip2,tip3,tip4;
	private ProgressDialog pd=null;
	/**
	 * Only the fourth column of the first row of this helper's data is read, as the access key.
	 */
	private UserDBHelper udb=new UserDBHelper(this, "user",null, 1);
	private AQuery aq;
	private RelativeLayout rl;
	private SharedPreferences pf;
	/**
	 * Cached copy of the stored view count; CheckPev and SeeUserQQSuccess reload it from
	 * preferences before using it.
	 */
	private int seqqcount=0;
	private int defaultSeeQQCount=3;//默认可以查看3次
	private Button open_qzone_bt=null;//在qq空间打开的按钮
	/**
	 * Stays null until a success reply builds the profile link.
	 */
	private String openurl=null;
	/**
	 * Thumbnail bytes prepared by ShowShare and passed to the share activity as "thumbData".
	 */
	private byte[] bmpbyte;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.seeqq);
		MyApplication.getInstance().addActivity(this);
		uid=getIntent().getStringExtra("uid");
		qq_et=(EditText)findViewById(R.id.qq_et);
		seeqq_remind=(TextView)findViewById(R.id.seeqq_remind);
		rl=(RelativeLayout)findViewById(R.id.qq_box);
		tip1=(TextView)findViewById(R.id.seeqq_tip1);
		tip2=(TextView)findViewById(R.id.seeqq_tip2);
		tip3=(TextView)findViewById(R.id.seeqq_tip3);
		tip4=(TextView)findViewById(R.id.seeqq_tip4);
		open_qzone_bt=(Button)findViewById(R.id.open_qzone_bt);
		// Either branch leaves the screen waiting: a progress dialog with a running task, or a
		// dialog that cannot be cancelled.
		if(CheckPev()){
			SeeUserQQ();
		}else{
			ShowShare();
		}
	}
	protected void SeeUserQQSuccess() {//查看qq成功执行方法
		pf=getSharedPreferences("JiFeng", Context.MODE_APPEND);
		seqqcount=pf.getInt("SeeQQ",0);//获取积分
		// The guard stops the stored count from going below zero: with 3 stored, one success
		// writes 2; with 0 stored nothing is written and 0 is shown.
		if(seqqcount>=1){
			seqqcount--;
			pf.edit().putInt("SeeQQ", seqqcount).commit();//保存积分
		}
		// aq is created in SeeUserQQ, which always runs before the handler can reach this method.
		aq.id(R.id.seeqqcount).text("总积分数："+seqqcount);

		open_qzone_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The link is opened only when the success reply has set one longer than ten
				// characters; otherwise a click hides the button.
				if(!openurl.equals(null)&&openurl.length()>10){
					Common.OpenUrlWindow(SeeQQActivity.this,openurl);
					Toast.makeText(SeeQQActivity.this, "注意，没登录前，需要登录一次之后才可以发送添加好的请求！", Toast.LENGTH_LONG).show();
				}else{
					v.setVisibility(View.GONE);
				}
			}
		});
		
	}
	public void ShowShare() {//显示分享窗口
		String message="您的3次查看机会已经全部用光，您可以分享到微信朋友圈，立即增加30次查看机会！";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(SeeQQActivity.this, "正在生成分享的内容...", Toast.LENGTH_SHORT).show();
						ShareToPengyou();
					}
				});
		builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.create().show();
		
		// The thumbnail is encoded right after the dialog is shown, so bmpbyte is ready before the
		// confirm button can call ShareToPengyou.
		bmpbyte=Common.Bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.shareicon),2);
	}
	public void ShareToPengyou() {//分享到朋友圈
		Intent intent=new Intent(this,WXEntryActivity.class);
		intent.putExtra("title", "这个真给力，应该是目前最好的微信交友应用！");
		intent.putExtra("url", "http://m.app.example");
		intent.putExtra("sharetype", "pengyouquan");
		intent.putExtra("thumbData",bmpbyte);
		// Request code 100 tags this launch, but onActivityResult does not check it and reruns the
		// count check whatever comes back.
		startActivityForResult(intent, 100);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onRestart();
		// The result code only picks the log level; whether a fetch follows depends on the stored
		// count alone.
		if(resultCode==100){
			Log.w("SeeQQ", "返回成功"+resultCode+" requestCode :"+requestCode);
		}else{
			Log.e("SeeQQ", "返回失败"+resultCode+" requestCode :"+requestCode);
		}
		if(CheckPev()){
			SeeUserQQ();
		}else{
			ShowShare();
		}
	}
	/**
	 * Returns false only when a count is stored and is zero or less; a missing key, read as -1, is
	 * first set to defaultSeeQQCount. Example: 2 stored gives true, 0 stored gives false, nothing
	 * stored writes 3 and gives true.
	 */
	public boolean CheckPev() {//检测是否还有查看次数
		boolean b=true;
		pf=getSharedPreferences("JiFeng", Context.MODE_PRIVATE);
		seqqcount=pf.getInt("SeeQQ", -1);//获取key为SeeQQ的int型数据

		if (seqqcount>-1) {//如果改属性有的话
			if(seqqcount<=0){//如果改属性为0的话
				//没有查看次数了
				b=false;
			}
		}else{//如果没有改属性的话
			//初始化为默认查看次数
			pf.edit().putInt("SeeQQ", defaultSeeQQCount).commit();
			pf=getSharedPreferences("JiFeng", Context.MODE_PRIVATE);
			seqqcount=defaultSeeQQCount;
		}
		return b;
	}
	public void SeeUserQQ() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		Formatter ft = new Formatter(Locale.CHINA);
		// Formats the current date as four-digit year, two-digit month and two-digit day with no
		// separators, which is sent as the date query parameter.
		date=ft.format("%1$tY%1$tm%1$td", cal).toString();
		//读取缓存accesskey
		udb.getReadableDatabase();
		Cursor c=udb.select();
		// Relies on at least one stored row; index 3 is the fourth column.
		c.moveToPosition(0);
		accesskey=c.getString(3);
		c.close();
		udb.close();
		
		pd=new ProgressDialog(this);
		pd.setMessage("加载中，请稍等…");
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.show();
		
		SeeQQTask myTask=new SeeQQTask();
		myTask.execute(100);
		
		
		aq=new AQuery(this);
		// Shows the count before the fetch; a later success rewrites this view with the lowered
		// value.
		aq.id(R.id.seeqqcount).text("总次数："+seqqcount);
	}
	/**
	 * Runs on the main thread after jo is set; an "error" value of "0" means success, and any
	 * other value shows the server's "message" text and hides the contact box.
	 */
	Handler h=new Handler(){
		public void handleMessage(Message msg) {
			try {
					if(jo.getString("error").equals("0")){
						qq=jo.getJSONObject("data").getString("contact");
						jo.getJSONObject("data").getString("maxview");
						
						qq_et.setText(qq);

						String t1="2.您也可以直接发邮件给我，邮箱地址："+qq+"@qq.com";
						SpannableStringBuilder style=new SpannableStringBuilder(t1); 
						// Colours the text from character offset 19 to its end.
						style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.email_color)),19,t1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
						tip2.setText(style);
						tip2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Uri uri = Uri.parse("mailto:"+qq+"@qq.com"); 
								Intent it = new Intent(Intent.ACTION_SENDTO, uri);   
								startActivity(Intent.createChooser(it, "请选择邮件类应用"));  
							}
						});
						// The number goes into the hostuin query parameter of the link used by the
						// open button.
						openurl="http://m.qzone.com/profile?no_topbar=1&hostuin="+qq+"&srctype=10";
						tip1.setText("1.如果微信上搜索不到我，您可以直接加我QQ，号码也是这个。");
						tip3.setText("3.【交友提示】如果女方聊了没几句就急着见面，并把你领到一个 '你不熟悉的酒吧餐厅' ，一定要立马闪人并向我们举报，以免遭受经济损失！");
						tip4.setVisibility(View.GONE);
						SeeUserQQSuccess();
					}else{
						seeqq_remind.setVisibility(View.VISIBLE);
						seeqq_remind.setText(jo.getString("message"));
						rl.setVisibility(View.GONE);
					}
				// Reached on both branches; a JSONException skips it, leaving the progress dialog
				// up until the user cancels it.
				pd.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Posts uid and agree=0 off the main thread and returns the response body, or null when the
	 * request fails or the status is not 200.
	 */
	private class SeeQQTask extends AsyncTask<Integer, Integer, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			Map<String, String> parmas=new HashMap<String, String>();
			parmas.put("uid", uid);
			parmas.put("agree", "0");
			String result=postData("https://api.app.example/common/contact.api?appid=YOUR_APP_ID&key=androidapi&pass=YOUR_API_PASS&date="+date+"&version=1.0&accesskey="+accesskey, parmas);
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			//设置填充数据
			try {
				// A null or empty result dismisses the progress dialog and shows a network error
				// toast; a body that is not valid JSON throws at parsing and leaves the dialog
				// showing.
				if(result!=null&&result.length()>0){
					jo=new JSONObject(result);
					h.sendEmptyMessage(0);
				}else{
					pd.dismiss();
					Toast.makeText(SeeQQActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
				}
		} catch (JSONException e) {
			e.printStackTrace();
		}
			super.onPostExecute(result);
		}
	}
	/**
	 * Copies whatever the number field currently holds, empty text included.
	 */
	public void copy(View view) {
		ClipboardManager clipboardManager=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);//获取剪切板服务
		clipboardManager.setText(qq_et.getText().toString());//给剪切板设置文本内容
		Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
	}
	public void back(View view) {
		finish();
	}
	/**
	 * Form-encodes each map entry as UTF-8 and posts it to url; only a 200 reply yields a body,
	 * and I/O or state errors are printed, after which null is returned.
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
			// 参数按utf-8编码
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs,"utf-8");
			httpPost.setEntity(p_entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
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
	 * Joins the lines without their line breaks, so a multi-line body becomes a single line; the
	 * stream is closed even when reading fails.
	 */
	private String convertStreamToString(InputStream is) {
		// 将输入流转化为String
		// 需要一个StringBuilder
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			String line;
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
	        // Resume and pause are forwarded to the analytics agent so it can track sessions for
	        // this activity.
	        MobclickAgent.onResume(this);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
		@Override
		protected void onRestart() {
			super.onRestart();
		}
}
