package com.solrelin.duiai.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.Toast;

import com.solrelin.duiai.OpenUrlWindow;
import com.solrelin.duiai.db.UserDBHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共方法：提示、进度框、接口地址、微信注册与图片处理
 *
 */
public class Common {

	public static final String API_HOST = "http://api.service.example";
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	private Context context;
	private ProgressDialog progressDialog;

	public Common(Context context) {
		this.context = context;
	}

	/**
	 * 显示提示
	 */
	public void alert(String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	public void showProgressDialog(String message) {
		hideProgressDialog();
		progressDialog = ProgressDialog.show(context, null, message == null ? "正在加载数据..." : message, true, true);
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	/**
	 * 获得接口地址和参数
	 * 
	 * @param path 接口路径
	 * @param withAccesskey 是否带上当前用户的accesskey
	 */
	public String get_auth_url(String path, boolean withAccesskey) {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String url = API_HOST + path + "?appid=" + "YOUR_APP_ID" + "&key="
				+ "YOUR_API_KEY" + "&pass=" + "YOUR_API_PASS" + "&date=" + date
				+ "&version=" + "1.0";
		if (withAccesskey) {
			UserDBHelper udb = new UserDBHelper(context, "user", null, 1);
			Cursor c = udb.select();
			if (c.moveToFirst()) {
				url += "&accesskey=" + c.getString(3);
			}
			c.close();
			udb.close();
		}
		return url;
	}

	/**
	 * 注册到微信
	 */
	public IWXAPI regWeixin() {
		IWXAPI api = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID);
		api.registerApp(WEIXIN_APP_ID);
		return api;
	}

	/**
	 * 在内置浏览器中打开网址
	 */
	public static void OpenUrlWindow(Context context, String url) {
		Intent intent = new Intent(context, OpenUrlWindow.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	/**
	 * 图片缩小为1/scale后转为PNG字节
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm, int scale) {
		Bitmap small = Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth() / scale), Math.max(1, bm.getHeight() / scale), true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 图片圆角处理
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
