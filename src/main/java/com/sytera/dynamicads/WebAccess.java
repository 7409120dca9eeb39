/*
 * Sends name/value pairs as a form-encoded HTTP POST and returns the whole reply as UTF-8 text.
 * WebData carries each pair, and sendRequest URL-encodes and joins them, writes the body, then
 * buffers the response stream to its end.
 */
package com.sytera.dynamicads;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WebAccess {

	// Posts the pairs form-encoded to url; returns the response body, or null when the request fails.
	public static String sendRequest(WebData[] data, String url) {
		try {
			StringBuilder body = new StringBuilder();
			for (WebData d : data) {
				// Only pairs after the first get a leading &, so {a=1, b="x y"} becomes a=1&b=x+y,
				// and an empty array sends an empty body.
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(d.name, "UTF-8")).append('=').append(URLEncoder.encode(d.value, "UTF-8"));
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream output = connection.getOutputStream();
			output.write(body.toString().getBytes("UTF-8"));
			output.close();

			InputStream input = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; )
				response.write(buffer, 0, n);
			input.close();
			return response.toString("UTF-8");
		} catch (IOException e) {
			Log.e("WebAccess", "Request to " + url + " failed: " + e);
			return null;
		}
	}
}
