package com.lorberia.sdk.contacts.vcard;

/*
 * The vCard 3.0 parser: the 2.1 parser's reading
 * with VERSION 3.0 and the RFC 2426 escapes (\n, \N, \, \; and \\).
 */
public class VCardParser_V30 extends VCardParser_V21
{
	@Override
	protected String getVersion()
	{
		return "3.0";
	}

	@Override
	protected String unescape(char c)
	{
		if (c == 'n' || c == 'N')
			return "\n";

		return String.valueOf(c);
	}
}
