/*
 * Fills a grid or list with square image cells, one per URL in data, and loads each image
 * asynchronously through AQuery. When type is "photo", one extra last cell shows the add_pic
 * drawable instead of a URL. When type is "digouser", images are requested 150 pixels wide and get
 * rounded corners. A load that returns no bitmap shows default_pic.
 */
package com.solrelin.duiai.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.solrelin.duiai.R;

import java.util.List;

public class ImageListAdapter extends ArrayAdapter<String> {

	private List<String> data;
	private String type;
	/**
	 * Target width handed to AQuery so the downloaded bitmap is scaled down. The constructor
	 * replaces this starting value.
	 */
	private int reqwidth = 100;	
	/**
	 * Cell width and height; the five-argument constructor uses reqWidth.
	 */
	private int photoWidth;
	private AQuery aq = null;

	/**
	 * The cell side defaults to reqWidth, so each cell is a reqWidth square; reqHeight is not
	 * stored.
	 */
	public ImageListAdapter(Activity activity, List<String> data ,String type, int reqWidth, int reqHeight) {
		super(activity, 0, data);
		this.data = data;
		this.reqwidth = reqWidth;
		this.type = type;
		this.photoWidth = reqWidth;
	}
	
	/**
	 * Lets the on-screen cell size differ from the width used to download the image.
	 */
	public ImageListAdapter(Activity activity, List<String> data ,String type, int reqWidth, int reqHeight, int photoWidth) {
		this(activity, data, type, reqWidth, reqHeight);	
		this.photoWidth = photoWidth;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * type must not be null. Example: three URLs with type "photo" give four cells.
	 */
	@Override
	public int getCount() {		
		// "photo" lists carry an extra "add picture" cell at the end
		return  type.equals("photo") ? this.data.size() + 1 : this.data.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity activity = (Activity) getContext();
		
		// Size is applied only when a row is first inflated. Recycled views keep it, which holds
		// because photoWidth is fixed for the adapter.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.photo_item, null);
			
			ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            if (layoutParams == null) {
            	layoutParams = new AbsListView.LayoutParams(photoWidth, photoWidth);
            	convertView.setLayoutParams(layoutParams);
            }else{
            	layoutParams.width = photoWidth;
            	layoutParams.height = photoWidth;
            }
		}

		ImageView thread_image = (ImageView) convertView.findViewById(R.id.all_photo);
		// Index data.size() exists only when getCount added the extra cell, so only "photo" lists
		// reach this branch.
		if (position == this.data.size()){
			thread_image.setImageResource(R.drawable.add_pic);
		}else{
			String img = this.getItem(position);
			
			aq = new AQuery(convertView);
			if(type.equals("digouser")){
				// Because reqwidth is a field, this change lasts for every later cell of the
				// adapter.
				reqwidth = 150;
				
			}
			
			// The arguments are the URL, memory caching, file caching, target width, and fallback
			// resource 0, followed by the callback that decides what to show.
			aq.id(thread_image).image(img, true, true, reqwidth, 0, new BitmapAjaxCallback() {
			    @Override
			    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

			    	if(bm != null){
			        	// Applies a corner radius of 10 only to "digouser" bitmaps; other types
			        	// show the bitmap unchanged.
			        	iv.setImageBitmap(type.equals("digouser") ? Common.toRoundCorner(bm, 10) : bm);
			        	
			    	} else {
			    		iv.setImageResource(R.drawable.default_pic);
			    	}

			    }
			});
		}
		
		return convertView;
		
	}
	
	
}
