package com.lorberia.sdk.PBKDF2;

import android.util.Log;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Derives the WPA pre-shared key from a passphrase and an SSID (IEEE 802.11i). The derivation
 * itself is the platform's PBKDF2WithHmacSHA1.
 */
public class PBKDF2
{
	private static final int ITERATIONS = 4096;
	private static final int KEY_BITS = 256;

	/**
	 * Returns the 32-byte key: PBKDF2-HMAC-SHA1 of the passphrase over 4096 iterations, salted
	 * with the SSID's ISO-8859-15 bytes. Returns null on failure.
	 */
	public static byte[] generateKey(String password, String ssid)
	{
		PBEKeySpec spec = null;
		try
		{
			spec = new PBEKeySpec(password.toCharArray(), ssid.getBytes("ISO-8859-15"), ITERATIONS, KEY_BITS);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			return factory.generateSecret(spec).getEncoded();
		}
		catch (Exception e)
		{
			Log.e("WearableSDK", "PBKDF2::generateKey() - Cannot generate key --> " + e);
			return null;
		}
		finally
		{
			if (spec != null)
				spec.clearPassword();
		}
	}
}
