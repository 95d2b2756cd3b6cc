/*
 * Parses short vCard texts with the 2.1 and 3.0 parsers and checks the one entry each gives:
 * display name, phone, e-mail and postal types, and the formatted address. Both tests go through
 * parse. It wires a VCardEntryConstructor with a collecting handler into the parser, feeds the
 * lines as CRLF-joined UTF-8 bytes and requires exactly one entry.
 */
package com.lorberia.sdk.contacts.vcard;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.BaseTypes;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reading rules a restore rests on: vCard 2.1's bare parameters, quoted-printable and
 * charset decoding and soft line breaks, and vCard 3.0's folded lines and backslash escapes.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardRulesTest
{
	@Test
	public void reads21QuotedPrintableAndBareTypes() throws Exception
	{
		// The FN value ends with '=', a quoted-printable soft line break, so "ller" on the next
		// physical line continues that value instead of starting a new property; WORK;FAX and
		// CELL;PREF are bare parameters with no TYPE= before them.
		VCardEntry entry = parse(new VCardParser_V21(), "BEGIN:VCARD", "VERSION:2.1",
				"N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=C3=BCrgen;;;",
				"FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:J=C3=BCrgen M=C3=BC=", "ller",
				"TEL;WORK;FAX:+49 30 9999", "TEL;CELL;PREF:+49 30 1234",
				"EMAIL;INTERNET;WORK:j@example.de",
				"ADR;HOME;QUOTED-PRINTABLE:;;Hauptstra=C3=9Fe 1=0D=0AHof;Berlin;;10115;", "END:VCARD");

		assertEquals("Jürgen Müller", entry.getDisplayName());
		// WORK together with FAX maps to the combined work-fax type, not to either one alone.
		assertEquals(Phone.TYPE_FAX_WORK, entry.getPhoneList().get(0).getType());
		assertEquals("+49 30 1234", entry.getPhoneList().get(1).getNumber());
		// CELL maps to mobile; PREF beside it leaves the type unchanged.
		assertEquals(Phone.TYPE_MOBILE, entry.getPhoneList().get(1).getType());
		assertEquals(Email.TYPE_WORK, entry.getEmailList().get(0).getType());
		assertEquals(StructuredPostal.TYPE_HOME, entry.getPostalList().get(0).getType());
		// =0D=0A decodes to CR LF inside the street; the empty region and country components are
		// skipped and street, city and postal code are joined by single spaces.
		assertEquals("Hauptstraße 1\r\nHof Berlin 10115", entry.getPostalList().get(0).getFormattedAddress(0));
	}

	@Test
	public void reads30FoldedLinesAndEscapes() throws Exception
	{
		// A line starting with a space is a folded continuation: the space is dropped and the rest
		// appended, and the escaped "\," becomes a comma; the item1. group prefix does not stop FN
		// from being read.
		VCardEntry entry = parse(new VCardParser_V30(), "BEGIN:VCARD", "VERSION:3.0",
				"item1.FN:Anna Ma", " ria\\, Jr.", "TEL;TYPE=WORK,CELL:+1 555 0100",
				"EMAIL;TYPE=INTERNET,\"X-Chess, Club\":anna@example.com",
				"ADR;TYPE=work:;;12 Elm St\\, Apt 3\\nRear;Spring\\;field;;;", "END:VCARD");

		assertEquals("Anna Maria, Jr.", entry.getDisplayName());
		// TYPE=WORK,CELL lists two types in one comma-separated value, and together they map to
		// work-mobile.
		assertEquals(Phone.TYPE_WORK_MOBILE, entry.getPhoneList().get(0).getType());
		// The quoted value keeps its comma as part of one type, and that X- type outside the
		// standard set makes the e-mail type custom.
		assertEquals(BaseTypes.TYPE_CUSTOM, entry.getEmailList().get(0).getType());
		assertEquals(StructuredPostal.TYPE_WORK, entry.getPostalList().get(0).getType());
		// In ADR "\," gives a comma, "\n" a line feed, and "\;" a literal semicolon that does not
		// split components, so the city is "Spring;field".
		assertEquals("12 Elm St, Apt 3\nRear Spring;field", entry.getPostalList().get(0).getFormattedAddress(0));
	}

	private static VCardEntry parse(VCardParser parser, String... lines) throws Exception
	{
		List<VCardEntry> entries = new ArrayList<VCardEntry>();
		VCardEntryConstructor constructor = new VCardEntryConstructor();
		constructor.addEntryHandler(new VCardEntryHandler()
		{
			public void onStart() {}
			public boolean onEntryCreated(VCardEntry entry) { return entries.add(entry); }
			public void onEnd() {}
		});
		parser.addInterpreter(constructor);
		// The trailing CRLF makes END:VCARD a complete line like the others.
		parser.parse(new ByteArrayInputStream((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8)));
		assertEquals(1, entries.size());
		return entries.get(0);
	}
}
