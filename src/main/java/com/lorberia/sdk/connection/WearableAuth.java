package com.lorberia.sdk.connection;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers a device's login request for a plain HttpURLConnection, which cannot do HTTP Digest by
 * itself. The device's realm is its SSID and it stores MD5("owner:ssid:password"), the Digest HA1
 * (see SecurityModel.generateAuthHash). Basic is answered too when that is all the device offers.
 */
public class WearableAuth
{
	/** Thrown when a device asks for a login this class cannot answer. */
	public static class AuthenticationException extends IOException
	{
		public AuthenticationException(String message)
		{
			super(message);
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Sends the request on connection. If the device does not answer 401 the same connection is
	 * returned, with its response ready to be read. After a 401 a new connection to the same URL is
	 * returned that carries the answer to the device's challenge; it is not connected yet, so the
	 * caller can still add request properties (earlier ones are not carried over).
	 */
	public HttpURLConnection tryAuth(HttpURLConnection connection, String user, String password) throws IOException
	{
		if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
			return connection;

		// Prefer Digest when the device offers more than one scheme.
		String digest = null;
		String basic = null;
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
		{
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("WWW-Authenticate"))
				continue;

			for (String challenge : header.getValue())
			{
				String scheme = challenge.trim().toLowerCase(Locale.US);
				if (scheme.startsWith("digest"))
					digest = challenge.trim();
				else if (scheme.startsWith("basic"))
					basic = challenge.trim();
			}
		}

		URL url = connection.getURL();
		String method = connection.getRequestMethod();
		connection.disconnect();

		String authorization;
		if (digest != null)
			authorization = digestAuthorization(digest.substring(6), method, url, user, password);
		else if (basic != null)
			authorization = "Basic " + Base64.encodeToString(bytes(user + ":" + password), Base64.NO_WRAP);
		else
			throw new AuthenticationException("No supported authentication challenge from " + url.getHost());

		HttpURLConnection result = (HttpURLConnection) url.openConnection();
		result.setRequestMethod(method);
		result.setConnectTimeout(connection.getConnectTimeout());
		result.setReadTimeout(connection.getReadTimeout());
		result.setRequestProperty("Authorization", authorization);
		return result;
	}

	/** Builds an RFC 2617 Digest answer (MD5, with or without qop=auth). */
	private static String digestAuthorization(String challenge, String method, URL url, String user, String password)
			throws AuthenticationException
	{
		Map<String, String> params = parseParams(challenge);
		String realm = params.get("realm");
		String nonce = params.get("nonce");
		String opaque = params.get("opaque");
		String algorithm = params.get("algorithm");
		String qop = params.get("qop");

		if (realm == null || nonce == null)
			throw new AuthenticationException("Digest challenge without realm or nonce");
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
			throw new AuthenticationException("Unsupported digest algorithm " + algorithm);

		boolean qopAuth = false;
		if (qop != null)
		{
			for (String option : qop.split(","))
			{
				if (option.trim().equalsIgnoreCase("auth"))
					qopAuth = true;
			}
			if (!qopAuth)
				throw new AuthenticationException("Unsupported digest qop " + qop);
		}

		String uri = url.getFile();
		if (uri == null || uri.length() == 0)
			uri = "/";

		String ha1 = md5Hex(user + ":" + realm + ":" + password);
		String ha2 = md5Hex(method + ":" + uri);

		StringBuilder header = new StringBuilder("Digest ");
		header.append("username=\"").append(user).append("\"");
		header.append(", realm=\"").append(realm).append("\"");
		header.append(", nonce=\"").append(nonce).append("\"");
		header.append(", uri=\"").append(uri).append("\"");

		String response;
		if (qopAuth)
		{
			String nc = "00000001";
			byte[] random = new byte[8];
			RANDOM.nextBytes(random);
			String cnonce = hex(random);

			response = md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			header.append(", qop=auth, nc=").append(nc);
			header.append(", cnonce=\"").append(cnonce).append("\"");
		}
		else
		{
			response = md5Hex(ha1 + ":" + nonce + ":" + ha2);
		}

		header.append(", response=\"").append(response).append("\"");
		if (algorithm != null)
			header.append(", algorithm=").append(algorithm);
		if (opaque != null)
			header.append(", opaque=\"").append(opaque).append("\"");

		return header.toString();
	}

	/** Splits name=value and name="quoted, value" pairs; names are lower-cased. */
	private static Map<String, String> parseParams(String challenge)
	{
		Map<String, String> params = new HashMap<String, String>();
		int i = 0;
		int length = challenge.length();
		while (i < length)
		{
			while (i < length && (challenge.charAt(i) == ',' || Character.isWhitespace(challenge.charAt(i))))
				i++;

			int eq = challenge.indexOf('=', i);
			if (eq < 0)
				break;
			String name = challenge.substring(i, eq).trim().toLowerCase(Locale.US);
			i = eq + 1;
			while (i < length && Character.isWhitespace(challenge.charAt(i)))
				i++;

			StringBuilder value = new StringBuilder();
			if (i < length && challenge.charAt(i) == '"')
			{
				i++;
				while (i < length && challenge.charAt(i) != '"')
				{
					if (challenge.charAt(i) == '\\' && i + 1 < length)
						i++;
					value.append(challenge.charAt(i));
					i++;
				}
				i++;
			}
			else
			{
				while (i < length && challenge.charAt(i) != ',')
				{
					value.append(challenge.charAt(i));
					i++;
				}
			}
			params.put(name, value.toString().trim());
		}
		return params;
	}

	/** Same byte encoding as SecurityModel.generateAuthHash, so HA1 matches the stored authhash. */
	private static byte[] bytes(String text) throws AuthenticationException
	{
		try
		{
			return text.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new AuthenticationException("Cannot encode credentials: " + e);
		}
	}

	private static String md5Hex(String text) throws AuthenticationException
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			return hex(md5.digest(bytes(text)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new AuthenticationException("Cannot find MD5 hash algorithm: " + e);
		}
	}

	private static String hex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format(Locale.US, "%02x", b & 0xff));
		return sb.toString();
	}
}
