/*
 * Draws the image clipped to the largest circle centred in the view, with a radius of half the
 * shorter side (100×60 gives radius 30); save and restore keep the clip off later drawing.
 */
package com.solrelin.duiai.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 圆形图片：图片按控件内切圆裁剪后绘制，背景（边框）照常绘制
 */
public class CircularImage extends ImageView {

	private Path path = new Path();

	public CircularImage(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		path.addCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
