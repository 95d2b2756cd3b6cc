/*
 * Checks Device's SSID and password validation beside SecurityModel's own check, the PBKDF2 key
 * and the WPA and auth hashes SecurityModel builds, and the parsing of the device's network list.
 * One Device around a HomeNetworkDevice serves the validation tests, partly through the wpa and
 * wep helpers. The key, hash and list tests call static methods.
 */
package com.lorberia.sdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorberia.sdk.PBKDF2.PBKDF2;
import com.lorberia.sdk.settings.ISSIDChangedHandler.SSIDValidationResults;
import com.lorberia.sdk.settings.ISecurityChangedHandler.SecurityPasswordValidationResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.List;

/**
 * The rules the device-settings jobs rest on: which names and keys the SDK lets through, the WPA
 * key and login hashes it sends and keeps, and how it reads the device's network lists.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityRulesTest
{
	private final Device device = new Device(new HomeNetworkDevice("Drive", "127.0.0.2", 80, null));

	@Test
	public void ssidMustHaveOneToThirtyTwoCharacters()
	{
		// null is treated like the empty string, as too short, rather than throwing.
		assertEquals(SSIDValidationResults.WDS_SSID_TooShort, device.validateSSID(null));
		assertEquals(SSIDValidationResults.WDS_SSID_TooShort, device.validateSSID(""));
		assertEquals(SSIDValidationResults.WDS_SSID_Okay, device.validateSSID("D"));
		// 32 characters is the longest SSID accepted; 33 is too long.
		assertEquals(SSIDValidationResults.WDS_SSID_Okay, device.validateSSID(repeat('n', 32)));
		assertEquals(SSIDValidationResults.WDS_SSID_TooLong, device.validateSSID(repeat('n', 33)));
	}

	@Test
	public void wpaPassphraseHasEightToSixtyThreePrintableCharacters()
	{
		assertEquals(SecurityPasswordValidationResults.WDS_PW_TooShort, wpa(null));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_TooShort, wpa(repeat('p', 7)));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_Okay, wpa(repeat('p', 8)));
		// Space (0x20) and '~' (0x7E) are the two ends of printable ASCII and both pass; the
		// string is 63 characters, the upper limit.
		assertEquals(SecurityPasswordValidationResults.WDS_PW_Okay, wpa(" ~" + repeat('p', 61)));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_TooLong, wpa(repeat('p', 64)));
		// A non-ASCII é and a tab, a control character, are bad characters even at a valid length.
		assertEquals(SecurityPasswordValidationResults.WDS_PW_BadCharacter, wpa("pass\u00e9word"));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_BadCharacter, wpa("pass\tword"));
		// The password dialogs check with SecurityModel, which draws the same lines.
		assertFalse(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WPA2, repeat('p', 7)));
		assertTrue(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WPA2, repeat('p', 63)));
		assertFalse(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WPA2, repeat('p', 64)));
		assertFalse(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WPA2, "pass\u00e9word"));
		// Any password for an open network is refused as the wrong type, whatever its content.
		assertEquals(SecurityPasswordValidationResults.WDS_PW_BadPasswordType, device.validateSecurityPassword("password", WiFiSecurityModel.WFS_None));
	}

	@Test
	public void wepKeyIsThirteenCharactersOrTwentySixHexDigits()
	{
		// Thirteen characters is the text form of the key; 26 hex digits, in either case, is the
		// hex form.
		assertEquals(SecurityPasswordValidationResults.WDS_PW_Okay, wep("abcdefghijklm"));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_Okay, wep("0123456789abcdefABCDEF0123"));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_TooShort, wep("abcdefghijkl"));
		// Ten characters matches neither form and counts as too short.
		assertEquals(SecurityPasswordValidationResults.WDS_PW_TooShort, wep("0123456789"));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_TooLong, wep("0123456789abcdefABCDEF01234"));
		// Twenty-six characters with a non-hex 'g' is a bad character rather than a length error,
		// so a 26-character key must be all hex.
		assertEquals(SecurityPasswordValidationResults.WDS_PW_BadCharacter, wep("0123456789abcdefABCDEF012g"));
		assertEquals(SecurityPasswordValidationResults.WDS_PW_BadCharacter, wep("abcdefghijkl\u0080"));
		assertTrue(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WEP, "abcdefghijklm"));
		assertTrue(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WEP, "0123456789abcdefABCDEF0123"));
		assertFalse(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WEP, "0123456789abcdefABCDEF012g"));
		assertFalse(SecurityModel.validateWiFiSecurity(WiFiSecurityModel.WFS_WEP, "0123456789"));
	}

	@Test
	public void wpaKeyIsTheIeee80211iPassphraseToKeyMapping()
	{
		// The expected keys follow the IEEE 802.11i mapping, PBKDF2 with HMAC-SHA1, the SSID as
		// salt, 4096 rounds and 32 bytes, which is 64 hex digits.
		assertEquals("f4283b8e6940bc1d97d04814799eeff98ed1b904ac01079fbff2591de6862e91", hex(PBKDF2.generateKey("password", "IEEE")));
		assertEquals("0dc0d6eb90555ed6419756b9a15ec3e3209b63df707dd508d14581f8982721af",
				hex(PBKDF2.generateKey("ThisIsAPassword", "ThisIsASSID")));
		// What the device reports as wpapsk, and the app compares a typed password with.
		assertEquals("57791737594a8346128766a1813d8450", SecurityModel.generateWiFiHash("IEEE", "password"));
	}

	@Test
	public void authHashIsTheDigestLoginHashAndTheDeviceReportsItsMd5()
	{
		// MD5("owner:IEEE:password") is posted as authhash; the settings report the MD5 of that.
		assertEquals("c513d749ed10f5fd21a870c355a786e6", SecurityModel.generateAuthHash("IEEE", "password", false));
		assertEquals("632e18d01bb2f7184445207bff620914", SecurityModel.generateAuthHash("IEEE", "password", true));
	}

	@Test
	public void homeNetworkListIsDecodedAndSortedByRssi()
	{
		// Names are URL-decoded, '+' as a space and %E9 as Latin-1 é; the entries with an empty
		// name or a non-numeric rssi are dropped, and the rest come in ascending rssi order: 10,
		// 40, 50, 60, 70.
		List<HomeNetworkInfo> networks = HomeNetworkInfoListFactory.createHomeNetworkResults("<networks>"
				+ "<ssid name=\"Caf%E9\" security=\"wpa\" rssi=\"70\" connected=\"no\"/>"
				+ "<ssid name=\"Open+Net\" rssi=\"10\"/>"
				+ "<ssid name=\"Odd\" security=\"wpa3\" rssi=\"40\"/>"
				+ "<ssid name=\"Broken\" security=\"wpa\" rssi=\"strong\"/>"
				+ "<ssid name=\"\" security=\"none\" rssi=\"20\"/>"
				+ "<ssid name=\"Mine\" security=\"wep\" rssi=\"50\"/>"
				+ "<ssid name=\"Work\" security=\"WPA2\" rssi=\"60\" connected=\"connected\"/>"
				+ "</networks>", "mine");

		String[] names = new String[networks.size()];
		WiFiSecurityModel[] security = new WiFiSecurityModel[networks.size()];
		Boolean[] connected = new Boolean[networks.size()];
		for (int i = 0; i < networks.size(); i++)
		{
			names[i] = networks.get(i).getName();
			security[i] = networks.get(i).getSecurity();
			connected[i] = networks.get(i).isConnected();
		}
		assertArrayEquals(new String[] { "Open Net", "Odd", "Mine", "Work", "Caf\u00e9" }, names);
		// No security attribute means none, the unknown "wpa3" means invalid, and both "wpa" and
		// "WPA2" map to WPA2 whatever the case.
		assertArrayEquals(new WiFiSecurityModel[] { WiFiSecurityModel.WFS_None, WiFiSecurityModel.WFS_Invalid,
				WiFiSecurityModel.WFS_WEP, WiFiSecurityModel.WFS_WPA2, WiFiSecurityModel.WFS_WPA2 }, security);
		// Work is connected by its attribute; Mine is connected because its name matches the given
		// "mine" ignoring case; "no" and a missing attribute mean not connected.
		assertArrayEquals(new Boolean[] { false, false, true, true, false }, connected);

		// An empty list gives an empty result, not null.
		assertTrue(HomeNetworkInfoListFactory.createHomeNetworkResults("<networks/>", null).isEmpty());
		// Malformed XML gives null, unlike the empty list above.
		assertNull(HomeNetworkInfoListFactory.createHomeNetworkResults("<networks><ssid name=", null));
	}

	private SecurityPasswordValidationResults wpa(String password)
	{
		return device.validateSecurityPassword(password, WiFiSecurityModel.WFS_WPA2);
	}

	private SecurityPasswordValidationResults wep(String password)
	{
		return device.validateSecurityPassword(password, WiFiSecurityModel.WFS_WEP);
	}

	private static String repeat(char c, int count)
	{
		// new char[count] holds count zero chars, each then replaced by c.
		return new String(new char[count]).replace('\0', c);
	}

	private static String hex(byte[] data)
	{
		// Signum 1 makes BigInteger read the bytes as unsigned, and the zero-padded width of two
		// digits per byte keeps leading zeros, so a key starting with 0x0d prints "0d".
		return String.format("%0" + data.length * 2 + "x", new BigInteger(1, data));
	}
}
