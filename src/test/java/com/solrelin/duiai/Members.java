package com.solrelin.duiai;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.EditText;

import com.solrelin.duiai.db.UserDBHelper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Members for tests: registered through the server's /reg (as another phone would) and logged in
 * through LoginActivity (as a user would).
 */
public class Members {

	/** Posts /reg over https with the given fields and the rest filled plainly; fails unless accepted. */
	public static void register(String email, String pw, String sex, String province, String city, String nickname) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("username", email);
		form.put("password", pw);
		form.put("confirmpass", pw);
		form.put("sex", sex);
		form.put("year", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 30));
		form.put("month", "1");
		form.put("day", "1");
		form.put("height", "170");
		form.put("degree", "3");
		form.put("income", "20");
		form.put("province", province);
		form.put("city", city);
		form.put("area", "");
		form.put("marriage", "1");
		form.put("nickname", nickname);
		form.put("contact_type", "qq");
		form.put("contact", "12345678");
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL("https://api.service.example/reg?appid=YOUR_APP_ID&key=androidapi&pass=YOUR_API_PASS&date=20240101&version=1.0").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = con.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		in.close();
		JSONObject answer = new JSONObject(buf.toString("UTF-8"));
		if (!answer.getString("error").equals("0")) {
			throw new AssertionError("/reg refused " + email + ": " + answer.getString("message"));
		}
	}

	/**
	 * Logs out whoever is stored, opens the app (which routes to LoginActivity), types the e-mail
	 * and password, taps 登录 and answers the uid of the member row stored.
	 */
	public static String login(String email, String pw) throws Exception {
		UserDBHelper udb = new UserDBHelper(RuntimeEnvironment.getApplication(), "user", null, 1);
		udb.delete();
		// every database opened here is closed: LoadingActivity's StrictMode ends the run on a leak
		udb.close();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, LoadingActivityTest.launch()).setup().get();
		((EditText) login.findViewById(R.id.login_email_et)).setText(email);
		((EditText) login.findViewById(R.id.login_pw_et)).setText(pw);
		final int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login_btn).performClick();
		AppTestBase.waitUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		if (!login.isFinishing()) {
			throw new AssertionError("login refused " + email + ": " + ShadowToast.getTextOfLatestToast());
		}
		if (!IndexActivity.class.getName().equals(shadowOf(login).getNextStartedActivity().getComponent().getClassName())) {
			throw new AssertionError("login did not open the tabs");
		}
		Cursor c = udb.select();
		c.moveToFirst();
		String uid = c.getString(4);
		c.close();
		udb.close();
		return uid;
	}
}
