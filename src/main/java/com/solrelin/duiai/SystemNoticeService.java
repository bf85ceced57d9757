/*
 * Polls a server once a minute for counts of new feed items, system notices and private messages,
 * and raises a status-bar notification when a count grows. onStartCommand loads the access key,
 * user id and last access time from row 0 of the user table, and the enable flags and time window
 * from row 0 of the remind table. MyTimer posts the request on the Timer thread, stores the
 * reply's data object in datajo and wakes messageHandler, which compares counts on the main
 * thread. onDestroy cancels the timer and writes msgtime back so the next start resumes from it.
 */
package com.solrelin.duiai;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solrelin.duiai.db.RemindDBHelper;
import com.solrelin.duiai.db.UserDBHelper;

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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对爱消息通知服务类
 *
 */
public class SystemNoticeService extends Service
{
	/**
	 * 声明NotificationManager
	 */
	private NotificationManager noticeManager = null;
	/**
	 * 声明Intent
	 */
	private Intent noticeIntent = null;
	/**
	 * 声明PendingIntent
	 */
	private PendingIntent noticePendingIntent = null;
	/**
	 * 声明数据库帮助类对象
	 */
	private UserDBHelper udb = new UserDBHelper(this, "user", null, 1);
	/**
	 * 声明用户信息修改时间
	 */
	private String msgtime;
	/**
	 * 声明未读用户消息数
	 */
	private int um_num = 0;
	/**
	 * 声明未读关注消息数
	 */
	private int f_num = 0;
	/**
	 * 声明未读通知数
	 */
	private int sys_num = 0;
	/**
	 * 声明用户id
	 */
	private String uid;
	/**
	 * 声明当前日期
	 */
	private String date;
	/**
	 * 声明用户验证码
	 */
	private String accesskey;
	/**
	 * 声明接收通知类型
	 */
	private String userMessageEnabled;
	/**
	 * Holds "yes" or "no" from column 2 of the remind row; only "yes" lets feed notifications
	 * through, and "no" in all three flags stops the service.
	 */
	private String feedEnabled;
	/**
	 * Read from column 3 of the remind row, the favorites column, and gates system-notice
	 * notifications the same way.
	 */
	private String sysNoticeEnabled;
	/**
	 * 声明开始提醒时间
	 */
	private int minTime;
	/**
	 * 声明结束提醒时间
	 */
	private int maxTime;
	/**
	 * 声明服务开启循环的时间间隔
	 */
	private long period = 1000 * 60;
	/**
	 * 声明服务开启循环的时钟
	 */
	private Timer timer;
	/**
	 * 声明当前时间
	 */
	private int nowTime;
	/**
	 * 声明Remind数据库帮助类
	 */
	private RemindDBHelper rdb = new RemindDBHelper(this, "remind", null, 1);
	/**
	 * 声明JSON对象
	 */
	private JSONObject datajo;
	
	/**
	 * 启动服务时调用该方法
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//实例化通知管理器对象
		noticeManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		//创建Calendar
		Calendar cal = Calendar.getInstance();
		// This instant becomes the date string sent on every poll, with year, month and day joined
		// without separators; it is computed only here, so it stays fixed until the service is
		// started again.
		cal.setTimeInMillis(System.currentTimeMillis());
		//创建Formatter
		Formatter ft = new Formatter(Locale.CHINA);
		//格式化时间
		date = ft.format("%1$tY%1$tm%1$td", cal).toString();
		//打开数据连接
		udb.getReadableDatabase();
		//创建指向用户信息的Cursor对象，并移动游标到第一条数据
		Cursor c = udb.select(); c.moveToPosition(0);
		//获取用户accesskey
		accesskey = c.getString(3);
		//获取用户id
		uid = c.getString(4);
		//获取用户信息提醒修改时间
		msgtime = c.getString(8);
		//关闭Cursor
		c.close();
		//关闭数据连接
		udb.close();
		//实例化Intent
		noticeIntent = new Intent(this, IndexActivity.class);
		// Tapping any of the three notification kinds reopens IndexActivity with current set to 1,
		// through the one PendingIntent built below.
		noticeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		//传递current值为1
		noticeIntent.putExtra("current", 1);
		//实例化PendingIntent
		noticePendingIntent = PendingIntent.getActivity(this, 0, noticeIntent, 0);
		//实例化Remind数据库帮助类对象的数据连接
		rdb.getReadableDatabase();
		//创建指向Remind数据的Cursor对象，并移动游标到第一条数据
		Cursor cursor = rdb.select(); cursor.moveToPosition(0);
		//获取接受私信类型
		userMessageEnabled = cursor.getString(1);
		//获取接受关注类型
		feedEnabled = cursor.getString(2);
		//获取接受收藏类型
		sysNoticeEnabled = cursor.getString(3);
		//获取开始时间
		minTime = Integer.parseInt(cursor.getString(4).replaceAll(":", ""));
		//获取结束时间
		maxTime = Integer.parseInt(cursor.getString(5).replaceAll(":", ""));
		//创建格式化时间的SimpleDateFormat对象
		SimpleDateFormat formatter = new SimpleDateFormat ("HHmm");
		//获取当前系统时间
		nowTime = Integer.parseInt(formatter.format(System.currentTimeMillis()));
		//关闭Cursor
		cursor.close();
		//关闭数据连接
		rdb.close();
		// Both cursor reads above need at least one row, and the remind times must be digits once
		// colons are removed, e.g. "08:30" becomes 830.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 创建服务时调用该方法
	 */
	public void onCreate()
	{
		super.onCreate();
		// Daemon timer: the first run comes 5 seconds after creation, then one every period
		// (60,000 ms), and each run reads the fields onStartCommand fills.
		timer = new Timer(true);
		//延迟5秒后每时间间隔period执行一次
		timer.schedule(new MyTimer(), 5000, period);
	}
	
	/**
	 * 保存信息修改时间并销毁服务
	 */
	public void onDestroy()
	{
		//停止循环的时钟
		timer.cancel();
		//打开数据连接
		udb.getReadableDatabase();
		//更新用户信息修改时间
		udb.updateMsgtime(uid, msgtime);
		//关闭数据库连接
		udb.close();
		super.onDestroy();
	}
	
	/**
	 * 定义Handler对象
	 */
    final Handler messageHandler = new Handler()
    {
    	/**
    	 * 根据获取到的数据显示提醒通知
    	 */
    	public void handleMessage(Message msg)
    	{
    		// A missing key throws JSONException and skips every later check in this message, e.g.
    		// a reply without "feed" leaves notices and private messages unchecked as well.
    		try
    		{
    			//在接收用户消息，关注消息和系统通知均选择不接收时，关闭服务
    			if(userMessageEnabled.equals("no") && feedEnabled.equals("no") && sysNoticeEnabled.equals("no"))
    			{
    				// stopSelf leads to onDestroy, which cancels the timer and saves msgtime.
    				stopService(noticeIntent); stopSelf();
    			}
    			else
    			{
	    			//获取返回的JSON对象的动态附加对象
	    			JSONObject feedjo = datajo.getJSONObject("feed");
	    			//如果关注消息数增加了，显示提醒的通知
					if(feedjo.getInt("icount") > f_num && feedEnabled.equals("yes"))
	    			{
	    				//实例化通知
	    				Notification notice = new Notification(R.drawable.ic_launcher, "你有" + feedjo.getInt("icount") + "条新动态，点击查看", System.currentTimeMillis());
	    				//点击后自动清除通知
	    				notice.flags = Notification.FLAG_AUTO_CANCEL;
	    				// Sound plays only when the previous count was 0: with f_num 0 and icount
	    				// 3 the notice rings and f_num becomes 3, a later icount of 5 replaces it
	    				// silently, and 3 again shows nothing.
	    				if(f_num == 0) notice.defaults = Notification.DEFAULT_SOUND;
	    				//设置音频模式
	                	notice.audioStreamType = Notification.STREAM_DEFAULT;
	    				//设置通知内容
	    				notice.setLatestEventInfo(SystemNoticeService.this, "对爱", "你有" + feedjo.getInt("icount") + "条新动态，点击查看", noticePendingIntent);
	    				//设置通知图标
	    				notice.icon = R.drawable.ic_launcher;
	    				//设置状态栏提示文字
	    				notice.tickerText = "你有" + feedjo.getInt("icount") + "条新动态，点击查看";
	    				//发送处理通知
	    				noticeManager.notify(0, notice);
	    				//更新已读的关注消息数
	    				f_num = feedjo.getInt("icount");
	    			}
		    		//获取返回的JSON对象的系统通知附加对象
	    			JSONObject sysjo = datajo.getJSONObject("sysnotice");
	    			//如果系统通知数增加了，显示提醒的通知
					if(sysjo.getInt("icount") > sys_num && sysNoticeEnabled.equals("yes"))
	    			{
	    				//实例化通知
	    				Notification notice = new Notification(R.drawable.ic_launcher, "你有" + sysjo.getInt("icount") + "条新通知，点击查看", System.currentTimeMillis());
	    				//点击后自动清除通知
	    				notice.flags = Notification.FLAG_AUTO_CANCEL;
	    				// Same rule with sys_num; id 1 keeps this kind apart, so a newer count
	    				// replaces only the previous system notice.
	    				if(sys_num == 0) notice.defaults = Notification.DEFAULT_SOUND;
	    				//设置音频模式
	                	notice.audioStreamType = Notification.STREAM_DEFAULT;
	    				//设置通知内容
	    				notice.setLatestEventInfo(SystemNoticeService.this, "对爱", "你有" + sysjo.getInt("icount") + "条新通知，点击查看", noticePendingIntent);
	    				//发送处理通知
	    				noticeManager.notify(1, notice);
	    				//更新已读的通知数
	    				sys_num = sysjo.getInt("icount");
	    			}
	        		//获取返回的JSON对象的私信附加对象
	    			JSONObject umjo = datajo.getJSONObject("usermessage");
	    			//如果私信数增加了，显示提醒的通知
					if(umjo.getInt("icount") > um_num && userMessageEnabled.equals("yes"))
	    			{
	    				//实例化通知
	    				Notification notice = new Notification(R.drawable.ic_launcher, "你有" + umjo.getInt("icount") + "条新私信，点击查看", System.currentTimeMillis());
	    				//点击后自动清除通知
	    				notice.flags = Notification.FLAG_AUTO_CANCEL;
	    				// Same rule with um_num under id 2; counters are never lowered, so after
	    				// icount falls the next notice waits until it passes the highest count
	    				// already shown.
	    				if(um_num == 0) notice.defaults = Notification.DEFAULT_SOUND;
	    				//设置音频模式
	                	notice.audioStreamType = Notification.STREAM_DEFAULT;
	    				//设置通知内容
	    				notice.setLatestEventInfo(SystemNoticeService.this, "对爱", "你有" + umjo.getInt("icount") + "条新私信，点击查看", noticePendingIntent);
	    				//发送处理通知
	    				noticeManager.notify(2, notice);
	    				//更新已读的私信数
	    				um_num = umjo.getInt("icount");
	    			}
    			}
    		}
    		catch (JSONException e) { e.printStackTrace(); }
    		
    	}
    };
	
	
	/**
	 * Runs on the Timer thread, so the blocking call in postData stays off the main thread;
	 * results reach the handler only through datajo.
	 */
	class MyTimer extends TimerTask
	{
		public void run() 
		{
			//获取当前系统时间
			nowTime = Integer.parseInt(new SimpleDateFormat("HHmm").format(System.currentTimeMillis()));
			// Times compare as HHmm integers with strict bounds: for 800 to 2230, 08:00 does not
			// poll but 08:01 (801) does; a minTime above maxTime, such as 2200 to 700, matches no
			// time.
			if(nowTime > minTime && nowTime < maxTime)
			{
				//通过PostData获取服务器返回的信息
				String result = postData("https://api.dating-app.example/common/sysnotice.api?appid=YOUR_APP_ID&key=YOUR_API_KEY&pass=YOUR_API_PASS&date="+ date +"&version=1.0&accesskey=" + accesskey + "&accesstime=" + msgtime);
				try
				{
					//如果返回的不为空，解析返回的数据
					if (result != null)
					{
						if (result.length() > 0)
						{
							// Any non-empty reply advances msgtime to the current Unix time in
							// seconds minus 5, sent as accesstime next poll; this happens before
							// parsing, so an unparseable body still advances it.
							msgtime = "" + (System.currentTimeMillis()/1000 - 5);
							//创建新的JSON对象返回的数据
							JSONObject jo = new JSONObject(result);
							//如果返回的数据中包含data，发送空消息，通过handler进行后续的处理
							if (!jo.isNull("data"))
							{
								datajo = jo.getJSONObject("data");
								// The message carries no data; the handler reads datajo when it
								// runs, so it sees whatever value was stored last.
								messageHandler.sendEmptyMessage(0);
							}
						}
					}
				}
				catch (JSONException e) { e.printStackTrace(); }
			}
		}
	}
	
	/**
	 * 不支持绑定，返回null
	 */
	public IBinder onBind(Intent arg0) { return null; }
	
	/**
	 * 该方法负责向服务器发送请求
	 * 
	 * @param url URL地址
	 * @return 服务器返回的数据
	 */
	private String postData(String url)
	{
		//声明参数
        Map<String,String> parmas = new HashMap<String,String>();

        //获取HttpClient
        HttpClient client = new DefaultHttpClient();

        //通过HttpPost提交表单
        HttpPost httpPost = new HttpPost(url);

        //创建List列表保存参数NameValuePair列表
        ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

        //根据Map设置POST组到ArrayList中
        if(parmas!=null)
        {
            //获取参数中所有的键
            Set<String> keys = parmas.keySet();
            // parmas is always empty, so no pairs are added and the POST body is an empty form;
            // all request data travels in the URL query string.
            for(Iterator<String> i = keys.iterator(); i.hasNext();)
            {
                String key = i.next();
                pairs.add(new BasicNameValuePair(key, parmas.get(key)));
            }
        }
        
        //声明String保存返回后的结果
        String returnConnection = null;
        
        try
        {
            //设置编码
        	UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(pairs, "utf-8");
        	//设置参数
        	httpPost.setEntity(p_entity);
            //发送POST请求
            HttpResponse response = client.execute(httpPost);
            //设置返回结果
            if(response.getStatusLine().getStatusCode() == 200)
            {
	            HttpEntity entity = response.getEntity();
	            InputStream content = entity.getContent();
	            returnConnection = convertStreamToString(content);
            }else return returnConnection;
        }
        catch (IllegalStateException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
        // Null on a non-200 status or a caught exception, the body text otherwise; run() skips
        // both null and empty.
        return returnConnection;
    }

	/**
	 * 定义convertStreamToString方法以接收服务器返回的结果
	 * 
	 * @param is 输入流
	 * @return 服务器返回的数据
	 */
    private String convertStreamToString(InputStream is)
    {
        //实例化一个BufferedReader
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        //实例化一个StringBuilder
        StringBuilder sb = new StringBuilder();
        //声明String line保存
        String line = null;
        try
        {
            //依次读取输入流
        	while((line = reader.readLine()) != null) 
            { 
                // readLine strips line breaks, so lines are joined with no separator; JSON needs
                // commas and colons between tokens, not line breaks.
                sb.append(line);
            }
        }
        catch (IOException e) { e.printStackTrace(); }
        finally
        {
            // Closed in finally even when a read fails, in which case the text read so far is
            // returned.
            try { is.close(); }
            catch (IOException e) { e.printStackTrace(); }
        }
        //返回读取的内容
        return sb.toString();
    }
}
