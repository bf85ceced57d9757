/*
 * Stand-in for the app's backend, which can't be had here: one small server on the JDK's
 * com.sun.net.httpserver that answers every path the app calls from what earlier
 * calls stored, and serves the pictures it hands out as URLs. The API answers over HTTPS only, on
 * 127.0.0.1:443 with the certificate in stubs/keystore.jks (for every api.* host name); plain HTTP
 * on 127.0.0.1:80 serves the pictures alone. The JVM is pointed at it by
 * settings: -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/keystore.jks.
 * Each *Api class registers the paths of one part of the app.
 */
package com.solrelin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** One call: its path, its query and form fields, its uploaded parts and the member calling. */
	public static class Req {
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		public JSONObject member;

		public String get(String key) {
			return params.get(key);
		}

		public String get(String key, String fallback) {
			String v = params.get(key);
			return v == null ? fallback : v;
		}
	}

	public interface Endpoint {
		JSONObject handle(Req req) throws Exception;
	}

	static final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	/** Paths answered without an accesskey. */
	static final java.util.Set<String> open = new java.util.HashSet<String>();

	public static final String KEYSTORE_PASSWORD = "duiai-stub";

	public static void register(String path, Endpoint endpoint) {
		endpoints.put(path, endpoint);
	}

	public static void registerOpen(String path, Endpoint endpoint) {
		open.add(path);
		endpoints.put(path, endpoint);
	}

	/** Starts the server once per JVM (later calls, from any class loader, do nothing). */
	public static synchronized void start() throws Exception {
		if (System.getProperty("duiai.stub.started") != null) {
			return;
		}
		AccountApi.register();
		SearchApi.register();
		ProfileApi.register();
		EditApi.register();
		MessageApi.register();
		PostApi.register();
		SettingApi.register();
		ContactApi.register();

		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", handler);
		http.start();

		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(new File(System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.jks")));
		ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
		System.setProperty("duiai.stub.started", "true");
	}

	static void serve(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			String path = ex.getRequestURI().getPath();
			byte[] file = Store.file(path);
			if (file != null) {
				out = file;
				type = "image/jpeg";
			} else if (!(ex instanceof HttpsExchange)) {
				status = 403;
				out = "{\"error\":\"403\",\"message\":\"https only\"}".getBytes(StandardCharsets.UTF_8);
			} else {
				Req req = read(ex);
				Endpoint e = endpoints.get(req.path);
				if (e == null) {
					status = 404;
					out = "{\"error\":\"404\",\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
				} else {
					JSONObject answer;
					req.member = Store.byAccesskey(req.get("accesskey"));
					if (req.member == null && !open.contains(req.path)) {
						answer = Store.fail("-999", "登录已过期，请重新登录");
					} else {
						// a test may hold a path open: the latch under "duiai.stub.hold <path>" (up to 5 s)
						Object hold = System.getProperties().get("duiai.stub.hold " + req.path);
						if (hold != null) {
							((CountDownLatch) hold).await(5, TimeUnit.SECONDS);
						}
						answer = e.handle(req);
					}
					out = answer.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
			status = 500;
			out = ("{\"error\":\"500\",\"message\":\"" + err + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	static Req read(HttpExchange ex) throws IOException {
		Req req = new Req();
		req.path = ex.getRequestURI().getPath();
		parse(ex.getRequestURI().getRawQuery(), req.params);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = ex.getRequestBody();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		byte[] body = buf.toByteArray();
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		if (ctype != null && ctype.startsWith("multipart/form-data")) {
			Multipart.parse(body, ctype, req);
		} else if (body.length > 0) {
			parse(new String(body, StandardCharsets.UTF_8), req.params);
		}
		return req;
	}

	/** Form and query fields; a bare key (a Java null on the app's side) reads as "". */
	static void parse(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}
}
