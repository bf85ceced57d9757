/*
 * Opens the URL from the "url" extra in a WebView with a fixed user agent, a loading dialog and a
 * title bar taken from the page title. A cookie string and a session id ("sid") are kept in fields
 * and in the SharedPreferences file named by CookieName. init_browser restores them, adds sid to
 * URLs whose host matches sidHost, and pushes cookies into CookieManager only for cookieHost.
 * After each page finishes, saveCookies captures that page's cookies and host, plus a new sid from
 * URLs containing "&sid=". sid is written to preferences at once, but cookies only in
 * onBackPressed; the back key steps through web history first.
 */
package com.solrelin.duiai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.solrelin.duiai.util.Common;

public class OpenUrlWindow extends Activity {

	// Android4.0用的UserAgent
	public static String ua = "Mozilla/5.0 (Linux; U; Android 4.0.3; de-de; Galaxy S II Build/GRJ22) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 DuiAi/1.0";
	private WebView web = null;
	private Intent post = null;
	private Common common = null;
	private String openurl = null;
	/**
	 * Static, so the value outlives this activity and is shared by synCookies, which is static
	 * too; init_browser still overwrites it from preferences.
	 */
	private static String cookies = null;
	// cookies 和 sid 来自的网站，只发回给这个网站
	private static String cookieHost = null;
	private String sidHost = null;
	public static String CookieName = "OpenUrlWindowWebview"; // SharedPreferences的文件名
	private View.OnClickListener onclick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private TextView toptitle = null;
	private Button topbt = null;
	private ProgressDialog progressbar = null;
	/**
	 * An empty value means no session, and values shorter than 5 characters are never added to
	 * URLs.
	 */
	private String sid = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.openurlwindow);
		// 通用工具
		common = new Common(this);
		// 初始化WebView需要的对象
		web = (WebView) this.findViewById(R.id.webbrowser);

		toptitle = (TextView) this.findViewById(R.id.top_title);
		topbt = (Button) this.findViewById(R.id.topbt);
		topbt.setOnClickListener(onclick);
		progressbar = new ProgressDialog(this);
		progressbar.setMessage("正在加载中...");
		progressbar.show();

		post = this.getIntent();
		// 判断参数是否合法
		if (post == null) {
			common.alert("对不起，参数错误~", Toast.LENGTH_SHORT);
			onBackPressed();
		} else {
			openurl = post.getStringExtra("url");
			// Rejects null, the literal text "null", and anything of 11 characters or fewer; a
			// 12-character string passes.
			if (openurl == null || openurl.equals("null") || openurl.length() <= 11) {
				common.alert("对不起，URL参数错误~", Toast.LENGTH_SHORT);
				onBackPressed();
			} else {
				init_browser();
			}
		}
	}

	/**
	 * Always enables cookies and syncs, but sets the stored cookie string only when the URL host
	 * matches cookieHost, ignoring case; so cookies taken from one host are not handed to another.
	 */
	public static void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (cookies != null && cookieHost != null && cookieHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
			cookieManager.setCookie(url, cookies);
		}
		CookieSyncManager.getInstance().sync();
	}

	public void saveCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		// Replaces the shared cookie string with whatever CookieManager holds for this URL,
		// possibly null, and makes this URL's host the new cookieHost.
		cookies = cookieManager.getCookie(url);
		cookieHost = Uri.parse(url).getHost();
		// 如果是登录成功的，就直接保存SID
		if (url.contains("&sid=")) {
			System.out.println("saveCookies URL:登录成功");
			try {
				// After removing a fixed prefix and "#feed/all", the second "&"-separated piece
				// minus "sid=" is taken; "a=1&sid=XYZ" gives "XYZ". Any exception, such as having
				// fewer than two pieces, is swallowed and leaves sid unchanged.
				String nsid = url.replace("http://m.qzone.com/infocenter?", "").replace("#feed/all", "").split("&")[1].replace("sid=", "");
				// Writes only when the sid changed, recording the host it came from so later
				// injection stays on that host.
				if (!sid.equals(nsid)) {
					sid = nsid;
					sidHost = Uri.parse(url).getHost();
					SharedPreferences pfc = getSharedPreferences(CookieName, Context.MODE_APPEND);
					pfc.edit().putString("sid", sid).commit();
					pfc.edit().putString("sidhost", sidHost).commit();
					System.out.println("saveCookies URL:已经保存SID");
				}
			} catch (Exception e) {
			}
		}

		System.out.println("saveCookies URL: " + url);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * 浏览处理
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void init_browser() {
		// Missing keys give null or an empty sid, which turns off both sid injection and cookie
		// pushing.
		SharedPreferences pfc = getSharedPreferences(CookieName, Context.MODE_PRIVATE);
		cookies = pfc.getString("cookies", null);
		sid = pfc.getString("sid", "");
		sidHost = pfc.getString("sidhost", null);
		cookieHost = pfc.getString("cookiehost", null);

		// 配置
		web.getSettings().setUserAgentString(ua);
		web.getSettings().setAppCacheEnabled(true);
		// 1024 * 1024 * 30 = 31,457,280 bytes of application cache.
		web.getSettings().setAppCacheMaxSize(1024 * 1024 * 30);
		web.getSettings().setDatabaseEnabled(true);
		web.getSettings().setGeolocationEnabled(true);
		web.getSettings().setSaveFormData(true);
		web.getSettings().setSavePassword(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setBuiltInZoomControls(true);
		web.requestFocus();

		if (!sid.equals("") && sid.length() >= 5 && isSameHost(openurl)) {
			// replace changes every "?", so "/p?x=1" becomes "/p?sid=S&x=1"; with no "?", "/p"
			// becomes "/p?sid=S".
			if (openurl.contains("?")) {
				openurl = openurl.replace("?", "?sid=" + sid + "&");
			} else {
				openurl = openurl + "?sid=" + sid;
			}
		}
		// Cookies are synced before loadUrl so the first request already carries them.
		synCookies(this, openurl);
		web.loadUrl(openurl);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("savecookies OLD URL:" + url);
				if (!url.contains("sid") && !sid.equals("") && sid.length() >= 5 && isSameHost(url)) {
					if (url.contains("?")) {
						url = url.replace("?", "?sid=" + sid + "&");
					} else {
						url = url + "?sid=" + sid;
					}
				}
				System.out.println("savecookies NEW URL:" + url);
				synCookies(OpenUrlWindow.this, url);// 同步cookie
				view.loadUrl(url);
				progressbar.show();
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String webtitle = view.getTitle();
				if (webtitle != null && webtitle.length() > 1) {
					toptitle.setText(webtitle.replace("手机淘宝网-", ""));
				}
				progressbar.hide();
				saveCookies(OpenUrlWindow.this, url);// 保存cookies值信息
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressbar.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// 发生错误后，会跳转到系统指定网页，这里重新定义错误页面
				String message = "发生错误:\n" + errorCode + "\n" + description;
				common.alert(message, Toast.LENGTH_LONG);

				message = "<!doctype html>" + "<html>" + "<head>" + "<title>访问时发生了错误</title>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
						+ "</head>" + "<h2>访问时发生了错误</h2>\n" + "代码: " + errorCode + "<br />" + "描述：" + description + "<br />网址：" + failingUrl + "" + "</body>" + "</html>";
				view.loadData(message, "text/html", "utf-8");
			}
		});
	}

	/**
	 * False when no sid host is stored or the URL has no host, so sid is never added in those
	 * cases.
	 */
	private boolean isSameHost(String url) {
		String host = Uri.parse(url).getHost();
		return sidHost != null && host != null && sidHost.equalsIgnoreCase(host);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean goBack = false;
		if (web.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			web.goBack();
			goBack = true;
		}
		return goBack || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 保存Cookie信息
		if (cookies != null && !cookies.equals(null)) {
			SharedPreferences pfc = getSharedPreferences(CookieName, Context.MODE_APPEND);
			pfc.edit().putString("cookies", cookies).commit();
			pfc.edit().putString("cookiehost", cookieHost).commit();
		}

		finish();
	}

}
