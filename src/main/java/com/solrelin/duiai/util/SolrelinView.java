/*
 * Wraps one post view and gives typed access to its child views: avatar, picture, picture grid,
 * several text fields, three containers and a delete button. Each getter searches baseView by id
 * only while its field is null, then returns the cached reference. Rebinding the same view
 * therefore costs one lookup per child. The getters share no state besides baseView and may be
 * called in any order.
 */
package com.solrelin.duiai.util;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrelin.duiai.R;

public class SolrelinView {
	/**
	 * Root whose subtree every getter searches. It is set once in the constructor and never
	 * replaced, so cached children always belong to it.
	 */
	private View baseView;
	private RoundedCornersImage avatarView;
	private ImageView picView;
	private TextView nameView;
	private TextView contentView;
	private TextView addtimeView;
	private TextView vfromView;
	private TextView comentcountView;
	private GrapeGridView gridView;
	private TextView digoView;
	private TextView shitView;
	private TextView faqView;
	private TextView posiView;
	private RelativeLayout digo_rl;
	private RelativeLayout shit_rl;
	private RelativeLayout comment_rl;
	private Button deleteButton;

	public SolrelinView(View base) {
		super();
		this.baseView = base;
	}

	/**
	 * The cast requires the view with id solrelin_avatar to be a RoundedCornersImage; any other
	 * type throws ClassCastException on the first call, not at construction.
	 */
	public RoundedCornersImage getAvatarView() {
		if (null == avatarView) {
			avatarView = (RoundedCornersImage) baseView.findViewById(R.id.solrelin_avatar);
		}
		return avatarView;
	}

	public ImageView getPicView() {
		if (null == picView) {
			picView = (ImageView) baseView.findViewById(R.id.solrelin_pic);
		}
		return picView;
	}

	public TextView getNameView() {
		if (null == nameView) {
			nameView = (TextView) baseView.findViewById(R.id.solrelin_name);
		}
		return nameView;
	}

	public TextView getContentView() {
		if (null == contentView) {
			contentView = (TextView) baseView.findViewById(R.id.solrelin_content);
		}
		return contentView;
	}

	public TextView getAddtimeView() {
		if (null == addtimeView) {
			addtimeView = (TextView) baseView.findViewById(R.id.solrelin_addtime);
		}
		return addtimeView;
	}

	public TextView getVfromView() {
		if (null == vfromView) {
			vfromView = (TextView) baseView.findViewById(R.id.solrelin_vfrom);
		}
		return vfromView;
	}

	public TextView getComentcountView() {
		if (null == comentcountView) {
			comentcountView = (TextView) baseView.findViewById(R.id.solrelin_commentcount);
		}
		return comentcountView;
	}

	/**
	 * The id solrelin_pic_gridview must refer to a GrapeGridView; a mismatched layout fails here
	 * on the cast when the grid is first requested.
	 */
	public GrapeGridView getGridView() {
		if (null == gridView) {
			gridView = (GrapeGridView) baseView.findViewById(R.id.solrelin_pic_gridview);
		}
		return gridView;
	}

	public TextView getDigoView() {
		if (null == digoView) {
			digoView = (TextView) baseView.findViewById(R.id.solrelin_digo);
		}
		return digoView;
	}

	public TextView getShitView() {
		if (null == shitView) {
			shitView = (TextView) baseView.findViewById(R.id.solrelin_shit);
		}
		return shitView;
	}

	public TextView getFaqView() {
		if (null == faqView) {
			faqView = (TextView) baseView.findViewById(R.id.solrelin_faq);
		}
		return faqView;
	}
	
	public TextView getPosiView() {
		if (null == posiView) {
			posiView = (TextView) baseView.findViewById(R.id.solrelin_posi);
		}
		return posiView;
	}

	/**
	 * The three _rl getters return RelativeLayout boxes found under their own ids, separate from
	 * the TextViews returned by getDigoView, getShitView and getComentcountView.
	 */
	public RelativeLayout getDigo_rl() {
		if (null == digo_rl) {
			digo_rl = (RelativeLayout) baseView.findViewById(R.id.solrelin_digo_box);
		}
		return digo_rl;
	}

	public RelativeLayout getShit_rl() {
		if (null == shit_rl) {
			shit_rl = (RelativeLayout) baseView.findViewById(R.id.solrelin_shit_box);
		}
		return shit_rl;
	}

	public RelativeLayout getComment_rl() {
		if (null == comment_rl) {
			comment_rl = (RelativeLayout) baseView.findViewById(R.id.solrelin_comment_box);
		}
		return comment_rl;
	}

	/**
	 * A missing id leaves the field null, so this getter repeats the search on every call and
	 * keeps returning null.
	 */
	public Button getDeleteButton() {
		if (null == deleteButton) {
			deleteButton = (Button) baseView.findViewById(R.id.solrelin_delete);
		}
		return deleteButton;
	}

}
