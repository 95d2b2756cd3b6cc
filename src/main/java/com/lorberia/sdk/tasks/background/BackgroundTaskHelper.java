/*
 * Static HTTP helpers shared by the background tasks. encodeUrl percent-encodes a raw URL string,
 * or returns null on bad input. doHttpAction builds a fresh Apache HttpClient for each request,
 * with optional basic credentials and a local-time date header, and executes it. It returns the
 * response together with its client in an HttpResult. Failures are logged and give a null response
 * instead of an exception, and callers must call cleanup once they are done with the response.
 */
package com.lorberia.sdk.tasks.background;

import android.util.Log;

import com.lorberia.sdk.data.background.AuthData;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class BackgroundTaskHelper
{
	public static String encodeUrl(final String urlStr)
	{
		String encoded;

		try
		{
            final String urlStr2 = urlStr.replace("#", "%23"); // '#' would otherwise be taken as the start of the 'ref' url component
			final URL url = new URL(urlStr2);
			// Passing each component separately lets the URI constructor quote characters that are
			// illegal in that component, so a path "/my file" becomes "/my%20file". It also quotes
			// '%' itself, so the %23 from the previous step comes out as %2523.
			final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			encoded = uri.toASCIIString().replace("%2523", "%23"); // undo the double encoding of the '%23' inserted above
		}
		catch (MalformedURLException e)
		{
			Log.e("WearableBTS", "BackgroundTaskHelper::encodeUrl() - Malformd URL: " + e);
			encoded = null;
		}
		catch (URISyntaxException e)
		{
			Log.e("WearableBTS", "BackgroundTaskHelper::encodeUrl() - Encoding exception: " + e);
			encoded = null;
		}
		return encoded;
	}
	
	/**
	 * Keeps the client next to its response so the caller can still read the response before
	 * cleanup shuts the client's connection manager down. response is null when the request
	 * failed, and client is also null when no client could be built.
	 */
	public static class HttpResult
	{
		public HttpResponse response;
		public HttpClient client;
		
		public HttpResult(HttpResponse resp, HttpClient cl)
		{
			this.response = resp;
			this.client = cl;
		}
		
		/**
		 * The fields are cleared, so a second call does nothing.
		 */
		public void cleanup()
		{
			if (client != null && client.getConnectionManager() != null)
			{
				client.getConnectionManager().shutdown();
			}
			
			client = null;
			response = null;
		}
	}
	
	/**
	 * Never returns null; callers test result.response instead.
	 */
	public static HttpResult doHttpAction(HttpRequestBase request, AuthData auth)
	{
		HttpResult result;
		
		HttpContext httpContext = new BasicHttpContext();
		
		HttpClient httpClient = getHTTPClient(request, auth);
		if (httpClient == null)
		{
			result = new HttpResult(null, null);
		}
		else
		{
			addDateHeader(request);

			try
			{
				// Each call gets its own BasicHttpContext, so no authentication or cookie state
				// carries over between requests.
				HttpResponse response = httpClient.execute(request, httpContext);
				
				result = new HttpResult(response, httpClient);
			}
			catch (ClientProtocolException e)
			{
				Log.e("WearableBTS", "BackgroundTaskHelper::doHttpAction() - Http client protocol exception - " + e);
				result = new HttpResult(null, httpClient);
			}
			catch (ConnectTimeoutException e)
			{
				Log.e("WearableBTS", "BackgroundTaskHelper::doHttpAction() - Timeout exception - " + e);
				result = new HttpResult(null, httpClient);
			}
			catch (UnknownHostException e)
			{
				Log.e("WearableBTS", "BackgroundTaskHelper::doHttpAction() - Unknown host exception - " + e);
				result = new HttpResult(null, httpClient);
			}
			catch (IOException e)
			{
				Log.e("WearableBTS", "BackgroundTaskHelper::doHttpAction() - IO exception - " + e);
				result = new HttpResult(null, httpClient);
			}
			catch (RuntimeException e)
			{
				Log.e("WearableBTS", "BackgroundTaskHelper::doHttpAction() - Runtime exception - " + e);
				result = new HttpResult(null, httpClient);
			}
		}

		return result;
	}
	
	/**
	 * Returns null if any step throws, and doHttpAction then returns HttpResult(null, null)
	 * without sending anything.
	 */
	private static HttpClient getHTTPClient(HttpRequestBase request, AuthData auth)
	{
		DefaultHttpClient client;

		try
		{
			final HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
	        // With Expect: 100-continue the server can refuse a request, for example on
	        // authentication, before a large PUT body is sent.
	        HttpProtocolParams.setUseExpectContinue(httpParams, true);
	        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
	        // Connect and read timeouts of 30 s each; a connect timeout surfaces as
	        // ConnectTimeoutException in doHttpAction.
	        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	        HttpConnectionParams.setSoTimeout(httpParams, 30000);
	        HttpConnectionParams.setSocketBufferSize(httpParams, 2048);
	        ConnRouteParams.setDefaultProxy(httpParams, ConnRouteParams.NO_HOST); // no proxy
	        
	        // getPort returns -1 when the URI has no explicit port, so it falls back to 80.
	        int port = request.getURI().getPort();
	        if (port <= 0) port = 80;

	        final SchemeRegistry schReg = new SchemeRegistry();
			// Only the "http" scheme is registered, with the resolved port as its default.
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), port));
			final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParams, schReg); 

			client = new DefaultHttpClient(conMgr, httpParams);
			
			if (auth != null)
			{
				// The credentials are scoped to the request's host and the resolved port, so they
				// are offered only to that endpoint.
				client.getCredentialsProvider().setCredentials(
						new AuthScope(request.getURI().getHost(), port),
						new UsernamePasswordCredentials(auth.getUser(), auth.getPass()));
			}

		}
		catch (Exception e)
		{
			Log.e("WearableBTS", "BackgroundTaskHelper::getHTTPClient() - Http client exception - " + e);
			client = null;
		}

		return client;
	}

	private static void addDateHeader(HttpRequestBase request)
	{
		final String format = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
		Date date = new Date();
		// getTimezoneOffset gives the minutes local time is behind UTC, for example -330 at
		// UTC+5:30, which is negated to 330.
		int tzDelta = (date.getTimezoneOffset() * -1);
		// Integer division truncates toward zero: 330 gives 5, and -210 (UTC-3:30) gives -3.
		int tzHours = tzDelta / 60;
		if (tzDelta < 0)
		{
			tzDelta = -tzDelta;
		}
		// The sign is dropped first so the minutes are never negative: 210 % 60 gives 30.
		int tzMinutes = tzDelta % 60;
		String dateHeader = dateFormat.format(date);
		// %+03d always prints a sign and two digits, so the result ends like "…12:00:00+0530" or
		// "-0330".
		dateHeader += String.format(Locale.US, "%+03d%02d", tzHours, tzMinutes);
		request.addHeader("X-Alrarel-Date", dateHeader);
	}
	
}
