/*
 * Fetches a URL with a blocking HTTP request and parses the whole body as a single JSON object.
 * Network calls on Android's main thread are refused, so callers run this on a worker thread, as
 * SplashScreen's download task does.
 */
package com.dallalor.android.source;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser
{
	/** Fetches the address over HTTP and returns its JSON object, or null when the fetch or the parse fails. */
	public JSONObject parseJSON(String url)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// The read timeout is 10 s and the connect timeout 15 s. Either one expiring throws a
			// SocketTimeoutException, which is an IOException and so ends as a null result.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			StringBuilder body = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					// readLine strips line endings, so each line is joined back with '\n'.
					// Whitespace between JSON tokens does not change the parse.
					body.append(line).append('\n');
				}
			}
			finally
			{
				// Disconnecting in finally releases the connection even when reading throws. An
				// HTTP error status makes getInputStream throw, which also yields null.
				connection.disconnect();
			}
			return new JSONObject(body.toString());
		}
		catch (IOException | JSONException | ClassCastException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
