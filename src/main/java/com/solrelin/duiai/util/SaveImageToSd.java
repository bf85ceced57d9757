/*
 * Writes the bitmap as JPEG quality 90 to .Duiai/.Cache/<name>.jpg on external storage, creating
 * the directory when needed; nothing is written when storage is not mounted, and a file of the
 * same name is overwritten.
 */
package com.solrelin.duiai.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把图片缓存到存储卡的 .Duiai/.Cache 目录，文件名为 name.jpg
 *
 */
public class SaveImageToSd {

	public static void saveBmpToSd(Bitmap bm, String name) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		File dir = new File(Environment.getExternalStorageDirectory() + "/.Duiai/.Cache");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"));
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
