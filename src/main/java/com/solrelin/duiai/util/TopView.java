/*
 * Caches the top_num and top_avatar views of one cell. Each is looked up in baseView on first
 * request, and the stored reference is returned afterwards.
 */
package com.solrelin.duiai.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelin.duiai.R;

public class TopView {

	private View baseView;
	private TextView numview;
	private ImageView imageView;
	
	
	public TopView(View baseView){
		this.baseView = baseView;
	}
	
	public TextView getNumview() {
		if(numview == null){
			numview = (TextView) baseView.findViewById(R.id.top_num);
		}
		return numview;
	}

	public ImageView getImageView() {
		if(imageView == null){
			imageView = (ImageView) baseView.findViewById(R.id.top_avatar);
		}
		return imageView;
	}
	
}
