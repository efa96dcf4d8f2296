/*
 * Sends one HTTP request per Execute call and keeps its outcome in two public fields that the
 * caller reads afterwards. Execute form-encodes the params with encode, then either appends them
 * to the URL (GET and DELETE) or writes them as the request body (POST and PUT). It opens the
 * connection and checks the status, and read collects the body. responseCode is set on every call
 * that reaches the server, but response only changes when the status is below 400. A failing call
 * therefore leaves the previous response in place.
 */
package pelnerel.v1.app.lps.pelnerel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Plain HTTP helper: GET puts the params in the query string, other methods send them as a
 * form body; the response body lands in {@link #response}.
 */
public class RestClient {
	public enum RequestMethod { GET, POST, PUT, DELETE }

	public String response;
	public int responseCode;

	public void Execute(RequestMethod method, String url, ArrayList<BasicNameValuePair> headers,
			List<BasicNameValuePair> params) throws IOException {
		String query = encode(params);
		// DELETE counts as a URL method here too, so only POST and PUT ever send a body.
		boolean inUrl = method == RequestMethod.GET || method == RequestMethod.DELETE;
		if (inUrl && !query.isEmpty())
			url += (url.contains("?") ? "&" : "?") + query;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method.name());
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// headers must not be null, since the loop iterates it directly.
			for (BasicNameValuePair header : headers)
				connection.setRequestProperty(header.getName(), header.getValue());
			if (!inUrl) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Sets the code before the check, so the caller sees the failing status even though
			// the method then throws.
			responseCode = connection.getResponseCode();
			if (responseCode >= 400)
				throw new IOException("HTTP " + responseCode + " from " + url);
			response = read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Joins name=value pairs with '&' in list order, so duplicate names are kept. A null value
	 * encodes as empty, e.g. ("k", null) gives "k=".
	 */
	private static String encode(List<BasicNameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (BasicNameValuePair param : params) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
		}
		return query.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			body.write(buffer, 0, n);
		in.close();
		// Decodes only after every chunk is collected, so a multi-byte UTF-8 character split
		// across two 4096-byte reads is still decoded whole.
		return body.toString("UTF-8");
	}
}
