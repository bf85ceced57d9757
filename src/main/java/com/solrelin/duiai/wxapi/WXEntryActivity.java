/*
 * Sends a webpage share to WeChat and receives WeChat's result. When started with a non-empty
 * "sharetype" extra, onCreate stores that type in the "sharetype" preferences, and sendmessage
 * builds and dispatches the request, then closes the screen. When a response reaches onResp, it
 * reads the type back from preferences, adds points through addDayCount on success, clears the
 * stored type, sets the activity result and finishes.
 */
package com.solrelin.duiai.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.Common;

import org.json.JSONObject;

/**
 * 微信客户端回调activity
 */
@SuppressWarnings("deprecation")
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI wxapi = null;
	private Common common = null;
	private byte[] bmpbyte=null;
	private Intent post = null;
	private String picurl = null;
	private JSONObject itemjson = null;
	private String openurl = null;
	protected AQuery aq = null;
	private String sharetype = null;
	/**
	 * Id given to the bare ProgressBar that forms this screen's whole content.
	 */
	private int progressid = 8956756;
	/**
	 * Value passed to setResult: 100 after a successful share, otherwise the SDK's errCode.
	 */
	private int ResultCode = 0;
	/**
	 * Points added per successful share; onCreate resets it to 30.
	 */
	private int addSeeQQCount = 30;
	private String sendtitle;
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		addSeeQQCount = 30;
		ProgressBar pb = new ProgressBar(this);
		pb.setId(progressid);
		pb.setLayoutParams(new  ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(pb);
		common = new Common(this);
		aq = new AQuery(this);
		wxapi = common.regWeixin();
		post = getIntent();
		pref = getSharedPreferences("sharetype", Activity.MODE_PRIVATE);
		if (post == null) {
			common.alert("对不起，参数错误~", Toast.LENGTH_SHORT);
			onBackPressed();
		} else {
			sharetype = post.getStringExtra("sharetype");
			// handleIntent runs on every launch, so an intent carrying a WeChat response reaches
			// onResp; an empty or missing sharetype skips sending entirely.
			wxapi.handleIntent(post, this);
			if (sharetype == null || sharetype.equals("")) {
			} else {
				// commit writes synchronously, so the type is saved before the request is sent.
				pref.edit().putString("sharetype", sharetype).commit();
				openurl = post.getStringExtra("url");
				sendtitle = post.getStringExtra("title");
				bmpbyte = post.getByteArrayExtra("thumbData");
				
				sendmessage();
			}
		}
	}

	public void sendmessage(){
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = openurl;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = sendtitle;
		if(bmpbyte!=null){
			msg.thumbData=bmpbyte;
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Only the exact string "pengyouquan" selects the timeline scene; any other non-empty type
		// goes to a single chat session.
		req.scene = (sharetype.equals("pengyouquan")) ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		wxapi.sendReq(req);
		MobclickAgent.onEvent(this, "sendmessage", sharetype);
		onBackPressed();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	protected void addDayCount() {
		SharedPreferences datapref = getSharedPreferences("JiFeng",
				Context.MODE_APPEND);
		// A missing key counts as 0. Example: a stored 10 plus addSeeQQCount 30 is saved as 40.
		int qq = datapref.getInt("SeeQQ", 0) + addSeeQQCount;
		datapref.edit().putInt("SeeQQ", qq).commit();
		common.alert("分享成功，已经增加了" + addSeeQQCount + "个积分~", Toast.LENGTH_SHORT);
	}

	@Override
	public void onResp(BaseResp resp) {

		pref = getSharedPreferences("sharetype", Activity.MODE_APPEND);
		sharetype = pref.getString("sharetype", "");
		System.out.println("sharetype:" + sharetype);

		String tips = "操作失败~";
		ResultCode = resp.errCode;
		// Code 0 counts as success, -3 as an error and -2 as cancelled. Any other code keeps the
		// generic failure text, and every non-zero code shows the failure alert.
		if (resp.errCode == 0) {
			tips = "OK";
			addDayCount();
			ResultCode = 100;
		} else if (resp.errCode == -3) {
			tips = "操作出现错误~";
		} else if (resp.errCode == -2) {
			tips = "操作取消~";
		}
		
		if(!tips.equals("OK")){
			common.alert("分享不成功\n"+tips, Toast.LENGTH_LONG);
		}

		MobclickAgent.onEvent(this, "onResp", (resp.errCode + resp.errStr));
		pref.edit().putString("sharetype", "").commit();
		sharetype = null;
		
		// Hands ResultCode and the launching intent back to the caller before closing.
		this.setResult(ResultCode, getIntent());
		finish();
	}

	@Override
	public void onBackPressed() {
		// Explicit finish after the default back handling; both sendmessage and the
		// parameter-error path rely on this to close the screen.
		super.onBackPressed();
		finish();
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

}
