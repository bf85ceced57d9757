/*
 * Receives push broadcasts and turns them into things the user sees or into a hand-off to another
 * screen. onReceive stores the context and intent in fields, then branches on the integer "action"
 * extra. For a byte payload it parses JSON and calls SendNotice, which posts a status-bar notice
 * that opens IndexActivity. For a client id it calls BindUserCid, which forwards the id to
 * ContextActivity, and a third action is only logged. Both helpers read the context field, so they
 * work only after onReceive has set it earlier in the same call.
 */
package com.solrelin.duiai;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.androidquery.AQuery;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class GexinSdkMsgReceiver extends BroadcastReceiver {
	
    private Context context = null;
    private Intent intentpub = null;
    private int sysnotice = 1;
    private int sysnotice_audio = 1;
    private int syspush = 1;
    private UserDBHelper udb = null;
    private String accesskey;
    
    private SharedPreferences psh;
    private Common common;
    private String date;
    
    private AQuery aq;
    static final String TAG = "GexinSdkMsgReceiver";
    /**
     * SendNotice cancels and re-posts under this one id, so at most one notice from this receiver
     * is shown and each new one replaces the last.
     */
    static final int TAG_ID = 874233;
    
	@SuppressLint({ "NewApi", "Override" })
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
        this.intentpub = intent;
        int sysVersion = Integer.parseInt(Build.VERSION.SDK);
        // Build.VERSION.SDK is a string, so it is parsed first; the policies are installed only
        // above API level 9 and here they only log, never stop the process.
        if (sysVersion > 9) {
	        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	                .detectDiskReads()
	                .detectDiskWrites()
	                .detectNetwork()
	                .penaltyLog()
	                .build());
	        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	                .detectLeakedSqlLiteObjects()
	                .detectLeakedSqlLiteObjects()
	                .penaltyLog()
	                .build());
        }
        
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) 
        {
        case 10001:
            // 获取透传（payload）数据
            byte[] payload = bundle.getByteArray("payload");

            if (payload != null) 
            {
                // The bytes are decoded with the platform default charset.
                String data = new String(payload);
                
                if (data != null && data.length() > 0) {
                    Log.d(TAG, "Got Payload:" + data);
                    
                    JSONObject obj;
                    try {
                        obj = new JSONObject(data);
                        
                        Log.w(TAG, "收到新数据:" + data);
                        
                        // Each missing key falls back to a fixed default, so even a payload of {}
                        // yields a complete notice with datatype "notice" and no data object.
                        String title = obj.optString("title", "系统通知");
                        String message = obj.optString("message", "您收到一条系统通知");
                        String tips = obj.optString("tips", "您收到一条新的系统通知");

                        String datatype = obj.optString("datatype", "notice");
                        SendNotice(title, message, tips, obj.optJSONObject("data"), datatype);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        
                        Log.w(TAG, "收到新数据:" + data);
                        
                        // A payload that is not a JSON object is shown verbatim as the message
                        // under a fixed title; with no data, the notice opens IndexActivity on its
                        // first tab.
                        String title = "来自对爱的消息", message = data, tips = "您收到一条对爱的消息";
                        SendNotice(title, message, tips, null, null);
                    }
                    
                }
            }
            break;
            
        case 10002:
            // 获取ClientID(CID)
            String cid = bundle.getString("clientid");
            Log.w(TAG, "需要绑定CID:" + cid);
            
            // Any failure while starting ContextActivity is caught and logged, so the receiver
            // still returns normally.
            try
            {
            	BindUserCid(cid);
            }
            catch (Exception e) 
            {
            	e.printStackTrace();
            	Log.w(TAG, "绑定CID 错误:" + e.getMessage().toString());
			}
            
            break;

        case 10004: {
            String cell = bundle.getString("cell");

            Log.d(TAG, "BIND_CELL_STATUS:" + cell);
            break;
        }

        default:
            break;
        }
    }

	private void BindUserCid(String data) 
	{
        // Null or empty ids are ignored. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
        // context is not an Activity, and starting an activity from it requires a new task.
        if (data != null && data.length() > 0) {
        	
        	Intent inte = new Intent(context, ContextActivity.class);
        	
            inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inte.putExtra("datatype", "BindUserCid");
            inte.putExtra("data", data);
            
            context.startActivity(inte);
        }
	}
	
	private void SendNotice(String title, String message, String tips, JSONObject data, String datatype) {
	    NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notiManager.cancel(TAG_ID);
	    Notification notification = new Notification(R.drawable.ic_launcher, tips, System.currentTimeMillis());

	    Intent ingoto = new Intent(context, IndexActivity.class);
                    
        ingoto.putExtra("from", "notification");
        // Only a payload with a data object adds extras beyond "from". The data object's own
        // datatype wins over the argument, and current 1 makes IndexActivity open its second tab.
        // For example, {"data":{"id":5}} gives datatype "notice", data "{\"id\":5}" and current 1.
        if (data != null) {
            ingoto.putExtra("datatype", data.optString("datatype", datatype));
            ingoto.putExtra("data", data.toString());
            ingoto.putExtra("current", 1);
        }

        ingoto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    
        // The request code is always 0. Intents that differ only in extras therefore match the
        // same PendingIntent.
        // FLAG_UPDATE_CURRENT puts this notice's extras into it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, ingoto, PendingIntent.FLAG_UPDATE_CURRENT);
                    
        notification.setLatestEventInfo(context, title, message, contentIntent);

        // Sound is requested only while sysnotice_audio is 1; defaults is assigned rather than
        // or-ed, so it holds only the sound default.
        if (sysnotice_audio == 1) {
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.audioStreamType = Notification.STREAM_DEFAULT;
        }
                    
        // Auto-cancel removes the notice once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notiManager.notify(TAG_ID, notification);
    } 
}
