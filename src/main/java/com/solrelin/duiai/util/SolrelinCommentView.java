/*
 * Wraps one comment view and hands out its avatar, name, content and time child views. Each child
 * is looked up by id on first request and cached in a field, so later calls skip the search.
 */
package com.solrelin.duiai.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrelin.duiai.R;

public class SolrelinCommentView {
	private View baseView;
	private ImageView avatarView;
	private TextView nameView;
	private TextView contentView;
	private TextView addtimeView;

	public SolrelinCommentView(View base) {
		super();
		this.baseView = base;
	}

	/**
	 * If the id is not found, the field stays null, so the lookup is retried on every call and
	 * null is returned each time.
	 */
	public ImageView getAvatarView() {
		if (null == avatarView) {
			avatarView = (ImageView) baseView
					.findViewById(R.id.solrelin_comment_avatar);
		}
		return avatarView;
	}

	public TextView getNameView() {
		if (null == nameView) {
			nameView = (TextView) baseView.findViewById(R.id.solrelin_comment_name);
		}
		return nameView;
	}

	public TextView getContentView() {
		if (null == contentView) {
			contentView = (TextView) baseView.findViewById(R.id.solrelin_comment_content);
		}
		return contentView;
	}

	public TextView getAddtimeView() {
		if (null == addtimeView) {
			addtimeView = (TextView) baseView.findViewById(R.id.solrelin_comment_addtime);
		}
		return addtimeView;
	}

}
