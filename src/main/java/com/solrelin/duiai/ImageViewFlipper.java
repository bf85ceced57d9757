/*
 * Full-screen image browser. Each URL in the imagelist extra becomes an ImageView loaded by AQuery
 * and added to a ViewFlipper. The flipper opens at the currentIndex extra, and horizontal flings
 * move between images.
 */
package com.solrelin.duiai;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.MyApplication;

import java.util.ArrayList;

/**
 * 图片浏览：显示传入的图片列表，从点击的那张开始，左右滑动切换
 */
public class ImageViewFlipper extends Activity {
	private ViewFlipper flipper;
	private GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview_flipper);
		MyApplication.getInstance().addActivity(this);
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// The caller must supply imagelist; the loop reads its size directly.
		ArrayList<String> imagelist = getIntent().getStringArrayListExtra("imagelist");
		AQuery aq = new AQuery(this);
		for (int i = 0; i < imagelist.size(); i++) {
			ImageView iv = new ImageView(this);
			// default_photo is shown while the image loads and if loading fails.
			aq.id(iv).image(imagelist.get(i), true, true, 0,
					R.drawable.default_photo);
			flipper.addView(iv);
		}
		flipper.setDisplayedChild(getIntent().getIntExtra("currentIndex", 0));
		detector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					// Only the sign of the horizontal velocity matters, so a fling with velocityX
					// of exactly 0 counts as a right swipe and shows the previous image.
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// 向左滑看下一张，向右滑看上一张
						if (velocityX < 0)
							flipper.showNext();
						else
							flipper.showPrevious();
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the activity goes to the gesture detector, whose result becomes the
		// return value.
		return detector.onTouchEvent(event);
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
