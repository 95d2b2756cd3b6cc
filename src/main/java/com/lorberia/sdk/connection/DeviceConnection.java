/*
 * Implements the HTTP client for a device reached at a configurable address and port, covering
 * settings reads and form posts, WebDAV-style file listing, metadata, upload, delete, move, copy
 * and directory creation, plus file, image and audio-tag downloads. Most request methods build a
 * URL with getUrlBase or encodeUrl, send it through doHttpAction, check the status code against
 * the accepted set, and call HttpResult.cleanup to release that request's own client. Downloads
 * instead open a URLConnection through getInputStream, which joins bytes held in the SDK blob
 * cache with a ranged request for the rest. Completed or partial downloads are written back to the
 * same cache under the key urlPath + "?q=" + timeStamp. When the security handler requires it,
 * requests authenticate as "owner" with its password.
 */
package com.lorberia.sdk.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.lorberia.sdk.WearableConstants;
import com.lorberia.sdk.data.AudioMetadataTag;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.FileEntryListFactory;
import com.lorberia.sdk.data.HeadData;
import com.lorberia.sdk.data.ImageUtils;
import com.lorberia.sdk.data.ProgressInputStream;
import com.lorberia.sdk.data.ThumbnailScaleType;
import com.lorberia.sdk.data.audio.AACUtils;
import com.lorberia.sdk.data.audio.Mp3Utils;
import com.lorberia.sdk.data.audio.UtilsBase;
import com.lorberia.sdk.data.image.JpegUtils;
import com.lorberia.sdk.impl.WearableSDK;
import com.lorberia.sdk.tasks.IProgressUpdate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Holds one device endpoint and its security handler; each HTTP request builds a fresh client, so
 * instances keep no open connection between calls.
 */
public class DeviceConnection
{

	/**
	 * Host used in every URL and in the credential scope; never null, since the constructor and
	 * setAddress fall back to a fixed default host name.
	 */
	private String
		_address;
	/**
	 * Port used both in request URLs and as the default port of the "http" scheme registered in
	 * getHTTPClient.
	 */
	private int
		_port;

	/**
	 * Asked before each request whether credentials are needed; doHttpActionInternal also tells it
	 * when a 401 comes back.
	 */
	private IHomeNetworkSecurityHandler
		_security;

	/**
	 * A null address falls back to the fixed default host name; the port is stored as given, with
	 * no range check.
	 */
	public DeviceConnection(String address, int port, IHomeNetworkSecurityHandler security)
	{
		_address = address;
		if(address==null)
		{
			_address = "alrarel.";
		}
		_port = port;
		_security = security;

	}

	private String getProtocol()
	{
		return "http://";
	}

	public String getAddress()
	{
		return _address;
	}

	/**
	 * A null or empty argument keeps the current address, and only resets to the default host when
	 * the current one is also empty, so a valid address is never cleared.
	 */
	public void setAddress(String address)
	{
		if(address==null || address.length()==0)
		{
			if(_address==null || _address.length()<=0)
			{
				_address = "alrarel.";
			}
		}
		else
		{
			_address = address;
		}
	}

	public int getPort()
	{
		return _port;
	}

	public void setPort(int port)
	{
		_port = port;
	}

	/**
	 * Builds a new client with its own connection manager for each request, so HttpResult.cleanup
	 * can shut it down without touching other requests. Timeouts are 30000 ms, or 300000 ms for
	 * long operations (listing, upload), and apply both to connecting and to each socket read.
	 */
	private HttpClient getHTTPClient(boolean isLongTimeOut)
	{

		int connectTimeout = 30000;
		if(isLongTimeOut)
		{
			connectTimeout *= 10;
		}

		try
		{
			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// With expect-continue the body is held back until the server answers 100 Continue, so
			// an authentication challenge can arrive before a large upload is sent.
			HttpProtocolParams.setUseExpectContinue(params, true);

			// Stale checking is off because each client serves a single request and is shut down
			// afterwards.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
			HttpConnectionParams.setSoTimeout(params, connectTimeout);
			HttpConnectionParams.setSocketBufferSize(params, 8192);

			// Don't use a proxy host
			ConnRouteParams.setDefaultProxy(params, ConnRouteParams.NO_HOST);

			// Register the http scheme on the device port.
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), getPort()));

			ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
			DefaultHttpClient client= new DefaultHttpClient(conMgr, params);
			// Credentials are scoped to this exact address and port, so they are offered only to
			// the device itself.
			if(_security.willNeedSecurity())
			{
				client.getCredentialsProvider().setCredentials(
						new AuthScope(_address, _port),
						new UsernamePasswordCredentials("owner", _security.getPassword()));
			}
			return client;
		}
		catch(Exception e)
		{
			Log.e("WearableSDK", "DeviceConnection::getHTTPClient() - Http client exception - " + e.toString());

			// The fallback client keeps library defaults: no custom timeouts, no scheme on the
			// device port and no credentials.
			return new DefaultHttpClient();
		}
	}

	/**
	 * Sends local time plus the UTC offset as "yyyy-MM-dd HH:mm:ssZZZZ"; for example, at UTC-5:30
	 * getTimezoneOffset gives 330, which is negated to -330, giving hours -5 and minutes 30, so
	 * "-0530" is appended.
	 */
	private void addDateHeader(HttpRequestBase request)
	{
		//Add a date header in the request.

		String dateFormatStr = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr, Locale.US);
		Date dateNow = new Date();

		// getTimezoneOffset is minutes behind UTC, so it is negated to get minutes ahead of UTC.
		int offsetTimeMin = (dateNow.getTimezoneOffset() * -1); //In Minutes
        int offsetTimeHr = offsetTimeMin/60;
        // Minutes are made positive because the sign is carried only by the hour field in the
        // format below.
        if(offsetTimeMin<0) offsetTimeMin = offsetTimeMin*-1;
        offsetTimeMin = offsetTimeMin%60;

		String dateNowStr = dateFormat.format(dateNow);

		dateNowStr += String.format(Locale.US, "%+03d%02d", offsetTimeHr, offsetTimeMin);

		Log.d("WearableSDK", "DeviceConnection::addDateHeader() - Date header X-Alrarel-Date - " + dateNowStr);
		request.addHeader("X-Alrarel-Date", dateNowStr);
	}

	/**
	 * Entry point for the first attempt; every caller owns the returned HttpResult and must call
	 * cleanup on it, even when response is null.
	 */
	private HttpResult doHttpAction(HttpRequestBase request, boolean isLongTimeOut)
	{
		return doHttpActionInternal(request, false, isLongTimeOut);
	}

	/**
	 * Returns a result whose response is null on any network or runtime failure, and only an
	 * UnknownHostException gets a second attempt. A 401 is still returned as a normal response
	 * after the security handler is notified.
	 */
	private HttpResult doHttpActionInternal(HttpRequestBase request, boolean bSecondAttempt, boolean isLongTimeOut)
	{
		//Use our own client so its connections can be cleaned up.
		HttpClient httpClient = getHTTPClient(isLongTimeOut);

		HttpResponse response = null;
		addDateHeader(request);
		// Asks the device to close the socket after this response, matching the
		// one-client-per-request design.
		request.addHeader("Connection", "close");

		Log.d("WearableSDK", "DeviceConnection::doHttpAction() - Sending Request: "
				+ request.getURI().toString());

		try
		{
			response = httpClient.execute(request);
			// Notifies the handler only when credentials were actually sent, so an open device
			// answering 401 does not count as a failed password.
			if(getStatusCode(response) == WearableConstants.HTTP_NO_AUTH_401 && _security.willNeedSecurity())
			{
				_security.securityFailed();
			}
			return new HttpResult(response, httpClient);
		}
		catch (ClientProtocolException e)
		{
			Log.e("WearableSDK", "DeviceConnection::doHttpAction() - Http client protocol exception - " + e);
		}
		catch (ConnectTimeoutException e)
		{
			Log.e("WearableSDK", "DeviceConnection::doHttpAction() - Timeout exception - " + e.toString());
		}
		catch (UnknownHostException e)
		{
			Log.e("WearableSDK", "DeviceConnection::doHttpAction() - Unknown host exception - " + e.toString());

			if(!bSecondAttempt)
			{
				// Shut down the connection manager and try once more.
				if(httpClient.getConnectionManager()!=null)
				{
					// The first client is shut down before the retry, since the retry builds a
					// fresh one.
					httpClient.getConnectionManager().shutdown();
				}

				return doHttpActionInternal(request, true, isLongTimeOut);
			}
		}
		catch (IOException e)
		{
			Log.e("WearableSDK", "DeviceConnection::doHttpAction() - IO exception - " + e.toString());
		}
		catch(RuntimeException e)
		{
			Log.e("WearableSDK", "DeviceConnection::doHttpAction() - Runtime exception - " + e.toString());
		}

		return new HttpResult(null, httpClient);
	}

	private String getUrlBase()
	{
		return getProtocol() + getAddress() + ":" + getPort();
	}

	private HttpResult doRequestInternal(String request, boolean isLongTimeOut)
	{
		HttpGet httpGet = new HttpGet(getUrlBase() + request);

		return doHttpAction(httpGet, isLongTimeOut);
	}

	/**
	 * A null response maps to HTTP_UNKNOWN, so callers can compare the code without a null check,
	 * though most still test response for null first.
	 */
	private int getStatusCode(HttpResponse resp)
	{
		if(resp==null)
		{
			return WearableConstants.HTTP_UNKNOWN;
		}

		int statusCode = resp.getStatusLine().getStatusCode();
		Log.d("WearableSDK", "DeviceConnection::getStatusCode() - Status Code: " + statusCode);

		return statusCode;
	}

	/**
	 * Reads /settings.xml with a plain HttpURLConnection, with the given timeout used for both
	 * connect and read. The query is appended after encoding, so it must already be escaped and
	 * begin with "?". Returns the whole body decoded with the platform default charset, or null on
	 * any IOException.
	 */
	public String getSettings(String query, int timeout)
	{
		try
		{
			String urlPath = getUrlBase() + "/settings.xml";
			urlPath = encodeUrl(urlPath);

			URL url = new URL(encodeUrl(urlPath) + (query==null ? "" : query));
			HttpURLConnection http = (HttpURLConnection) url.openConnection();

			http.setConnectTimeout(timeout);
			http.setReadTimeout(timeout);
			BufferedInputStream inputStream = new BufferedInputStream(http.getInputStream());

			ByteArrayOutputStream fullReadIn = new ByteArrayOutputStream();

			final int BUFF_SIZE = 1024;
			byte[] buffer = new byte[BUFF_SIZE];
			int read = 0;
			//Read full or until it times out...
			while((read = inputStream.read(buffer)) != -1)
			{
				fullReadIn.write(buffer, 0, read);
			}

			inputStream.close();
			http.disconnect();

			return fullReadIn.toString();
		}
		catch(IOException ex)
		{
			Log.e("WearableSDK", "DeviceConnection::getSettings() - IOException -->" + ex);
		}

		return null;
	}

	/**
	 * Issues HEAD on /files plus the path and returns null on encoding failure, no response, or a
	 * status other than 200, 202 or 204. Missing headers leave length -1, ETag null or date null,
	 * and an unparsable Last-Modified also leaves the date null.
	 */
	public HeadData getHeadInfo(String remoteFile)
	{
		String url = String.format(Locale.US, "http://%s:%d%s%s", getAddress(),
				getPort(), "/files", remoteFile);

		url = encodeUrl(url);
		if(url==null)
		{
			return null;
		}

		HttpHead head = new HttpHead(url);
		HttpResult httpResult = doHttpAction(head, false);

		if(httpResult.response==null)
		{
			return null;
		}
		if(httpResult.response.getStatusLine().getStatusCode()!=WearableConstants.HTTP_OK
			&& httpResult.response.getStatusLine().getStatusCode()!=WearableConstants.HTTP_ACCEPTED
			&& httpResult.response.getStatusLine().getStatusCode()!=WearableConstants.HTTP_NO_CONTENT)
		{
			httpResult.cleanup();
			return null;
		}

		long contentLength = -1;
		String etag = null;
		Date modifiedDate = null;

		Header header = httpResult.response.getFirstHeader("Content-Length");
		if(header!=null)
		{
			// A Content-Length that is not a number throws NumberFormatException out of this
			// method; it is not caught here.
			contentLength = Long.parseLong(header.getValue());
		}
		header = httpResult.response.getFirstHeader("ETag");
		if(header!=null)
		{
			etag = header.getValue();
		}
		header = httpResult.response.getFirstHeader("Last-Modified");
		if(header!=null)
		{
			try
			{
				modifiedDate = DateUtils.parseDate(header.getValue());
			}
			catch (DateParseException e) {}
		}

		httpResult.cleanup();
		return new HeadData(contentLength, etag, modifiedDate);
	}
	
	/**
	 * Fetches a fixed static text path with no credentials and returns null for an empty body or
	 * an IOException.
	 */
	public String getLicenseText()
	{
		String licenceString = null;
		
		try
		{
			String urlPath = getUrlBase() + "/static/licenses.txt";
			urlPath = encodeUrl(urlPath);
		    URL url = new URL(encodeUrl(urlPath));
		    URLConnection urlConnectionRead = url.openConnection();
		    BufferedInputStream inputStream = new BufferedInputStream(urlConnectionRead.getInputStream());
		    StringBuilder fullReadIn = new StringBuilder();
		    
		    final int BUFF_SIZE = 1024;
			byte[] buffer = new byte[BUFF_SIZE];
			int read = 0;
			//Read full or until it times out...
			while((read = inputStream.read(buffer))!=-1)
			{
				// Each chunk is turned into text on its own with the platform default charset.
				fullReadIn.append(new String(buffer, 0, read));
			}

			inputStream.close();
		
		    if(fullReadIn.length()!=0)
		    {
		    	licenceString = fullReadIn.toString();
		    }
		}
		catch(WearableAuth.AuthenticationException _e)
		{
			Log.e("WearableSDK", "DeviceConnection::getLicenseText() - Authentication " +
					"error getting input stream!");
		}
		catch(IOException ex)
		{
			 Log.e("WearableSDK", "DeviceConnection::getLicenseText() - IOException -->" + ex);
		}
		
		return licenceString;
	}

	/**
	 * Lists a directory with a PROPFIND request and a long timeout. A trailing slash is forced
	 * because the request targets a collection. Returns null unless the device answers 207
	 * Multi-Status and FileEntryListFactory can parse the body, and the client is released on
	 * every path.
	 */
	public ArrayList<FileEntry> getFileList(String source, String remoteFile)
	{
		String url = String.format(Locale.US, "http://%s:%d%s%s", getAddress(),
				getPort(), "/files", remoteFile);
		url = encodeUrl(url);
		
		if(url==null)
		{
			return null;
		}
		
		if(!url.endsWith("/"))
		{
			url += "/";
		}

		PropFindHttpRequest pfRequest = new PropFindHttpRequest(URI.create(url));
		ArrayList<FileEntry> fileList = null;

		WearableSDK wearableSDK = WearableSDK.getInstance();
		// An SDK-wide flag decides whether the request carries an explicit prop list; without it
		// the request goes out with no body.
		if(wearableSDK.getSendPropFindBody())
		{
			try
			{
				pfRequest.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
					"<D:propfind xmlns:D=\"DAV:\"><D:prop><D:displayname/><D:getcontentlength/>" +
					"<D:getcontenttype/><D:resourcetype/><D:getlastmodified/><D:creationdate/>" +
					"</D:prop></D:propfind>"));
			}
			catch (UnsupportedEncodingException e)
			{
				Log.d("WearableSDK", "DeviceConnection::getFileList() - Error encoding PROPFIND request");

				return null;
			}
		}

		HttpResult httpResult = doHttpAction(pfRequest, true);
		int statusCode = getStatusCode(httpResult.response);

		if(httpResult.response==null || statusCode != WearableConstants.HTTP_MULTI_STATUS)
		{
			httpResult.cleanup();

			return fileList;
		}

		BasicResponseHandler handler = new BasicResponseHandler();
		try
		{
			// BasicResponseHandler throws HttpResponseException for codes of 300 and above; here
			// only 207 gets this far.
			String stringResults = handler.handleResponse(httpResult.response);
			if(stringResults!=null)
			{
				Log.d("WearableSDK", "DeviceConnection::getFileList() - Valid Response Data. ");
				fileList = FileEntryListFactory.createFileEntries(source, stringResults);
				if(fileList!=null)
				{
					Log.d("WearableSDK", "DeviceConnection::getFileList() - Got " + fileList.size() + " file entries.");
				}
			}
		}
		catch(HttpResponseException httpEx)
		{
			Log.e("WearableSDK", "DeviceConnection::getFileList() - Http Response exception - " + httpEx.toString());
		}
		catch (IOException e)
		{
			Log.e("WearableSDK", "DeviceConnection::getFileList() - IO exception - " + e.toString());
		}
		finally
		{
			httpResult.cleanup();
		}

		return fileList;
	}

	/**
	 * Posts the map as a URL-encoded form to /settings.xml and returns the response body, or null
	 * if encoding fails, the status is not 200 or reading the body fails. Only String and byte[]
	 * values are sent; entries of any other type, and null values, are skipped without notice.
	 */
	public String postSettings(Map<String, Object> items, boolean postRestart)
	{
		HttpPost httpPost = new HttpPost(getUrlBase() + "/settings.xml");
		Set<String> keys = items.keySet();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(keys.size());

		for(String key : keys)
		{
			Object value = items.get(key);

			if(value instanceof String)
			{
				nameValuePairs.add(new BasicNameValuePair(key, (String)value));
			}
			else if(value instanceof byte[])
			{
				byte[] bytes = (byte[])value;

				try
				{
					// ISO-8859-1 maps each byte to the character of the same value (0 to 255), so
					// raw bytes survive the conversion to a form value.
					nameValuePairs.add(new BasicNameValuePair(key, new String(bytes, "ISO-8859-1")));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e("WearableSDK", "DeviceConnection::postSettings() - Error encoding http form data: " + e);
				}
			}
		}

		try
		{
			if(postRestart)
			{
				// Added after the map entries, so it appears last in the form body.
				nameValuePairs.add(new BasicNameValuePair("restart", "allowed"));
			}

			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
			httpPost.setEntity(formEntity);
			
			//just used to debug and print the actual request...
			Scanner scanner = new Scanner(formEntity.getContent());
			// The \A delimiter makes next() return the whole entity as one token. Reading it here
			// does not use up the body, because a URL-encoded form entity is backed by a string
			// and gives a new stream on every getContent call.
			String paramString = scanner.useDelimiter("\\A").next();
			Log.d("WearableSDK", "DeviceConnection::postSettings() - Form data: " + paramString);
			scanner.close();

		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("WearableSDK", "DeviceConnection::postSettings() - Error encoding http form data: " + e);

			return null;
		}
		catch(IOException e)
		{
			Log.e("WearableSDK", "DeviceConnection::postSettings() - Error encoding http form data: " + e);
			return null;
		}
		catch (NoSuchElementException ex)
		{
			Log.e("WearableSDK", "DeviceConnection::postSettings() - Error encoding http form data: " + ex);
			return null;
		}
		catch(Exception ex)
		{
			Log.e("WearableSDK", "DeviceConnection::postSettings() - Error encoding http form data: " + ex);
			return null;
		}

		HttpResult httpResult = doHttpAction(httpPost, false);
		int statusCode = getStatusCode(httpResult.response);
		if(httpResult.response==null || statusCode != WearableConstants.HTTP_OK)
		{
			httpResult.cleanup();

			return null;
		}

		String response = null;
		BasicResponseHandler handler = new BasicResponseHandler();

		try
		{
			response = handler.handleResponse(httpResult.response);
		}
		catch(HttpResponseException httpEx)
		{
			Log.e("WearableSDK", "DeviceConnection::postSettings() - Http Response exception - " + httpEx.toString());
		}
		catch(IOException e)
		{
			Log.e("WearableSDK", "DeviceConnection::postSettings() - IO exception - " + e.toString());
		}
		finally
		{
			httpResult.cleanup();
		}

		return response;
	}

	/**
	 * Uploads with PUT to the base URL plus dest, plus an already-escaped query, using the long
	 * timeout. A non-zero seek resumes the upload. Returns true only for 200, 201 or 204 when the
	 * updater was not cancelled, and calls updater.diskFull on 507 unless the transfer was
	 * cancelled.
	 */
	public boolean putStream(InputStream source, String dest, long seek,
			IProgressUpdate updater, String query, long streamLength)
	{
		boolean success = true;
		String urlPath = getUrlBase() + dest;
		urlPath = encodeUrl(urlPath);
		urlPath = urlPath + (query==null ? "" : query);

		HttpPut httpPut = new HttpPut(urlPath);

		// Resuming sends a Content-Range for the remaining bytes; for example, seek 1000 of 5000
		// gives "bytes 1000-4999/5000" and an entity length of 4000.
		if(seek!=0)
		{
			String contentRange =String.format(Locale.US,
					"bytes %d-%d/%d", seek, streamLength-1, streamLength);
			httpPut.addHeader("Content-Range", contentRange);

			// seek the stream...
			try
			{
				// Only a FileInputStream is repositioned; any other stream is taken to be at the
				// resume point already.
				if(source instanceof FileInputStream)
				{
					FileInputStream fileStream = (FileInputStream)source;
					fileStream.getChannel().position(seek);
					if(updater!=null) updater.updateProgress(seek);
				}
			}
			catch(IOException e)
			{
				// for network stream just set to 0 and let the system handle...
				seek = 0;
			}
		}

		// Wraps the source so reads report progress counted from the seek offset.
		ProgressInputStream progressStream = new ProgressInputStream(source,
				streamLength, seek, updater);

		//Post a repeatable request entity so we can authenticate...
		RepeatableInputStreamRequestEntity requestEntity = new RepeatableInputStreamRequestEntity(
				progressStream, streamLength - seek);

		httpPut.setEntity(requestEntity);

		Log.d("WearableSDK", "AlraRelConstants::putStream() - Sending "  + streamLength
				+ " bytes to the AlraRel.");

		Header[] headers = httpPut.getAllHeaders();
		for(Header h : headers)
		{
			Log.e("WearableSDK", "HEADER " + h.getName() + ":" + h.getValue());
		}

		HttpResult httpResult = doHttpAction(httpPut, true);
		int statusCode = getStatusCode(httpResult.response);
		
		// cleanup the put request...
		httpPut.abort();
		requestEntity.cleanup();

		if(httpResult.response!=null && statusCode == WearableConstants.HTTP_DISK_FULL)
		{
			if(updater!=null && !updater.isCancelled())
			{
				updater.diskFull();
			}
			success = false;
			
			// This early cleanup is harmless alongside the one below, because cleanup nulls its
			// fields and a second call does nothing.
			httpResult.cleanup();
		}
		else if(httpResult.response==null || (statusCode != WearableConstants.HTTP_NO_CONTENT
				&& statusCode != WearableConstants.HTTP_CREATED
				&& statusCode != WearableConstants.HTTP_OK))
		{
			success = false;
		}
		else if(updater!=null && updater.isCancelled())
		{
			// If you cancelled down at the last byte - success still falls true,
			// but the user doesn't want to trust that this transfer completed.
			success = false;
		}
		
		httpResult.cleanup();
		return success;
	}

	/**
	 * With isID the argument is a path appended to the base URL; otherwise it must already be a
	 * full URL. Returns true for 200, 202 or 204.
	 */
	public boolean delete(String objectID, boolean isDirectory, boolean isID)
	{
		boolean deleted = false;
		String url;
		if(isID)
		{
			url = encodeUrl(getUrlBase() + objectID);
		}
		else
		{
			// encodeUrl returns null for a string that is not a URL, and the endsWith call below
			// would then throw.
			url = encodeUrl(objectID);
		}

		// Directories are addressed without a trailing slash here, unlike in move and copy.
		if(isDirectory && url.endsWith("/"))
		{
			url = url.substring(0, url.length()-1);
		}

		DeleteHttpRequest msg = new DeleteHttpRequest(url);
		try
		{
			// Sends an empty string body rather than none.
			msg.setEntity(new StringEntity(""));
		}
		catch (UnsupportedEncodingException e)
		{
			return deleted;
		}

		HttpResult httpResult = doHttpAction(msg, false);
		int statusCode = getStatusCode(httpResult.response);

		if(httpResult.response==null || (statusCode != WearableConstants.HTTP_OK
			&& statusCode != WearableConstants.HTTP_ACCEPTED
			&& statusCode != WearableConstants.HTTP_NO_CONTENT))
		{
			httpResult.cleanup();
			deleted = false;
		}
		else
		{
			httpResult.cleanup();
			deleted = true;
		}

		return deleted;
	}

	/**
	 * Moves objectID, a full URL, to destDir, also a full URL. Directories get a trailing slash on
	 * both ends, and success means 200 or 201.
	 */
	public boolean move(String objectID, boolean isDirectory, String destDir)
	{
		boolean moved = false;

		String url = encodeUrl(objectID);
		// Despite its name, srcUrl holds the destination URL.
		String srcUrl = encodeUrl(destDir);

		if(isDirectory)
		{
			if(!url.endsWith("/")) url += "/";
			if(!srcUrl.endsWith("/")) srcUrl += "/";
		}
		MoveHttpRequest msg = new MoveHttpRequest(url, srcUrl);

		HttpResult httpResult = doHttpAction(msg, false);
		int statusCode = getStatusCode(httpResult.response);

		if(httpResult.response==null || (statusCode != WearableConstants.HTTP_OK &&
				statusCode != WearableConstants.HTTP_CREATED))
		{
			httpResult.cleanup();

			moved = false;
		}
		else
		{
			httpResult.cleanup();

			moved = true;
		}

		return moved;
	}

	/**
	 * A full card (507) or a read-only one (403) is reported to the updater through diskFull.
	 */
	public boolean copy(String objectID, boolean isDirectory, String destDir,
			IProgressUpdate updater)
	{
		boolean copied = false;

		String url = encodeUrl(objectID);
		String destUrl = encodeUrl(destDir);

		if(isDirectory)
		{
			if(!url.endsWith("/")) url += "/";
			if(!destUrl.endsWith("/")) destUrl += "/";
		}
		CopyHttpRequest msg = new CopyHttpRequest(url, destUrl);

		HttpResult httpResult = doHttpAction(msg, false);
		int statusCode = getStatusCode(httpResult.response);

		if(httpResult.response!=null && (statusCode == WearableConstants.HTTP_DISK_FULL || statusCode == 403))
		{
			if(updater!=null)
			{
				updater.diskFull();
			}
			copied = false;
		}
		else if(httpResult.response==null || (statusCode != WearableConstants.HTTP_OK
				&& statusCode != WearableConstants.HTTP_CREATED
				&& statusCode != WearableConstants.HTTP_NO_CONTENT))
		{
			copied = false;
		}
		else
		{
			copied = true;
		}

		httpResult.cleanup();
		return copied;
	}

	private String encodeUrl(String link)
	{
		String encodedURL = null;
		URL url = null;

		try
		{
			link = link.replace("#", "%23");
			url = new URL(link);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			encodedURL = uri.toASCIIString().replace("%2523", "%23");

		}catch (MalformedURLException e)
		{
			Log.e("WearableSDK", "DeviceConnection::encodeUrl() - Malformd URL: " + e);

		}catch(NullPointerException ex)
		{

			try
			{
				// Fallback path: rebuilds from this object's address and port, drops any query or
				// fragment, and URL-form-encodes the path (spaces become "+"), restoring "/"
				// separators. A null link ends here with url still null, so the inner catch logs
				// it and null is returned.
				encodedURL = String.format(Locale.US, "http://%s:%d%s",
						getAddress(), getPort(), URLEncoder.encode(url.getPath(), "UTF-8").replace("%2F", "/"));
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e("WearableSDK", "DeviceConnection::encodeUrl() - Encoding exception: " + e);
			}
			catch(NullPointerException e)
			{
				Log.e("WearableSDK", "DeviceConnection::encodeUrl() - Encoding exception (null pointer): " + e);
			}

		}catch (URISyntaxException e)
		{
			try
			{
				encodedURL = String.format(Locale.US, "http://%s:%d%s",
						getAddress(), getPort(), URLEncoder.encode(url.getPath(), "UTF-8").replace("%2F", "/"));
			}
			catch (UnsupportedEncodingException e1)
			{
				Log.e("WearableSDK", "DeviceConnection::encodeUrl() - Encoding exception: " + e1);
			}
			catch(NullPointerException e1)
			{
				Log.e("WearableSDK", "DeviceConnection::encodeUrl() - Encoding exception (null pointer): " + e1);
			}
		}

		return encodedURL;
	}

	/**
	 * Creates /files plus dirPath with MKCOL and reports success only for 201, so an existing
	 * directory or any other code returns false.
	 */
	public boolean createDirectory(String dirPath)
	{
		String url = String.format(Locale.US, "http://%s:%d%s%s", getAddress(),
				getPort(), "/files", dirPath);
		url = encodeUrl(url);

		if(!url.endsWith("/"))
		{
			url += "/"; //Only directories get added through mkcol requests.
		}

		MkColHttpRequest msg = new MkColHttpRequest(URI.create(url));
		HttpResult httpResult = doHttpAction(msg, false);
		boolean directoryCreated = false;

		int statusCode = getStatusCode(httpResult.response);

		if(httpResult.response==null || statusCode != WearableConstants.HTTP_CREATED)
		{
			httpResult.cleanup();
		}
		else
		{
			httpResult.cleanup();

			directoryCreated = true;
		}

		return directoryCreated;
	}


	/**
	 * Writes the file to dest, copying any bytes already cached first and then the remaining
	 * network bytes. Progress is checked every 10 reads of at most 16384 bytes, so at most about
	 * every 160 KB. On cancel, the partial file is stored in the blob cache for a later resume and
	 * then deleted, and the method returns true. After a full download the complete file is cached
	 * the same way, subject to the size limits in cachePartialFileData. Any exception, including a
	 * null result from getInputStream, returns false.
	 */
	public boolean downloadFile(String dest, String fileName,  String cacheKey, long lastMod,
			long contentLength, IProgressUpdate updater)
	{
		boolean success = false;
		try 
		{
	    	CacheAndInputStream cacheAndStream =  getInputStream(fileName, cacheKey, lastMod, contentLength);
			
			OutputStream nativeStream = new FileOutputStream(dest);
			InputStream inputStream = null;
			byte[] buffer = new byte[16384];
			int read = 0;
			long totalRead = 0;
			int updateRate = 0;
			
			inputStream = cacheAndStream.getStream();
			if(cacheAndStream.hasCache())
			{
				// Counting starts at the cached size, so the progress values sent to the updater
				// cover the whole file and not just this session.
				totalRead = cacheAndStream.getCacheSize();
				
				InputStream cachedBytes = cacheAndStream.getCache();
				while((read = cachedBytes.read(buffer))!=-1)
	    		{
	    			nativeStream.write(buffer, 0, read);
	    		}
				cachedBytes.close();
			}

			if(inputStream!=null)
			{
				while((read = inputStream.read(buffer))!=-1)
				{
					nativeStream.write(buffer, 0, read);
							
					totalRead += read;
					updateRate++;
					
					if(updateRate >= 10)
					{
						updateRate = 0;
						
						if(updater!=null)
						{
							if(updater.isCancelled())
							{
								//flush and close...
								nativeStream.flush();
								nativeStream.close();
								inputStream.close();
								
								File partialFile = new File(dest);
								cachePartialFileData(partialFile, cacheKey, lastMod);
								
								//delete the partial file from the sdcard
								partialFile.delete();
								
								return true;
							}
							updater.updateProgress(totalRead);
						}
					}
				}
			}
			
			nativeStream.flush();
			nativeStream.close();
			if(inputStream!=null) inputStream.close();
			
			success = true;
			
			File partialFile = new File(dest);
			cachePartialFileData(partialFile, cacheKey, lastMod);		
		}
		catch (Exception e)
		{
			success = false;
			Log.e("WearableSDK", "DeviceConnection::downloadFile() - Error downloading file: " + e.getMessage());
		}

		return success;
	}

	/**
	 * Returns a decoded Bitmap, or null on cancel or failure. Cached bytes and the network
	 * remainder are gathered into memory first. For thumbnails, an embedded JPEG thumbnail is
	 * tried early and returned when its scaled size meets maxWidth or maxHeight exactly. Otherwise
	 * the full image is decoded at about 1.2 million pixels, cut to thumbnail size if asked, and
	 * rotated by the JPEG orientation value. If decoding fails after cached bytes were used, the
	 * cache entry is cleared and the download starts over.
	 */
	public Bitmap downloadImage(final String filePath, String urlPath, long timeStamp, long size, IProgressUpdate updater,
			final boolean isThumbnail, final int maxWidth, final int maxHeight, final ThumbnailScaleType scaleType)
	{
		Bitmap image = null;
		long totalRead = 0;
		InputStream in = null;
		ByteArrayOutputStream imageStream = null;

		if(updater!=null && updater.isCancelled())
		{
			return null;
		}

		try
		{
			CacheAndInputStream cacheAndStream =  getInputStream(filePath, urlPath, timeStamp, size);

			byte[] buffer = new byte[32 * 1024];
			imageStream = new ByteArrayOutputStream();
			JpegUtils jpegUtils = null;
			int desiredHeader = -1;
			boolean finishedReadingHeader = false;

			try
			{
				try
				{
					in = cacheAndStream.getStream();
					
					if(cacheAndStream.hasCache())
					{
						totalRead = cacheAndStream.getCacheSize();
						
						InputStream cachedBytes = cacheAndStream.getCache();
						int read = 0;
						while((read = cachedBytes.read(buffer))!=-1)
			    		{
			    			imageStream.write(buffer, 0, read);
			    		}
						cachedBytes.close();
					}

					// A null stream means getInputStream found the whole file cached, so the
					// thumbnail probe runs once on the cached bytes.
					if(in==null)
					{
						if(isThumbnail)
						{
							jpegUtils = new JpegUtils(cacheAndStream.getCacheAsBytes());
							if(jpegUtils.isValid())
							{
								image = jpegUtils.getThumbnail();
								if(image!=null)
								{
									//determine if need to resize the image...
									if(image.getWidth()>maxWidth || image.getHeight()>maxHeight)
									{
										image = ImageUtils.processAndRecycleImage(image, scaleType, maxWidth, maxHeight);
									}

									// Stores the same bytes back under the cache key, leaving the
									// cached entry as before.
									cachePartialFileData(urlPath, timeStamp, cacheAndStream.getCache());
									
									// An embedded thumbnail that fits but is smaller in both
									// dimensions is not returned; the code falls through to
									// decoding the full image.
									if(image.getWidth()==maxWidth || image.getHeight()==maxHeight)
									{
										return image;
									}
								}
							}
						}
					}
					else
					{
						int read = 0;
						while((read = in.read(buffer))!=-1)
						{
							imageStream.write(buffer, 0, read);
							// desiredHeader starts at -1, so the first read always triggers a
							// probe. Later probes wait until the buffer is larger than the header
							// size the parser asked for. finishedReadingHeader stops probing once
							// a thumbnail is found or the parser cannot say how much it needs.
							if(isThumbnail && imageStream.size() > desiredHeader
									&& jpegUtils==null && !finishedReadingHeader)
							{
								byte[] audioBytes = imageStream.toByteArray();
								if(updater!=null && updater.isCancelled())
								{
									return null;
								}

								//ok search for filetype...
								jpegUtils = new JpegUtils(audioBytes);

								if(jpegUtils.isValid())
								{
									finishedReadingHeader = true;
									image = jpegUtils.getThumbnail();
									
									if(image!=null)
									{
										//determine if need to resize the image...
										if(image.getWidth()>maxWidth || image.getHeight()>maxHeight)
										{
											image = ImageUtils.processAndRecycleImage(image, scaleType, maxWidth, maxHeight);
										}
										
										cachePartialFileData(urlPath, timeStamp, new ByteArrayInputStream(audioBytes));
										
										if(image.getWidth() == maxWidth || image.getHeight() == maxHeight)
										{
											return image;
										}
									}
								}
								else if(jpegUtils.getHeaderSize()!=-1)
								{
									// The parser needs more data: it remembers the size and drops
									// the instance so a fresh parse runs once enough bytes are
									// buffered.
									desiredHeader = jpegUtils.getHeaderSize();
									jpegUtils = null;	
								}
								else
								{
									//try once to get the metaData and be done
									finishedReadingHeader = true;
								}
							}

							// progress
							if(updater!=null)
							{
								if(updater.isCancelled())
								{
									return null;
								}

								// totalRead only advances when an updater is present, since it is
								// used only for progress values.
								totalRead += read;
								updater.updateProgress(totalRead);
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.e("WearableSDK", "DeviceConnection::downloadImage() - Error reading from stream --> " + e);
				}

				if(in!=null) in.close();

				//get the data as a byte array...
				byte[] imageByteData;
				// With a live stream the buffer already holds cached and downloaded bytes; with a
				// cache-only source it holds the cache, and the cache is read again as bytes.
				if(cacheAndStream.hasStream())
				{
					imageByteData = imageStream.toByteArray();
				}
				else
				{
					imageByteData = cacheAndStream.getCacheAsBytes();
				}
				int imageSize = imageByteData.length;
				int imageOrientation = 1;

				// Reuses the orientation from the parser that handled the header, and otherwise
				// parses the full byte array once.
				if(jpegUtils!=null)
				{
					imageOrientation = jpegUtils.getOrientation();
				}
				else
				{
					JpegUtils imageUtils = new JpegUtils(imageByteData);
					imageOrientation = imageUtils.getOrientation();
				}
			

				int scale = 1;
				double bestSize = 1.2e6;  // target pixel count of the decoded image
				// These multiples of the byte count go beyond the raw total so the updater keeps
				// advancing through the decode, scale and rotate stages.
				if(updater!=null) updater.updateProgress((int)(totalRead*1.1));

				BitmapFactory.Options thumbOptions = new BitmapFactory.Options();
				// Reads only the dimensions, without allocating pixels, to choose a sample size.
				thumbOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(imageByteData, 0, imageSize, thumbOptions);
				
				// Doubles the sample size until the pixel count divided by scale squared is at
				// most bestSize; for example, 4000x3000 (12e6) gives 3e6 at scale 2 and 0.75e6 at
				// scale 4, so scale is 4.
				while((thumbOptions.outWidth * thumbOptions.outHeight * (1.0/Math.pow(scale,2))) > bestSize)
				{
					scale *= 2;
				}
						
				Log.d("WearableSDK", "DeviceConnection::downloadImage() - Scale = "
						+ scale + ", orig-width: " + thumbOptions.outWidth + ", orig-height: " + thumbOptions.outHeight);
				if(updater!=null) updater.updateProgress((int)(totalRead*1.2));

				if(scale > 1)
				{
					thumbOptions = new BitmapFactory.Options();
					// inSampleSize makes the decoder skip pixels, so a 4000x3000 source comes out
					// near 1000x750.
					thumbOptions.inSampleSize = scale;
					thumbOptions.inPurgeable = true;
					
					image = BitmapFactory.decodeByteArray(imageByteData, 0, imageSize, thumbOptions);
					
					//if decoding fails with cached bytes, clear the cache and try again
					if(image==null)
					{
						if(cacheAndStream.hasCache())
						{
							Log.d("WearableSDK", "DeviceConnection::downloadImage() - Error downloading image with cache...trying without cache.");
							WearableSDK.getInstance().getBlobCache().clearBlob(urlPath+"?q="+timeStamp, false);
							return downloadImage(filePath, urlPath, timeStamp, size, updater, isThumbnail, maxWidth, maxHeight, scaleType);
						}
						return null;
					}
					
					int height = image.getHeight();
					int width = image.getWidth();

					// scale to bestSize pixels, keeping the aspect ratio
					double y = Math.sqrt(bestSize / (width / (double) height));
					double x = y / height * width;

					Bitmap temp = Bitmap.createScaledBitmap(image, (int) x, (int) y, true);
					image.recycle();

					image = temp;
				}
				else
				{
					thumbOptions = new BitmapFactory.Options();
					thumbOptions.inPurgeable = true;
					image = BitmapFactory.decodeByteArray(imageByteData, 0, imageSize, thumbOptions);
				}

				if(updater!=null) updater.updateProgress((int)(totalRead*1.3));

				//Scale down to the thumbnail size
				if(isThumbnail && image!=null)
				{
					image = ImageUtils.processAndRecycleImage(image, scaleType, maxWidth, maxHeight);
				}

				// A null here means either decoding or thumbnail processing failed; only results
				// that came from cached bytes are retried.
				if(image==null)
				{
					if(cacheAndStream.hasCache())
					{
						Log.d("WearableSDK", "DeviceConnection::downloadImage() - Error downloading image with cache...trying without cache.");
						WearableSDK.getInstance().getBlobCache().clearBlob(urlPath+"?q="+timeStamp, false);
						return downloadImage(filePath, urlPath, timeStamp, size, updater, isThumbnail, maxWidth, maxHeight, scaleType);
					}
					else
					{
						Log.e("WearableSDK", "DeviceConnection::downloadImage() - Did not fetch thumbnail!!");
						return null;
					}
				}

				Log.d("WearableSDK", "DeviceConnection::downloadImage() - Bitmap size - width: "
						+ image.getWidth() + ", height: " + image.getHeight());

				if(updater!=null) updater.updateProgress((int)(totalRead*1.4));

				// The value from getOrientation is passed straight to postRotate as an angle in
				// degrees, and values of 1 or less skip rotation.
				if(imageOrientation > 1)
				{
					Log.d("WearableSDK", "DeviceConnection::downloadImage() - Image orientation is " + imageOrientation);

					Matrix rotated = new Matrix();
					rotated.postRotate(imageOrientation);

					// An angle such as 360 gives an identity matrix, so the unrotated bitmap is
					// returned and no copy is made.
					if(rotated.isIdentity())
					{
						return image;
					}

					Bitmap temp2 = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), rotated, true);
					image.recycle();
					image = temp2;
				}
				System.gc();
			}
			finally
			{
				if(in!=null) in.close();
				if(imageStream!=null) imageStream.close();
			}
		}
		catch(OutOfMemoryError e)
		{
			image = null;
			Log.e("WearableSDK", "DeviceConnection::downloadImage() - Error downloading image (Out of Memory): " + e.getMessage());
		}
		catch(IOException e)
		{
			image = null;
			Log.e("WearableSDK", "DeviceConnection::downloadImage() - Error downloading image (IO Exception): " + e.getMessage());
		}
		catch (Exception e)
		{
			image = null;
			Log.e("WearableSDK", "DeviceConnection::downloadImage() - Error downloading image (General Exception): " + e.getMessage());
		}

		//return the image...
		return image;
	}
	
	/**
	 * Streams an audio file and returns title, artist, album, year and any embedded image, resized
	 * to fit the bounds, as soon as the MP3 or AAC parser accepts the bytes read so far. Returns
	 * null on cancel or any error, and also when no valid tag is found, after the stream has been
	 * read to its end.
	 */
	public AudioMetadataTag downloadAudioMetadata(String filePath, IProgressUpdate updater, int maxWidth, int maxHeight, ThumbnailScaleType scaleType)
	{
		AudioMetadataTag metaData = null;
		
		InputStream in = null;
		try
		{
			URL url = new URL(encodeUrl(filePath));
		    URLConnection urlConnection = url.openConnection();
		    if(_security.willNeedSecurity())
			{
				WearableAuth auth = new WearableAuth();
		       	urlConnection = auth.tryAuth((HttpURLConnection) urlConnection, "owner", _security.getPassword());
			}
				
			in = new BufferedInputStream(urlConnection.getInputStream());
			
			byte[] buffer = new byte[32 * 1024];
			
			ByteArrayOutputStream imageStream = null;
			try
			{
				imageStream = new ByteArrayOutputStream();
				
				int read = 0;
				UtilsBase audioMetaDataUtils=null;

				boolean finishedReadingHeader = false;
				int desiredHeader = -1;
				while((read = in.read(buffer))!=-1)
				{
					imageStream.write(buffer, 0, read);
					// Same probe scheme as in downloadImage: a probe on the first read, a new
					// probe once the buffer exceeds the header size the parser asked for, and no
					// more probes after a parser gives no size.
					if(imageStream.size() > desiredHeader
						&& audioMetaDataUtils==null&& !finishedReadingHeader)
					{
						if(updater!=null && updater.isCancelled())
						{
							return null;
						}
						
						//ok search for filetype...
						byte[] audioBytes = imageStream.toByteArray();
						audioMetaDataUtils = getCorrectAudioParser(audioBytes);
						
						if(audioMetaDataUtils!=null && audioMetaDataUtils.isValid())
						{
							//create the audio metadata...
							metaData = new AudioMetadataTag(filePath, audioMetaDataUtils.getTitle(), audioMetaDataUtils.getArtist(), audioMetaDataUtils.getAlbum(), audioMetaDataUtils.getYear());
							Bitmap image = audioMetaDataUtils.getThumbnail();
							if(image!=null)
							{
								//determine if need to resize the image...
								if(image.getWidth()>maxWidth || image.getHeight()>maxHeight)
								{
									image = ImageUtils.processAndRecycleImage(image, scaleType, maxWidth, maxHeight);
								}
									
								metaData.setImage(image);
							}

							return metaData;
						}
						else if(audioMetaDataUtils!=null && audioMetaDataUtils.getHeaderSize()!=-1)
						{
							desiredHeader = audioMetaDataUtils.getHeaderSize();
							audioMetaDataUtils = null;
							
						}
						else
						{
							//try once to get the metaData and be done
							finishedReadingHeader = true;
						}
					}
					
					// progress
					if(updater!=null)
					{
						if(updater.isCancelled())
						{
							return null;
						}
					}
				}
			}
			finally
			{
				if(imageStream!=null) imageStream.close();
				if(in!=null) in.close();
			}
		}
		catch(OutOfMemoryError e)
		{
			Log.e("WearableSDK", "DeviceConnection::downloadAudioMetadata() - Error downloading image for audio file " +
					"(Out of Memory): " + e.getMessage());
		}
		catch(WearableAuth.AuthenticationException e)
		{
			Log.e("WearableSDK", "DeviceConnection::downloadAudioMetadata() - Authentication error getting input stream!");
		}
		catch(IOException e)
		{
			Log.e("WearableSDK", "DeviceConnection::downloadAudioMetadata() - Error downloading image for audio file (IO Exception): " + e.getMessage());
		}
		catch(Exception e)
		{
			Log.e("WearableSDK", "DeviceConnection::downloadAudioMetadata() - Error downloading image for audio file (General Exception): " + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * looks for the file portion of the array and returns the correct audio metadata object to parse for that.  Right now there is only support for
	 * mp3 tags and aac tags.
	 * @param audioBytes
	 * @return the correct audio metadata utils object
	 */
	private UtilsBase getCorrectAudioParser(byte[] audioBytes)
	{
		UtilsBase mp3Utils = null;
		if(Mp3Utils.isValidMP3(audioBytes))
		{
			mp3Utils = new Mp3Utils(audioBytes);
		}
		else if(AACUtils.isValidAAC(audioBytes))
		{
			mp3Utils = new AACUtils(audioBytes);
		}
		
		return mp3Utils;
		
	}
	
	/**
	 * Chooses the source from the blob cache entry urlPath + "?q=" + timeStamp. No entry or no
	 * readable blob means a full fetch of filePathName. A cached size equal to contentLength means
	 * the cache is used alone and the stream is null. Any other cached size means the cache plus a
	 * request for the remaining bytes. Returns null on an authentication failure.
	 */
	private CacheAndInputStream getInputStream(String filePathName, String urlPath,
			long timeStamp, long contentLength) throws IOException
	{
	    Log.d("WearableSDK", "DeviceConnection::getInputStream() - Loading stream for " + urlPath);
	    
	    CacheAndInputStream mCacheAndStream = null;
	    URL url = null;
	    
		try
		{
			// See how much we've read already.
			long timeStampRead = WearableSDK.getInstance().getBlobCache()
					.getBlobSize(urlPath+"?q="+timeStamp, false);

			if(timeStampRead == -1)
			{
				// Nothing has been read yet so just load the stream.
				Log.d("WearableSDK", "DeviceConnection::getInputStream() - No cached bytes loading complete file.");
				
				url = new URL(encodeUrl(filePathName));
		       	URLConnection urlConnection = url.openConnection();
		       	if(_security.willNeedSecurity())
				{
					WearableAuth auth = new WearableAuth();
					urlConnection = auth.tryAuth((HttpURLConnection) urlConnection, "owner", _security.getPassword());		    
				}
				
				mCacheAndStream = new CacheAndInputStream( new BufferedInputStream(
				    		urlConnection.getInputStream()) );
			}
			else
			{
				InputStream cachedBytes   = WearableSDK.getInstance().getBlobCache()
						.getBlobAsStream(urlPath+"?q="+timeStamp, false);
				
				if(cachedBytes==null)
				{
					// Nothing has been read yet so just load the stream.
					Log.d("WearableSDK", "DeviceConnection::getInputStream() - No cached bytes loading complete file.");

					url = new URL(encodeUrl(filePathName));
			       	URLConnection urlConnection = url.openConnection();
			       	if(_security.willNeedSecurity())
					{
						WearableAuth auth = new WearableAuth();
						urlConnection = auth.tryAuth((HttpURLConnection) urlConnection, "owner", _security.getPassword());
					}
			       	
				    mCacheAndStream = new CacheAndInputStream( new BufferedInputStream(
				    		urlConnection.getInputStream()) );
				}
				else if(timeStampRead == contentLength)
				{
					Log.d("WearableSDK", "DeviceConnection::getInputStream() - File is 100% cached.");
					// Everything has been read.
					mCacheAndStream =  new CacheAndInputStream(cachedBytes, timeStampRead, null);
				}
				else
				{
					Log.d("WearableSDK", "DeviceConnection::getInputStream() - " + timeStampRead + " bytes are cached loading remaining file.");
					// Only a portion is read so request the rest of the file with a Range header.
					url = new URL(encodeUrl(filePathName));
			       	URLConnection urlConnection = url.openConnection();
			       	// Requests from the first missing byte to the end; for example, 4096 cached
			       	// bytes give "bytes=4096-".
			       	urlConnection.addRequestProperty("Range", "bytes="+timeStampRead+"-");
			       	if(_security.willNeedSecurity())
					{
						WearableAuth auth = new WearableAuth();
						HttpURLConnection check = (HttpURLConnection) urlConnection;
				       	URLConnection newConnection = auth.tryAuth(check, "owner", _security.getPassword());
				       	// When tryAuth returns a different connection, the Range header is added
				       	// to it again, because headers are not carried over to the new connection.
				       	if(newConnection!=urlConnection)
				       	{
				       		newConnection.addRequestProperty("Range", "bytes="+timeStampRead+"-");
				       		urlConnection = newConnection;
				       	}
					}
			       	
				    InputStream inputStream = urlConnection.getInputStream();
				    if(inputStream==null)
				    {
				    	Log.e("WearableSDK", "DeviceConnection::getInputStream() - Error getting input stream!");
				    }
				    else
				    {
				    	mCacheAndStream = new CacheAndInputStream( cachedBytes, timeStampRead, inputStream);
				    }
				}
			}
		}
		catch(WearableAuth.AuthenticationException _e)
		{
			Log.e("WearableSDK", "DeviceConnection::getInputStream() - Authentication error getting input stream!");
		}
	    
	    return mCacheAndStream;
	}
	
	/**
	 * Caches the file data for the partial download.
	 * 
	 * @param file
	 * @param urlPath
	 * @param timeStamp
	 */
	private void cachePartialFileData(File file, String urlPath, long timeStamp)
	{
		try
		{
			long fileLength = file.length();
			if(fileLength!=(int)fileLength)
			{
				Log.e("WearableSDK", "DeviceConnection::cachePartialFileData() - Partial " +
					"file is > 2GB will not be cached.");
			}
			else if(fileLength > 104857600)
			{
				Log.e("WearableSDK", "DeviceConnection::cachePartialFileData() - Partial file is > "
						+ "104857600 bytes and will not be cached.");
			}
			else
			{
				cachePartialFileData(urlPath, timeStamp, new FileInputStream(file));
			}

		}catch (OutOfMemoryError e)
		{
			Log.e("WearableSDK", "DeviceConnection::cachePartialFileData() - Out Of Memory Error - " +
					"Trying to cache partial file download");
		}
		catch(Exception e)
		{
			Log.e("WearableSDK", "DeviceConnection::cachePartialFileData() - Exception caching partial " +
					"file download --> " + e);
		}
	}
	
	/**
	 * Stores the stream under urlPath + "?q=" + timeStamp, the same key getInputStream reads; a
	 * null stream is ignored.
	 */
	private void cachePartialFileData(String urlPath, long timeStamp, InputStream stream)
	{
		if(stream!=null)
		{
			WearableSDK.getInstance().getBlobCache()
					.setBlob(urlPath+"?q="+timeStamp, stream, false);
		}
	}
	
	/**
	 * Pairs a response with the client that made it, so both can be released together; response is
	 * null when the request failed.
	 */
	private class HttpResult
	{
		public HttpResponse response;
		public HttpClient client;
		
		public HttpResult(HttpResponse resp, HttpClient httpClient)
		{
			response = resp;
			client = httpClient;
		}

		/**
		 * Consumes any remaining body, then closes idle connections and shuts down the client's
		 * connection manager. The fields are nulled afterwards, so a second call does nothing.
		 */
		public void cleanup()
		{
			if(response!=null)
			{
				//Consume the content so the connection can be released.
				try
				{
					HttpEntity httpEntity = response.getEntity();
					if(httpEntity!=null)
					{
						httpEntity.consumeContent();
					}
				}
				catch (IOException e) {}
			}
			
			if(client!=null && client.getConnectionManager()!=null)
			{
				client.getConnectionManager().closeIdleConnections(0L, TimeUnit.SECONDS);
				client.getConnectionManager().shutdown();
			}

			client = null;
			response = null;
		}
	}
}
