/*
 * Hosts the main screen as four tabs, each running its own activity, switched by four radio
 * buttons. onCreate reads the start tab index "current" and the filter extras sex, minage, maxage,
 * province and city from its launch intent. setupIntent then adds the tabs, copies those filters
 * into every tab intent, and selects the start tab and its radio button. After that, the
 * checked-change listener keeps tab and radio in step. Push messaging, update checks and analytics
 * session hooks also start here, and a setup failure shows a toast and relaunches the activity.
 */
package com.solrelin.duiai;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.solrelin.duiai.db.RemindDBHelper;
import com.solrelin.duiai.db.UserDBHelper;
import com.solrelin.duiai.util.MyApplication;

import java.util.List;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class IndexActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener{

	private static final String TAG = null;
	private TabHost mHost = null;
	private Intent mSearchIntent = null, mMessageIntent = null, mSolrelinIntent = null, mUserIntent = null;
	/**
	 * Created as a field initializer with the activity as its context; onCreate opens it and
	 * closes it again.
	 */
	private RemindDBHelper rdb = new RemindDBHelper(this, "remind", null, 1);
	private int current = 0;
	private String sex, minage, maxage, province, city;
	private AQuery aq;
	private UserDBHelper udb;
	private String accesskey;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.index);
				
		// With penaltyDeath on the VM policy, a detected leaked SQLite object ends the process
		// instead of only being logged.
		if (Integer.parseInt(Build.VERSION.SDK) > 9) {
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
	                .penaltyDeath()
	                .build());
		}
		

		UmengUpdateAgent.update(this);

		MessageManager.getInstance().initialize(this.getApplicationContext());
		
		// The cursor and the helper are closed right after use, which matters because the VM
		// policy above kills the process on leaked SQLite objects.
		rdb.getReadableDatabase();
		
		Cursor c = rdb.select();
		
		c.moveToPosition(0);

		c.close();
		rdb.close();
		
		MyApplication.getInstance().addActivity(this);

		mSearchIntent = new Intent(this, SearchActivity.class);
		mMessageIntent = new Intent(this, MessageActivity.class);
		mSolrelinIntent = new Intent(this, SolrelinActivity.class);
		mUserIntent = new Intent(this, UserActivity.class);
		
		// A tap on a notice from GexinSdkMsgReceiver that carries data passes current 1; a plain
		// launch has no extra and gets tab 0.
		current = getIntent().getIntExtra("current", 0);
		
		// Any missing filter stays null and is forwarded to the tabs as a null extra.
		sex = getIntent().getStringExtra("sex");
		minage = getIntent().getStringExtra("minage");
		maxage = getIntent().getStringExtra("maxage");
		province = getIntent().getStringExtra("province");
		city = getIntent().getStringExtra("city");

		// initRadios runs before setupIntent so the listener is already registered when
		// setupIntent checks a radio button, and mHost is assigned there before that check fires
		// onCheckedChanged.
		try {
			initRadios();
			setupIntent(current);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(IndexActivity.this,"运行时发生错误，请退出后重新启动~",Toast.LENGTH_LONG).show();
			// The relaunch intent carries no extras, so the fresh instance opens tab 0 without
			// filters, and finish removes the failed instance.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(IndexActivity.this, IndexActivity.class);
	                startActivity(intent);
					finish();
				}
			}, 800);
		}
	}
	
	/**
	 * Scans at most 30 running services and returns true on the first exact class-name match; an
	 * empty list returns false at once.
	 */
	public static boolean isServiceRunning(Context mContext,String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(30);
		if (!(serviceList.size()>0)) { 
			return false;
		}
		for (int i=0; i<serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}


        private void initRadios() {
        
                ((RadioButton)findViewById(R.id.radio_button1)).setOnCheckedChangeListener(this);
                ((RadioButton)findViewById(R.id.radio_button2)).setOnCheckedChangeListener(this);
                ((RadioButton)findViewById(R.id.radio_button3)).setOnCheckedChangeListener(this);
                ((RadioButton)findViewById(R.id.radio_button4)).setOnCheckedChangeListener(this);
        
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked events are ignored, so each switch moves the tab once, driven by the
                // newly checked button. Buttons 1 to 4 map to the tags added in setupIntent, and
                // other ids do nothing.
                if(isChecked) {
                        switch(buttonView.getId()) {
                        case R.id.radio_button1: 
                                mHost.setCurrentTabByTag("search_tab");
      
                                break;
                        case R.id.radio_button2:
                                mHost.setCurrentTabByTag("message_tab");
                                break;
                        case R.id.radio_button3:
                                mHost.setCurrentTabByTag("solrelin_tab");
                                break;
                        case R.id.radio_button4:
                                mHost.setCurrentTabByTag("user_tab");
                                break;
                        default:
                        		break;
                        }
                }

        }

	private void setupIntent(int c){
		this.mHost = getTabHost();
                
		// The order in which tabs are added fixes their indexes: 0 search, 1 message, 2 solrelin, 3
		// user. Both setCurrentTab(c) and the radio mapping below depend on this order.
		mHost.addTab(buildTabSpec("search_tab", R.string.tab_search, R.drawable.ic_launcher, this.mSearchIntent));
		mHost.addTab(buildTabSpec("message_tab", R.string.tab_message, R.drawable.ic_launcher, this.mMessageIntent));
		mHost.addTab(buildTabSpec("solrelin_tab", R.string.tab_solrelin, R.drawable.ic_launcher, this.mSolrelinIntent));
		mHost.addTab(buildTabSpec("user_tab", R.string.tab_user, R.drawable.ic_launcher, this.mUserIntent));
		mHost.setCurrentTab(c);
                // Only indexes 0 to 3 check a radio button; any other value leaves all four
                // unchecked.
                if(c == 0){
                      ((RadioButton) findViewById(R.id.radio_button1)).setChecked(true); 
                }else if(c == 1){
                      ((RadioButton) findViewById(R.id.radio_button2)).setChecked(true); 
                }else if(c == 2){
                      ((RadioButton) findViewById(R.id.radio_button3)).setChecked(true); 
                }else if(c == 3){
                      ((RadioButton) findViewById(R.id.radio_button4)).setChecked(true); 
                }
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		// Both branches put the same five filters on the tab's field intent, changing that intent
		// in place; only the message tab also gets FLAG_ACTIVITY_CLEAR_TOP. The filter values are
		// the fields read in onCreate, so they must be set before setupIntent runs.
		if (tag.equals("message_tab")) {
			return this.mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("sex", sex).putExtra("minage", minage)
						.putExtra("maxage", maxage).putExtra("province", province)
						.putExtra("city", city));
		} else {
			return this.mHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content
						.putExtra("sex", sex).putExtra("minage", minage)
						.putExtra("maxage", maxage).putExtra("province", province)
						.putExtra("city", city));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics sessions are paired: resumed here and paused in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onLowMemory() {
	        // Drops AQuery's cached bitmaps before passing the callback on, freeing memory when
	        // the system asks for it.
	        BitmapAjaxCallback.clearCache();
	        super.onLowMemory();
	 
	}
}
