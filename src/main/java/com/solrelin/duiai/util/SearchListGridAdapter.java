/*
 * Fills search_item grid cells from SearchResult items. The avatar comes from a file already saved
 * under external storage in /.Duiai/.Cache. When no such file exists, it is downloaded through
 * AQuery and the bitmap is saved there with SaveImageToSd. The cell also shows age, height and
 * photo count.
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

public class SearchListGridAdapter extends ArrayAdapter<SearchResult> {

	public SearchListGridAdapter(Activity activity,
			List<SearchResult> data) {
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
					R.layout.search_item, null);
		}
		SearchResult item = getItem(position);
		
		String imageUrl = item.getImageUrl();
		AQuery aq = new AQuery(convertView);
		// The cache name is the URL's last segment without its extension, plus ".jpg", e.g.
		// ".../p/abc.png" gives "abc.jpg"; a segment with no "." is taken whole: ".../p/abc" gives "abc.jpg".
		final String name = imageUrl.substring(imageUrl.lastIndexOf("/") + 1).replaceAll("\\.[^.]*$", "");
		String filePath = Environment.getExternalStorageDirectory() + "/.Duiai/.Cache/"+name+".jpg";
		File mfile = new File(filePath);
		// Only the existence of this file decides between disk and network; a file left from an
		// earlier bind is used as it is.
		if(mfile.exists()){
			aq.id(R.id.search_avatar).image(mfile, 0);
		}else{
			aq.id(R.id.search_avatar).image(imageUrl, true, true,
				0, 0, new BitmapAjaxCallback() {
	
					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							iv.setImageBitmap(bm);
							// The base name of the lookup above is used here too, so the
							// next bind finds the file.
							SaveImageToSd.saveBmpToSd(bm, name);
						} else {
							// A failed download saves nothing, so the next bind of this item tries
							// the network again.
							iv.setImageResource(R.drawable.default_pic_loading);
						}
	
					}
			});
		}

		TextView ageview = (TextView) convertView.findViewById(R.id.search_age);
		ageview.setText(item.getAge());

		TextView heightview = (TextView) convertView.findViewById(R.id.search_height);
		heightview.setText(item.getHeight());
		
		TextView phototview = (TextView) convertView.findViewById(R.id.search_photocount);
		// The count gets a "p" suffix, e.g. "12" shows as "12p".
		phototview.setText(item.getPhotocount() + "p");

		return convertView;
	}
	
	/**
	 * Clears AQuery's static bitmap memory cache; files saved to external storage stay.
	 */
	public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
    }

}
