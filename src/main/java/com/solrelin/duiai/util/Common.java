/*
 * Helpers an activity uses through one Common instance: toasts, one progress dialog the instance
 * owns, and API URLs built from API_HOST plus fixed query parameters, optionally with the stored
 * user's access key. Static helpers cover bitmap scaling and rounding, network checks, opening a
 * URL in OpenUrlWindow, and a form POST. postData sends the pairs, reads the body through
 * convertStreamToString and yields text only for status 200.
 */
package com.solrelin.duiai.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * 公共方法：提示、进度框、接口地址、微信注册与图片处理
 *
 */
public class Common {

	/**
	 * get_auth_url appends the path right after this host, so the path must bring its own leading
	 * slash.
	 */
	public static final String API_HOST = "https://api.service.example";
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	private Context context;
	/**
	 * Holds the one dialog this instance shows, or null once hidden.
	 */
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
		// Dismissing any earlier dialog first keeps only one on screen; a null message falls back
		// to the default loading text, and the last two arguments make the dialog indeterminate
		// and cancelable.
		hideProgressDialog();
		progressDialog = ProgressDialog.show(context, null, message == null ? "正在加载数据..." : message, true, true);
	}

	public void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Cleared even when the user already cancelled it, so a later hide or show starts from
		// null.
		progressDialog = null;
	}

	/**
	 * 获得接口地址和参数
	 * 
	 * @param path 接口路径
	 * @param withAccesskey 是否带上当前用户的accesskey
	 */
	public String get_auth_url(String path, boolean withAccesskey) {
		// Date as eight digits, year then month then day, in the device's default time zone.
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String url = API_HOST + path + "?appid=" + "YOUR_APP_ID" + "&key="
				+ "YOUR_API_KEY" + "&pass=" + "YOUR_API_PASS" + "&date=" + date
				+ "&version=" + "1.0";
		if (withAccesskey) {
			// Only the first row of the user table is read; its fourth column (index 3) is sent as
			// accesskey, and with no row the URL goes out without that parameter.
			UserDBHelper udb = new UserDBHelper(context, "user", null, 1);
			Cursor c = udb.select();
			if (c.moveToFirst()) {
				url += "&accesskey=" + c.getString(3);
			}
			// Cursor and helper are closed on every call, so each URL reopens the database.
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
		// The same app id creates the API and registers it; the caller keeps the returned instance
		// for later calls.
		api.registerApp(WEIXIN_APP_ID);
		return api;
	}

	/**
	 * 在内置浏览器中打开网址
	 */
	public static void OpenUrlWindow(Context context, String url) {
		// No new-task flag is set, so the context is expected to be an Activity.
		Intent intent = new Intent(context, OpenUrlWindow.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	/**
	 * 图片缩小为1/scale后转为PNG字节
	 */
	public static byte[] Bitmap2Bytes(Bitmap bm, int scale) {
		// Each side is divided by scale with integer division and floored at 1: 1000×750 with
		// scale 4 gives 250×187, and a scale of 0 throws ArithmeticException. PNG ignores the
		// quality of 100.
		Bitmap small = Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth() / scale), Math.max(1, bm.getHeight() / scale), true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 图片圆角处理
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// ARGB_8888 gives the output an alpha channel, so the corners cut away below stay
		// transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps bitmap pixels only where the anti-aliased rounded rectangle just drawn is
		// opaque, cutting corners of radius pixels.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 检查网络是否可用
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, and the method returns false.
		NetworkInfo net = conn.getActiveNetworkInfo();
		return net != null && net.isConnected();
	}

	/**
	 * POST表单到接口，返回HTTP 200的响应内容（逐行读取后拼接），否则返回null
	 */
	public static String postData(String url, Map<String, String> parmas) {
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		// A null map posts an empty form.
		if (parmas != null) {
			for (String key : parmas.keySet()) {
				pairs.add(new BasicNameValuePair(key, parmas.get(key)));
			}
		}
		String returnConnection = null;
		try {
			// Values are form-encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
			HttpResponse response = client.execute(httpPost);
			// Any other status leaves the result null, as do the IllegalStateException and
			// IOException caught below.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				returnConnection = convertStreamToString(entity.getContent());
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnConnection;
	}

	// 文件流转换为字符串
	private static String convertStreamToString(InputStream is) {
		// readLine drops line terminators, so a multi-line body comes back joined with no
		// separators; bytes are decoded with the platform default charset. The stream is closed in
		// finally even when reading fails, and the text read so far is returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
