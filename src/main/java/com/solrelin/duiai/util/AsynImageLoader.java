/*
 * Loads a network image into an ImageView. The placeholder resource is shown at once, a new thread
 * downloads and decodes the bitmap over HTTP, and a Handler posts the result back to set it on the
 * view.
 */
package com.solrelin.duiai.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 异步加载网络图片：先显示默认图，后台下载完成后再显示到控件上
 */
public class AsynImageLoader {

	public void showCircularImageAsyn(final ImageView imageView, final String url,
			int resId) {
		// The placeholder stays if the download fails.
		imageView.setImageResource(resId);
		// The Handler binds to the calling thread's looper, so the method has to be called from a
		// thread with a looper, such as the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// A null bitmap from a failed download is ignored.
				if (msg.obj != null)
					imageView.setImageBitmap((Bitmap) msg.obj);
			}
		};
		new Thread() {
			public void run() {
				handler.sendMessage(handler.obtainMessage(0, loadImageFromUrl(url)));
			}
		}.start();
	}

	// 下载图片，失败时返回null
	private Bitmap loadImageFromUrl(String url) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			// Any status other than 200 returns null without reading the body.
			if (response.getStatusLine().getStatusCode() != 200)
				return null;
			InputStream in = response.getEntity().getContent();
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			return bm;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
