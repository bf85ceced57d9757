/*
 * Lets the user edit two settings: which day of the week is allowed, or every day, and how many
 * times per day, from one to ten. getServerData loads the current values into sdata and
 * showDataWindow copies them into params and refreshes both labels. Each picker dialog writes its
 * choice into sdata and calls showDataWindow again, so sdata must have loaded before a picker is
 * used. saveDataToServer POSTs params to the same endpoint and, on success, closes the screen.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.Common;
import com.solrelin.duiai.util.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDisturbActivity extends Activity {
	private AQuery aq = null;
	private Common common = null;
	private ProgressDialog ad = null;

	/**
	 * Server copy of the settings; null until getServerData succeeds, then modified in place by
	 * the pickers.
	 */
	private JSONObject sdata = null;
	/**
	 * POST body for saving: setcontact and settheweek, plus submitupdate once a save has been
	 * attempted.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();

	private RelativeLayout setconc;
	private RelativeLayout setweekc;
	private TextView settheweek;
	private TextView setcontact;

	/**
	 * Index 0 means every day and is stored as -1; indexes 1 to 7 are Monday to Sunday and are
	 * stored as their index.
	 */
	private String[] weeklist = { "每天", "星期一", "星期二", "星期三", "星期四", "星期五",
			"星期六", "星期天" };
	/**
	 * Label index is the count minus one, e.g. a stored 3 shows the third entry.
	 */
	private String[] contactlist = { "1次", "2次", "3次", "4次", "5次", "6次", "7次",
			"8次", "9次", "10次" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.set_disturb);

		settheweek = (TextView) findViewById(R.id.settheweek);
		setcontact = (TextView) findViewById(R.id.setcontact);

		setweekc = (RelativeLayout) findViewById(R.id.setweekc);
		setconc = (RelativeLayout) findViewById(R.id.setconc);

		MyApplication.getInstance().addActivity(this);
		aq = new AQuery(this);
		common = new Common(this);
		// Hidden again in the getServerData callback on both success and server error.
		common.showProgressDialog(null);
		getServerData();
		init_select();
	}

	public void init_select() {
		setweekc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SetDisturbActivity.this)
						.setTitle("选择那一天可以被查看")
						.setItems(weeklist,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// "每天" is stored as -1
										if (which == 0)
											which = -1;
										try {
											sdata.put("settheweek", which);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										showDataWindow();
									}
								}).show();

			}
		});
		setconc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(SetDisturbActivity.this)
						.setTitle("选择每天可以查看几次")
						.setItems(contactlist,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Converts the list index to a count, e.g. picking the
										// third item (index 2) stores 3.
										which++;
										try {
											sdata.put("setcontact", which);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										showDataWindow();
									}
								}).show();

			}
		});
	}

	public void getServerData() {
		String url = common.get_auth_url("/uc/protect.api", true);
		aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null json means the request itself failed; both this and a nonzero error code
				// close the screen, since there is nothing to edit.
				if (json != null) {
					// 成功获取
					int error = json.optInt("error");
					common.hideProgressDialog();
					if (error == 0) {
						sdata = json.optJSONObject("data");
						showDataWindow();
					} else {
						common.alert("发生错误：" + json.optString("message"), Toast.LENGTH_SHORT);
						finish();
					}
				} else {
					// ajax error, show error code
					common.alert("请求发生错误:" + status.getMessage(), Toast.LENGTH_SHORT);
					finish();
				}
			}
		});
	}

	public void showDataWindow() {

		// optInt yields 0 when a field is missing.
		params.put("setcontact", sdata.optInt("setcontact"));
		params.put("settheweek", sdata.optInt("settheweek"));
		updateParamView();
	}

	/**
	 * 获得特定字段的描述
	 **/
	public String getParamText(String type, int val) {
		String Text;
		// For setcontact, count n maps to contactlist[n-1]; for the weekday, -1 (every day) and 0
		// both map to index 0, and 1 to 7 map to the named days.
		if(type.equals("setcontact")){
			Text = contactlist[--val];
		}else{
			if(val<=0)
				val = 0;
			Text = weeklist[val];
		}
		return Text;
	}

	public void updateParamView() {
		setcontact.setText(getParamText("setcontact", sdata.optInt("setcontact")));
		settheweek.setText(getParamText("settheweek",sdata.optInt("settheweek")));
	}

	/**
	 * 保存更新数据到服务器
	 **/
	public void saveDataToServer() {
		String url = common.get_auth_url("/uc/protect.api", true); // 获得请求的地址和参数
		// The load and the save use the same endpoint; this field is added only when saving and
		// stays in params afterwards.
		params.put("submitupdate", "true");
		common.showProgressDialog("正在保存数据...");
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					// 成功获取数据
					int error = json.optInt("error");
					common.hideProgressDialog();
					if (error == 0) {
						common.alert("保存成功！", Toast.LENGTH_SHORT);
						showDataWindow(); // 重新显示资料
						// After a successful save the screen closes 1500 ms later rather than at
						// once.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1500);
					} else {
						// On a server-reported error the screen stays open with the edited values,
						// so the user can save again.
						common.alert("发生错误：" + json.optString("message"), Toast.LENGTH_SHORT);
					}
				} else {
					// ajax error, show error code
					common.hideProgressDialog();
					common.alert("请求发生错误:" + status.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		});
	}

	public void back(View v) {
		finish();
	}

	/**
	 * Save button handler; the server request is made in saveDataToServer.
	 */
	public void save(View v) {
		saveDataToServer();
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
