/*
 * Fills solrelin_comment_item rows from SolrelinComment items. The avatar comes from a file in
 * /.Duiai/.Cache on external storage when one exists. Otherwise AQuery downloads it, a loaded
 * bitmap is saved with SaveImageToSd, and a failed load shows the default picture. Name, content
 * and time are then set.
 */
package com.solrelin.duiai.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solrelin.duiai.R;

import java.io.File;
import java.util.List;

public class SolrelinCommentListAdapter extends ArrayAdapter<SolrelinComment> {

	public SolrelinCommentListAdapter(Activity activity,
			List<SolrelinComment> data) {
		super(activity, 0, data);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Activity activity = (Activity) getContext();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.solrelin_comment_item, null);
		}
		SolrelinComment data = getItem(position);
		String avatar = data.getAvatar();
		AQuery aq = new AQuery(convertView);
		// The cache name is the text between the last "/" and the last ".", plus ".jpg", e.g.
		// ".../u/abc.png" gives "abc.jpg". If the URL has no "." after its last "/", substring
		// throws StringIndexOutOfBoundsException.
		String filePath = Environment.getExternalStorageDirectory() + "/.Duiai/.Cache/"+avatar.substring(avatar.lastIndexOf("/")+1,avatar.lastIndexOf("."))+".jpg";
		File mfile = new File(filePath);
		if(mfile.exists()){
			aq.id(R.id.solrelin_comment_avatar).image(mfile, 0);
		}else{
			aq.id(R.id.solrelin_comment_avatar).image(avatar, true, true,
				0, 0, new BitmapAjaxCallback() {
	
					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							iv.setImageBitmap(bm);
							// The name is cut from the callback's url by the same rule as the
							// lookup path above.
							SaveImageToSd.saveBmpToSd(bm, url.substring(url.lastIndexOf("/") + 1,url.lastIndexOf(".")));
						} else {
							iv.setImageResource(R.drawable.default_pic);
						}
	
					}
			});
		}
		
		TextView nameView = (TextView) convertView.findViewById(R.id.solrelin_comment_name);
		nameView.setText(data.getName());
		
		TextView contentView = (TextView) convertView.findViewById(R.id.solrelin_comment_content);
		contentView.setText(data.getContent());
		
		TextView addtimeView = (TextView) convertView.findViewById(R.id.solrelin_comment_addtime);
		addtimeView.setText(data.getAddtime());

		return convertView;
	}
	
}
