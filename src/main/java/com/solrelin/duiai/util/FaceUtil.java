/*
 * Wraps the text in a SpannableString, and for each match of the caller's regex that
 * FaceNameUtil.mapCtoE maps to a drawable name, decodes that drawable and lays it as an ImageSpan
 * over exactly the matched range.
 */
package com.solrelin.duiai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.solrelin.duiai.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情标记（如 [哈哈]）换成对应的表情图片 f001 ~ f104。
 */
public class FaceUtil {

	/**
	 * 按正则找出每个标记，FaceNameUtil 认得的标记显示为表情图片，其余原样保留。
	 */
	public static SpannableString getExpressionString(Context context, String str, String zhengze) {
		SpannableString spannableString = new SpannableString(str);
		Matcher matcher = Pattern.compile(zhengze).matcher(spannableString);
		while (matcher.find()) {
			String code = FaceNameUtil.mapCtoE.get(matcher.group());
			if (code == null) {
				continue;
			}
			// The mapped name must equal a field of R.drawable exactly; a missing field is only
			// logged and that match stays as text.
			try {
				// 通过反射取表情资源
				int resId = R.drawable.class.getDeclaredField(code).getInt(null);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				spannableString.setSpan(new ImageSpan(context, bitmap), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return spannableString;
	}
}
