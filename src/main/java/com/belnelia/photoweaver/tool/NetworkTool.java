/*
 * HTTP client for the app's server, whose base URL SERVER is read from the photoweaver.server
 * system property when the class loads. get and post build SERVER/reqType/action URLs, get with
 * URL-encoded query parameters and post with a UTF-8 form body. request sends them and returns the
 * response as UTF-8 text, or null for a status other than 200 or any exception.
 */
package com.belnelia.photoweaver.tool;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class NetworkTool {

	/**
	 * 服务器地址，可用系统属性 photoweaver.server 设置
	 */
	public static String SERVER = System.getProperty("photoweaver.server", "http://localhost:8080");

	/**
	 * GET SERVER/reqType/action?params，params 可为 null、""、"&a=b&c=d" 或 "a=b"，失败时返回 null
	 */
	public static String get(String reqType, String action, String params, Context context) {
		String query = "";
		if (params != null) {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				// Pairs with no '=' or with an empty name are dropped, and only the value is
				// encoded. Example: "&a=b c&x" gives "?a=b+c".
				if (eq > 0) {
					query += (query.length() == 0 ? "?" : "&") + pair.substring(0, eq + 1) + encode(pair.substring(eq + 1));
				}
			}
		}
		return request(SERVER + "/" + reqType + "/" + action + query, null);
	}

	/**
	 * POST 表单 keys[i]=values[i] 到 SERVER/reqType/action，失败时返回 null
	 */
	public static String post(String reqType, String action, List<String> keys, List<String> values, Context context) {
		String form = "";
		// keys and values are paired by index, so values needs at least as many entries as keys.
		for (int i = 0; i < keys.size(); i++) {
			form += (i == 0 ? "" : "&") + encode(keys.get(i)) + "=" + encode(values.get(i));
		}
		return request(SERVER + "/" + reqType + "/" + action, form);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// If encoding throws, the string goes out unencoded.
			return s;
		}
	}

	private static String request(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A non-null form makes this a POST, and setDoOutput has to come before
			// getOutputStream opens the request body.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// For a GET, getResponseCode is what sends the request.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
