/*
 * Fills top_item grid cells from TopResult items, showing the avatar and the item's number text.
 * The avatar is read from /.Duiai/.Cache on external storage when its file exists. Otherwise
 * AQuery downloads it and a loaded bitmap is saved with SaveImageToSd.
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

public class TopGridAdapter extends ArrayAdapter<TopResult> {

	public TopGridAdapter(Activity activity,
			List<TopResult> data) {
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
					R.layout.top_item, null);
		}
		TopResult item = getItem(position);
		
		String imageUrl = item.getImageUrl();
		AQuery aq = new AQuery(convertView);
		// The text between the last "/" and the last "." names the file, e.g. ".../t/abc.png"
		// looks up "abc.jpg". With no "." after the last "/", substring throws.
		String filePath = Environment.getExternalStorageDirectory() + "/.Duiai/.Cache/"+imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.lastIndexOf("."))+".jpg";
		File mfile = new File(filePath);
		if(mfile.exists()){
			aq.id(R.id.top_avatar).image(mfile, 0);
		}else{
			aq.id(R.id.top_avatar).image(imageUrl, true, true,
				0, 0, new BitmapAjaxCallback() {
	
					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							iv.setImageBitmap(bm);
							// Cut from url by the same rule as the lookup path.
							SaveImageToSd.saveBmpToSd(bm, url.substring(url.lastIndexOf("/") + 1,url.lastIndexOf(".")));
						} else {
							iv.setImageResource(R.drawable.default_pic);
						}
	
					}
			});
		}

		TextView numView = (TextView) convertView.findViewById(R.id.top_num);
		numView.setText(item.getNum());

		return convertView;
	}

}
