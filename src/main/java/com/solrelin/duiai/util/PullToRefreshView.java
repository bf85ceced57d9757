/*
 * Finds its AdapterView child after inflation and appends a hidden footer TextView. Touch handling
 * intercepts an upward drag once the child's last item is fully shown; when the drag reaches about
 * 60dp, the footer appears, mRefreshing is set and the listener is called. The caller must call
 * onFooterRefreshComplete to hide the footer and allow the next load.
 */
package com.solrelin.duiai.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 上拉加载更多的容器：内含的列表/网格滚到底部后继续上拉，显示底部提示并通知监听器加载下一页
 *
 */
public class PullToRefreshView extends LinearLayout {

	private AdapterView<?> mAdapterView;
	private TextView mFooterView;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	/**
	 * True from a triggered load until onFooterRefreshComplete; while set, canPullUp refuses, so
	 * one drag fires the listener only once.
	 */
	private boolean mRefreshing = false;
	private int mLastY;
	private int mTouchSlop;
	private int mPullDistance;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60dp in pixels, for example 120 px at density 2.0.
		mPullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// With several AdapterView children the last one wins.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		// 底部提示，加载时显示
		mFooterView = new TextView(getContext());
		mFooterView.setGravity(Gravity.CENTER);
		// Vertical padding equals the touch slop.
		mFooterView.setPadding(0, mTouchSlop, 0, mTouchSlop);
		mFooterView.setText("加载更多中...");
		mFooterView.setVisibility(View.GONE);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			// Raw screen Y is stored here and in onTouchEvent, so both handlers measure the drag
			// against the same press point.
			mLastY = y;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// 只有已到底部并且向上拉时才拦截
			return mLastY - y > mTouchSlop && canPullUp();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = y;
		} else if (e.getAction() == MotionEvent.ACTION_MOVE && mLastY - y >= mPullDistance && canPullUp()) {
			mRefreshing = true;
			mFooterView.setVisibility(View.VISIBLE);
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
		// Consuming every event keeps the rest of the gesture coming here after interception.
		return true;
	}

	/**
	 * 有监听器、未在加载中，且最后一项已完整显示
	 */
	private boolean canPullUp() {
		if (mOnFooterRefreshListener == null || mRefreshing || mAdapterView == null) {
			return false;
		}
		int count = mAdapterView.getCount();
		// An empty list may always be pulled.
		if (count == 0) {
			return true;
		}
		// Besides the last position being visible, the last child must end within the list's
		// height, so a half-shown final row does not count.
		View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
		return mAdapterView.getLastVisiblePosition() == count - 1 && last != null
				&& last.getBottom() <= mAdapterView.getHeight();
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * 加载结束，隐藏底部提示
	 */
	public void onFooterRefreshComplete() {
		mRefreshing = false;
		mFooterView.setVisibility(View.GONE);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
