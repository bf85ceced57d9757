/*
 * Adds a non-selectable TextView header at position 0, hidden by a top padding of minus its
 * height. A drag that starts with the first row visible reveals it at half the finger distance;
 * releasing beyond headerHeight runs update, which calls the OnUpdateTask stages through an
 * AsyncTask and hides the header again. No refresh tracking happens while isUpdating.
 */
package com.solrelin.duiai.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新的ListView：列表顶部有一个刷新头（位置0），
 * 在列表顶部下拉超过刷新头高度后松开，即执行OnUpdateTask
 */
public class RefreshableListView extends ListView {

	private TextView headerView;
	private int headerHeight;
	/**
	 * -1 marks a gesture that did not start with the first row visible.
	 */
	private float startY = -1;
	private boolean isUpdating = false;
	private OnUpdateTask onUpdateTask;

	/**
	 * 刷新任务：onUpdateStart、updateUI在UI线程执行，updateBackground在后台线程执行
	 */
	public interface OnUpdateTask {
		void onUpdateStart();

		void updateBackground();

		void updateUI();
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = new TextView(context);
		headerView.setText("下拉刷新");
		headerView.setGravity(android.view.Gravity.CENTER);
		headerView.measure(0, 0);
		// measure(0, 0) is unspecified, giving the text's natural height; headerHeight adds 20 px
		// and is also the half-distance a drag must reach.
		headerHeight = headerView.getMeasuredHeight() + 20;
		setHeaderPadding(-headerHeight);
		addHeaderView(headerView, null, false);
	}

	public void setOnUpdateTask(OnUpdateTask task) {
		this.onUpdateTask = task;
	}

	private void setHeaderPadding(int top) {
		headerView.setPadding(0, top, 0, 10);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isUpdating) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (startY >= 0) {
					// Half the finger distance moves the header: with headerHeight 60 and a 150 px
					// drag, offset is 75, padding 15, and the label turns to 松开刷新.
					int offset = (int) (ev.getY() - startY) / 2;
					setHeaderPadding(Math.max(-headerHeight, offset - headerHeight));
					headerView.setText(offset >= headerHeight ? "松开刷新" : "下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The same half-distance rule as the label decides the release; without a task the
				// header just hides.
				if (startY >= 0 && (ev.getY() - startY) / 2 >= headerHeight && onUpdateTask != null) {
					update();
				} else {
					setHeaderPadding(-headerHeight);
				}
				startY = -1;
				break;
			}
		}
		// The list still scrolls normally because every event also goes to ListView.
		return super.onTouchEvent(ev);
	}

	// 执行刷新任务，完成后收起刷新头
	private void update() {
		// Set before the task starts, so touches stop moving the header until onPostExecute clears
		// it.
		isUpdating = true;
		setHeaderPadding(0);
		headerView.setText("正在刷新…");
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				onUpdateTask.onUpdateStart();
			}

			@Override
			protected Void doInBackground(Void... params) {
				onUpdateTask.updateBackground();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// updateUI runs on the UI thread after the background stage, before the header
				// hides.
				onUpdateTask.updateUI();
				headerView.setText("下拉刷新");
				setHeaderPadding(-headerHeight);
				isUpdating = false;
			}
		}.execute();
	}
}
