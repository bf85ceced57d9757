/*
 * Builds the message screen. onCreate reads the stored user row for the access key, uid and last
 * message time, then, if a network is up, shows a progress dialog and runs MessageTask to fetch
 * notices off the main thread. MessageTask's onPostExecute parses the reply, saves the new message
 * time and signals the Handler h. h turns the feed and system-notice counts and every stored
 * conversation into MessageView rows, stores new user messages and message tokens in the local
 * databases, and wires up the list clicks. The unread counters are shared by h, onActivityResult
 * and the adapter, which shows a badge only while the matching counter is above zero.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.db.MessageTokenDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.db.UserMessageDBHelper;
import com.solrelin.duiai.util.Common;
import com.solrelin.duiai.util.FaceUtil;
import com.solrelin.duiai.util.MessageView;
import com.solrelin.duiai.util.MyApplication;

import java.io.BufferedReader;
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

public class MessageActivity extends Activity {
	/**
	 * Helper over the "user" table; onCreate takes the access key, uid and last message time from
	 * its first row, columns 3, 4 and 8.
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	private ProgressDialog pd = null;
	private JSONObject datajo;
	/**
	 * Backs the adapter; h appends the feed row, then the system-notice row, then one row per
	 * stored conversation, in that order.
	 */
	private List<MessageView> list = new ArrayList<MessageView>();
	private ListView listView;
	private String date, accesskey, uid, msgtime;
	private String accesstime;
	/**
	 * Unread counts read from the reply; onActivityResult sets them to zero and the adapter hides
	 * the badge once they reach zero.
	 */
	private int system_notice_num,feed_notice_num;
	/**
	 * Lazy pattern for a bracketed run, passed to FaceUtil.getExpressionString; on "[a][b]" it
	 * matches twice rather than once across both.
	 */
	private String zhengze = "\\[.+?\\]";
	private UserMessageDBHelper umdb = new UserMessageDBHelper(this, "usermessage", null, 1);
	private MessageTokenDBHelper mtdb = new MessageTokenDBHelper(this, "messagetoken", null, 1);
	private MessageListAdapter mla;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		MyApplication.getInstance().addActivity(this);
		listView = (ListView)findViewById(R.id.message_listview);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Four-digit year followed by two-digit month and day with no separators, sent as the date
		// query parameter.
		Formatter ft = new Formatter(Locale.CHINA);
		date=ft.format("%1$tY%1$tm%1$td", cal).toString();
		
		udb.getReadableDatabase();
		Cursor c = udb.select();
		// Assumes the user table already holds a row; only the first row is read.
		c.moveToPosition(0);
		accesskey = c.getString(3);
		uid = c.getString(4);
		msgtime = c.getString(8);
		// Current time in seconds, captured before the request; it is saved as the new message
		// time only after a successful fetch.
		accesstime = ""+System.currentTimeMillis()/1000;
		c.close();
		udb.close();
		// Without a network no task runs, no adapter is set and the list stays empty.
		if(checkNetwork()){
			pd = new ProgressDialog(this);
			pd.setMessage("加载中，请稍等…");
			pd.setIndeterminate(true);
			pd.setCancelable(true);
			pd.show();
			MessageTask myTask = new MessageTask();
	        // The argument 100 is not read by doInBackground.
	        myTask.execute(100);
		}else{
			Toast.makeText(this, "网络未连接，请检查网络设置", Toast.LENGTH_SHORT).show();
		}
	}
	private boolean checkNetwork() {
	    ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo net = conn.getActiveNetworkInfo();
	    if (net != null && net.isConnected()) {
	        return true;
	    } else {
	        return false;
	    }
	}
	private class MessageTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Integer... params) {
        	// Runs on a worker thread; the previously saved msgtime is sent as accesstime, so the
        	// server is asked from the last successful fetch onward.
        	String result = postData("https://api.service.example/common/sysnotice.api?appid=APP_ID&key=API_KEY&pass=API_PASS&date="+date+"&version=1.0&accesskey="+accesskey+"&accesstime="+msgtime);
			return result;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String result) {
        	JSONObject jo;
        	try {
        		// postData returns null on a non-200 status or an I/O error, which lands here
        		// together with an empty body.
        		if(result != null && result.length() > 0){
	        		jo = new JSONObject(result);
	        		// A reply without "data" just closes the dialog, with no toast.
	        		if(!jo.isNull("data")){
	        			datajo = jo.getJSONObject("data");
	        			// 取到消息后才记下这次的时间，取失败时下次仍从上次的时间取
	        			udb.updateMsgtime(uid, accesstime);
	        			udb.close();
	        			// The what value 0 is not inspected; h only needs datajo, which is already
	        			// set here.
	        			h.sendEmptyMessage(0);
	        		}else{
	        			pd.dismiss();
	        		}
        		}else{
        			if (pd!=null){
        				pd.dismiss();
        			}
        			Toast.makeText(MessageActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
        		}
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
		}
    }
	
	/**
	 * Created on the main thread with the activity, so list building and view setup run on the UI
	 * thread.
	 */
	final Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				//我的动态
				JSONObject feedjo = datajo.getJSONObject("feed");
				feed_notice_num = feedjo.getInt("icount");
				// The count is read once as an int for the badge and once as a string. "0" chooses
				// the placeholder text; any other value gives "you have N" text and is stored as
				// the row's icount.
				if(feedjo.getString("icount").equals("0")){
					list.add(new MessageView("feed","我的动态",new SpannableString("来自你的最新最热的动态"),"feed",null,null,null,null,null,null));
				}else{
					list.add(new MessageView("feed","我的动态",new SpannableString("你有"+feedjo.getString("icount")+"条动态消息"),"feed",null,null,null,null,feedjo.getString("icount"),null));
				}
				//系统通知
				JSONObject sysjo = datajo.getJSONObject("sysnotice");
				system_notice_num = sysjo.getInt("icount");
				if(sysjo.getString("icount").equals("0")){
					list.add(new MessageView("inform","系统通知",new SpannableString("来自系统的温馨提示"),"sysnotice",null,null,null,null,null,null));
				}else{
					list.add(new MessageView("inform","系统通知",new SpannableString("你有"+sysjo.getString("icount")+"条通知"),"sysnotice",null,null,null,null,sysjo.getString("icount"),null));
				}
				//用户消息
				umdb.getReadableDatabase();
				JSONObject umjo = datajo.getJSONObject("usermessage");
				// The message list is only read when the count is not "0".
				if(!umjo.getString("icount").equals("0")){
					JSONArray mja = umjo.getJSONArray("list");
					JSONObject mjo;
					for(int i=0;i<mja.length();i++){
						mjo = mja.getJSONObject(i);
						// A message counts as already stored when any row has the same addtime, so
						// a second message with an identical addtime is not inserted.
						Cursor c = umdb.selectByAddtime(mjo.getString("addtime"));
						if(c.getCount()==0){
							umdb.insert(mjo.getString("msgtoken"), mjo.getString("content"), mjo.getString("senduid"), uid, mjo.getString("addtime"), mjo.getJSONObject("uinfo").toString(), "");
						}
						c.close();
						mtdb.getReadableDatabase();
						// Keeps one token row per (uid, sender) pair; the token from the first
						// message seen for that sender is stored, and later ones are ignored.
						Cursor mtc = mtdb.selectByUid(uid, mjo.getString("senduid"));
						if(mtc.getCount() == 0){
							mtdb.insert(uid, mjo.getString("senduid"), mjo.getString("msgtoken"));
						}
						mtc.close();
						mtdb.close();
					}
				}
				JSONObject ujo;
				String idd;
				// Rows come from the local table, not the reply, so conversations stored earlier
				// still appear when nothing new arrived. Column 6 is the sender info JSON, 2 the
				// text, 1 the token and 5 the add time.
				Cursor mc = umdb.selectDistrictMessage(uid);
				if(mc.getCount()>0){
					mc.moveToFirst();
					while(!mc.isAfterLast()){
						ujo = new JSONObject(mc.getString(6));
						idd = mc.getString(3);
						// Picks the other party of the conversation. For example, with own uid 7,
						// column 3 = 7 and column 4 = 12, tid becomes 12.
						if(idd.equals(uid)){
							idd = mc.getString(4);
						}
						list.add(new MessageView(ujo.getString("photo"),ujo.getString("niname"),FaceUtil.getExpressionString(MessageActivity.this, mc.getString(2), zhengze),"usermessage",null,mc.getString(1),idd,mc.getString(5),null,ujo));
						mc.moveToNext();
					}
				}
				mc.close();
				umdb.close();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached even after a JSONException, so whatever rows were added before the failure
			// are still shown.
			mla = new MessageListAdapter(MessageActivity.this, list);
			listView.setAdapter(mla);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
	                // Only conversation rows can be deleted; returning false for other rows leaves
	                // the long press unhandled.
	                if(list.get(position).getType().equals("usermessage")){
	                	AlertDialog.Builder builder = new AlertDialog.Builder(MessageActivity.this);
	                    builder.setTitle("是否删除这个对话？");
	                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	// Deletes every stored message with this row's token, then removes
	                        	// the row at the position captured when the dialog opened.
	                        	umdb.getWritableDatabase().delete(UserMessageDBHelper.TB_NAME, UserMessageDBHelper.MSGTOKEN + "=?", new String[] { list.get(position).getMsgtoken() });
	                        	umdb.close();
	                        	list.remove(position);
	                        	mla.notifyDataSetChanged();
	                        }
	                    });
	                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                        	dialog.dismiss();
	                        }
	                    });
		                builder.create().show();  
		                return true;
	                }
	                return false;  
                }  
            });
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		        	// Dispatches on row type. The system-notice and feed screens are started for a
		        	// result with request codes 1 and 2.
		        	if(list.get(position).getType().equals("usermessage")){
		        		Intent intent=new Intent();
		        		intent.putExtra("tid", list.get(position).getTid());
		        		intent.putExtra("msgtoken", list.get(position).getMsgtoken());
		        		intent.putExtra("pname", list.get(position).getTitle());
		        		intent.putExtra("ujo", list.get(position).getUinfojo().toString());
		        		intent.setClass(MessageActivity.this, UserMessageActivity.class);
		        		startActivity(intent);
		        	}else if(list.get(position).getType().equals("sysnotice")){
		        		Intent intent=new Intent();
		        		intent.setClass(MessageActivity.this, SystemNoticeActivity.class);
		        		startActivityForResult(intent, 1);
		        	}else if(list.get(position).getType().equals("feed")){
		        		Intent intent=new Intent();
		        		intent.setClass(MessageActivity.this, FeedListActivity.class);
		        		startActivityForResult(intent, 2);
		        	}
		        }
		    });
			pd.dismiss();
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Branches on resultCode, not requestCode: a child that returns 1 clears the system count
		// and one that returns 2 clears the feed count. The notify call then redraws the rows
		// without their badge.
		if(resultCode==1){
			system_notice_num = 0;
		}else if(resultCode==2){
			feed_notice_num = 0;
		}
		if(mla != null){
			mla.notifyDataSetChanged();
		}
		
	}

	/**
	 * The parameter map is always empty, so the POST body is an empty form and every argument
	 * travels in the URL query.
	 */
	private String postData(String url) { 
        Map<String, String> parmas =  new HashMap<String, String>();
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
        UrlEncodedFormEntity p_entity;
		try {
			p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
			httpPost.setEntity(p_entity);
			
			HttpResponse response = client.execute(httpPost);
			
			// Any status other than 200 leaves the result null.
			if(response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				returnConnection = convertStreamToString(content);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
        
        return returnConnection; 
    }
	
	/**
	 * readLine drops line breaks, so a multi-line JSON body is joined into one line. The reader
	 * uses the platform default charset.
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
	
	public void openCancelDialog() {  
        new AlertDialog.Builder(this)  
        .setTitle("提示")
        .setMessage("确定要退出吗？")  
        .setPositiveButton("确认", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialogInterface, int i) {
            	// Closes the application's tracked activities and then kills the process, so
            	// nothing runs after this call.
            	MyApplication.getInstance().exit();
            	android.os.Process.killProcess(android.os.Process.myPid()); 
            	System.exit(0);
            }  
        })  
        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {}  
        }).show();
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Only the first press, with repeat count zero, opens the dialog; holding the key does not
        // open more dialogs.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() ==0) {  
            openCancelDialog();
            return true;
        }  
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public void onLowMemory() {
        // Frees the image cache used for avatar loading.
        BitmapAjaxCallback.clearCache(); 
        super.onLowMemory();
    }
    
    public class MessageListAdapter extends ArrayAdapter<MessageView>{
		public MessageListAdapter(Activity activity, List<MessageView> data) {
			super(activity, 0, data);
		}
		@Override
		public long getItemId(int position) {  
	        // The row id is simply its position.
	        return position;  
	    }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Activity activity = (Activity) getContext();
			View rowView = convertView;
			// Recycled rows are reused, and every field below is reset, except the content color,
			// which is only ever set.
			if (rowView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.message_list, null);
			}
			final MessageView item = getItem(position);
			String imageUrl = item.getAvatar();
			ImageView imageView = (ImageView)rowView.findViewById(R.id.message_avatar);
			AQuery aq = new AQuery(rowView);
			if(imageUrl != null){
				// "feed" and "inform" are marker values that map to built-in icons. Any other
				// string is loaded as an image URL with memory and file caching, rounded to a
				// radius of 12, and falls back to the default picture if loading fails.
				if(imageUrl.equals("feed")){
					imageView.setImageResource(R.drawable.msg_feed_icon);
				}else if(imageUrl.equals("inform")){
					imageView.setImageResource(R.drawable.msg_inform_icon);
				}else{
					aq.id(R.id.message_avatar).image(imageUrl, true, true, 0, 0, new BitmapAjaxCallback(){ 
	                    @Override 
	                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
	                        if (bm != null) {
	                        	try {
	                        		bm = Common.toRoundCorner(bm, 12);
		                        } catch (Exception e) {}
	                            iv.setImageBitmap(bm);
	                        } else {
	                            iv.setImageResource(R.drawable.default_pic);
	                        }
	                    }
	                });
				}
			}else{
				imageView.setImageResource(R.drawable.default_pic);
			}
			
			TextView titleView = (TextView) rowView.findViewById(R.id.message_title);
			titleView.setText(item.getTitle());
			TextView contentView = (TextView)rowView.findViewById(R.id.message_content);
			String content = item.getContent().toString();
			// The two placeholder texts are drawn in the add-time color.
			if(content.equals("来自你的最新最热的动态") || content.equals("来自系统的温馨提示")){
				contentView.setTextColor(getResources().getColor(R.color.message_addtime));
			}
			// Text longer than 18 characters is cut to 17 plus "..."; a 25-character message shows
			// as 20 characters.
			if(content.length()>18){
				content = content.substring(0, 17)+"...";
			}
			contentView.setText(content);
			TextView addtimeView = (TextView) rowView.findViewById(R.id.message_addtime);
			if(item.getAddtime() != null){
				SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd HH:mm"); 
	        	// addtime is in seconds, so it is multiplied by 1000 to get milliseconds, then
	        	// shown as month-day hour:minute.
	        	String time = formatter.format(Long.parseLong(item.getAddtime())*1000); 
				addtimeView.setText(time);
				addtimeView.setVisibility(View.VISIBLE);
			}else{
				addtimeView.setVisibility(View.GONE);
			}
			TextView icountView = (TextView)rowView.findViewById(R.id.message_icount);
			// Conversation rows never show the badge. Feed and system rows show it only while
			// their shared counter is positive, which onActivityResult can reset.
			if((item.getType().equals("sysnotice") && system_notice_num>0) || (item.getType().equals("feed") && feed_notice_num>0)){
				icountView.setVisibility(View.VISIBLE);
				icountView.setText(item.getIcount());
			}else{
				icountView.setVisibility(View.GONE);
			}
			return rowView;
		}
	}
}
