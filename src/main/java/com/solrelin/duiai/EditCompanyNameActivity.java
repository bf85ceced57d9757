/*
 * Lets the user edit one text value. Its label arrives in the title extra and its current value in
 * the name extra. The edited text goes back to the caller as the name extra, and the activity then
 * finishes.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.MyApplication;

public class EditCompanyNameActivity extends Activity {
	private EditText company_name;
	private TextView editname_title;
	private String name;
	private String title;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_companyname);
		MyApplication.getInstance().addActivity(this);

		company_name = (EditText) this.findViewById(R.id.company_name);
		editname_title = (TextView) this.findViewById(R.id.editname_title);

		name = this.getIntent().getStringExtra("name");
		title = this.getIntent().getStringExtra("title");
		editname_title.setText("\u66f4\u6539" + title);

		// name must not be null; when it equals the fixed placeholder string, the field is left
		// empty.
		if (!name.equals("\u672a\u586b")) {
			company_name.setText(name);
		}

	}

	public void save(View view) {
		Intent intent = new Intent(EditCompanyNameActivity.this,EditUserInfoActivity.class);
		intent.putExtra("name", company_name.getText().toString());
		// Result code 0 equals RESULT_CANCELED, so the caller has to read the name extra without
		// checking for RESULT_OK.
		EditCompanyNameActivity.this.setResult(0, intent);
		EditCompanyNameActivity.this.finish();
	}
	//返回
	 public void back(View view) {
		 this.finish();
	 }
	
	 //友盟统计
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
