/*
 * Caches the views of one search row so that each findViewById lookup normally runs once. Each
 * getter looks its view up in baseView on first call and returns the stored reference after that.
 */
package com.solrelin.duiai.util;

import android.view.View;
import android.widget.TextView;

import com.solrelin.duiai.R;

public class SearchView {

	private View baseView;
	private TextView nameview;
	private TextView ageview;
	private TextView heightview;
	private RoundedCornersImage imageView;
	private TextView weiyuview;
	private TextView photoview;
	private TextView acctimeview;
	
	
	/**
	 * baseView must contain these ids; a missing id returns null, and the lookup then repeats on
	 * every call.
	 */
	public SearchView(View baseView){
		this.baseView = baseView;
	}
	
	public TextView getNameview() {
		if(nameview == null){
			nameview = (TextView) baseView.findViewById(R.id.search_name);
		}
		return nameview;
	}
	public TextView getAgeview() {
		if(ageview == null){
			ageview = (TextView) baseView.findViewById(R.id.search_age);
		}
		return ageview;
	}
	public TextView getHeightview() {
		if(heightview == null){
			heightview = (TextView) baseView.findViewById(R.id.search_height);
		}
		return heightview;
	}
	/**
	 * The avatar is cast to RoundedCornersImage, so the layout must use that view type for this id
	 * or the cast throws ClassCastException.
	 */
	public RoundedCornersImage getImageView() {
		if(imageView == null){
			imageView = (RoundedCornersImage) baseView.findViewById(R.id.search_avatar);
		}
		return imageView;
	}
	public TextView getWeiyuview() {
		if(weiyuview == null){
			weiyuview = (TextView) baseView.findViewById(R.id.search_last_solrelin);
		}
		return weiyuview;
	}
	public TextView getPhotoview() {
		if(photoview == null){
			photoview = (TextView) baseView.findViewById(R.id.search_photocount);
		}
		return photoview;
	}
	public TextView getAcctimeview() {
		if(acctimeview == null){
			acctimeview = (TextView) baseView.findViewById(R.id.search_acctime);
		}
		return acctimeview;
	}
	
	
}
