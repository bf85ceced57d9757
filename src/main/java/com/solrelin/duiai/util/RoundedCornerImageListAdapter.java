/*
 * Shows a list of image URLs, loading each through AQuery and rounding the corners of loaded
 * bitmaps for type "digouser". For type "photo" the list has one extra trailing cell that shows an
 * add-picture drawable instead of a URL.
 */
package com.solrelin.duiai.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solrelin.duiai.R;

import java.util.List;

public class RoundedCornerImageListAdapter extends ArrayAdapter<String> {

	
	private List<String> data;
	private String type;
	private int reqwidth = 100;

	private AQuery aq = null;

	public RoundedCornerImageListAdapter(Activity activity, 
			List<String> data, String type, int reqWidth, int reqHeight) {
		super(activity, 0, data);
		this.data = data;
		this.type = type;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getCount() {
		// Only "photo" adds the trailing slot; for other types no position reaches data.size(), so
		// the add image never shows.
		if(type.equals("photo")){
			return data.size()+1;
		}else{
			return data.size();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)

	{
		Activity activity = (Activity) getContext();
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.photo_item_rounded_corner, null);
		}
		ImageView imageView = ((ImageView) convertView
				.findViewById(R.id.all_photo));
		if(position == data.size()){
			imageView.setImageResource(R.drawable.add_pic);
		}else{
			String imageUrl = getItem(position);
			// Memory and file caching are both on, and reqwidth is the target width: 100, or 150
			// for "digouser".
			aq = new AQuery(convertView);
			if(type.equals("digouser")){
				reqwidth = 150;
			}
			aq.id(imageView).image(imageUrl, true, true,
				reqwidth, 0, new BitmapAjaxCallback() {
	
					@Override
					public void callback(String url, ImageView iv,
							Bitmap bm, AjaxStatus status) {
						if (bm != null) {
							if(type.equals("digouser")){
								bm = Common.toRoundCorner(bm, 10);
							}
							iv.setImageBitmap(bm);
						} else {
							iv.setImageResource(R.drawable.default_pic);
						}
	
					}
			});
		}

		return convertView;
	}
	
	
}
