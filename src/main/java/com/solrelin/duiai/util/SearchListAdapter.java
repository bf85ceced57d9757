/*
 * Fills search_list rows from SearchResult items. The avatar is loaded through AQuery with memory
 * and file caching, the text fields are copied over, and nearby results get a distance prefix on
 * the access-time line. Rows are recycled, so every view is set again on each bind.
 */
package com.solrelin.duiai.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solrelin.duiai.R;

import java.util.List;

public class SearchListAdapter extends ArrayAdapter<SearchResult> {

	public SearchListAdapter(Activity activity,
			List<SearchResult> data, ListView listview, int reqWidth, int reqHeight) {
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
					R.layout.search_list, null);
		}
		SearchResult data = getItem(position);
		
		String imageUrl = data.getImageUrl();
		AQuery aq = new AQuery(convertView);
		aq.id(R.id.search_avatar).image(imageUrl, true, true,
			0, 0, new BitmapAjaxCallback() {

				@Override
				public void callback(String url, ImageView iv,
						Bitmap bm, AjaxStatus status) {
					if (bm != null) {
						iv.setImageBitmap(bm);
					} else {
						iv.setImageResource(R.drawable.default_pic_loading);
					}

				}
			});
		
		TextView nameView = (TextView) convertView.findViewById(R.id.search_name);
		nameView.setText(data.getName());

		TextView ageview = (TextView) convertView.findViewById(R.id.search_age);
		ageview.setText(data.getAge());

		TextView heightview = (TextView) convertView.findViewById(R.id.search_height);
		heightview.setText(data.getHeight());
		
		TextView weiyuview = (TextView) convertView.findViewById(R.id.search_last_solrelin);
		// Visibility is set in both branches because a recycled row may still be GONE or VISIBLE
		// from an earlier item.
		if(data.getLastweiyu() != null && data.getLastweiyu().length() > 0){
			weiyuview.setVisibility(View.VISIBLE);
			weiyuview.setText(data.getLastweiyu());
		}else{
			weiyuview.setVisibility(View.GONE);
		}
		
		TextView photoview = (TextView) convertView.findViewById(R.id.search_photocount);
		photoview.setText(data.getPhotocount());
		
		TextView acctimeview = (TextView) convertView.findViewById(R.id.search_acctime);
		String acctime = data.getAcctime();
		int distance = data.getDistance();
		boolean isNeayby = data.isNearby();
		if(!isNeayby){
			acctimeview.setText(acctime);
		}else{
			// Distance is shown in 米. Below 1 it reads "1米内"; above 999 it becomes whole
			// kilometres by integer division. For example 1500 gives "1公里 · " and 250 gives "250米
			// · " before the time.
			if(distance <1){
				acctime = "1米内" + " · " + acctime;
			}else if(distance > 999){
				acctime = (distance / 1000) + "公里" + " · " + acctime;
			}else{
				acctime = distance + "米" + " · " + acctime;
			}
			acctimeview.setText(acctime);
		}

		return convertView;
	}
	
	/**
	 * Clears the static bitmap memory cache kept by AQuery's BitmapAjaxCallback, which the avatar
	 * loads use.
	 */
	public void onLowMemory() {
        BitmapAjaxCallback.clearCache();
    }

}
