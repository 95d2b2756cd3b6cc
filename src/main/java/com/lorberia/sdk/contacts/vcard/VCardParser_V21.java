package com.lorberia.sdk.contacts.vcard;

import com.lorberia.sdk.contacts.vcard.exception.VCardException;
import com.lorberia.sdk.contacts.vcard.exception.VCardVersionException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/*
 * The vCard 2.1 parser. It reads the stream as
 * ISO-8859-1, joins folded lines and quoted-printable soft breaks, splits each line into name,
 * parameters and value, decodes QUOTED-PRINTABLE and CHARSET, and reports BEGIN/END:VCARD and
 * every other property to its interpreters. A VERSION other than getVersion() throws
 * VCardVersionException.
 */
public class VCardParser_V21 extends VCardParser
{
	@Override
	public void addInterpreter(VCardInterpreter interpreter)
	{
		_interpreters.add(interpreter);
	}

	@Override
	public void cancel()
	{
		_canceled = true;
	}

	@Override
	public void parse(InputStream is) throws IOException, VCardException
	{
		_reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
		_nextLine = null;

		for (VCardInterpreter interpreter : _interpreters)
			interpreter.onVCardStarted();

		String line;

		while (!_canceled && (line = readLogicalLine()) != null)
		{
			int colon = indexOfUnquoted(line, ':');

			// Blank lines (such as the one ending a BASE64 value) and lines without a value are
			// skipped.
			if (colon <= 0)
				continue;

			List<String> header = split(line.substring(0, colon), ';', true);
			String name = header.get(0).trim().toUpperCase(Locale.US);
			name = name.substring(name.lastIndexOf('.') + 1);
			String value = line.substring(colon + 1);

			if (name.equals("BEGIN") || name.equals("END"))
			{
				if (value.trim().equalsIgnoreCase("VCARD"))
				{
					for (VCardInterpreter interpreter : _interpreters)
					{
						if (name.equals("BEGIN"))
							interpreter.onEntryStarted();
						else
							interpreter.onEntryEnded();
					}
				}
			}
			else if (name.equals("VERSION"))
			{
				if (!value.trim().equals(getVersion()))
					throw new VCardVersionException("vCard version " + value.trim() + " is not " + getVersion());
			}
			else
			{
				VCardProperty property = new VCardProperty(name);

				for (int i = 1; i < header.size(); i++)
					addParameter(property, header.get(i).trim());

				property.setValueList(decodeValue(property, value));

				for (VCardInterpreter interpreter : _interpreters)
					interpreter.onPropertyCreated(property);
			}
		}

		for (VCardInterpreter interpreter : _interpreters)
			interpreter.onVCardEnded();
	}

	/**
	 * The VERSION value this parser reads.
	 */
	protected String getVersion()
	{
		return "2.1";
	}

	/**
	 * The text for a backslash and the character c after it. 2.1 escapes only ';' (and the
	 * backslash itself); any other pair stays as it is.
	 */
	protected String unescape(char c)
	{
		if (c == ';' || c == '\\')
			return String.valueOf(c);

		return "\\" + c;
	}

	/**
	 * Reads one line with its continuation lines: after a quoted-printable line that ends in '='
	 * the next line follows directly, and a line starting with a space or tab continues the line
	 * before it without that character.
	 */
	private String readLogicalLine() throws IOException
	{
		String line = (_nextLine != null) ? _nextLine : _reader.readLine();
		_nextLine = null;

		if (line == null)
			return null;

		int colon = line.indexOf(':');
		boolean quotedPrintable = colon > 0
				&& line.substring(0, colon).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");

		StringBuilder sb = new StringBuilder(line);
		String next;

		while ((next = _reader.readLine()) != null)
		{
			if (quotedPrintable && sb.length() > 0 && sb.charAt(sb.length() - 1) == '=')
			{
				sb.setLength(sb.length() - 1);
				sb.append(next);
			}
			else if (next.length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t'))
			{
				sb.append(next, 1, next.length());
			}
			else
			{
				_nextLine = next;
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Adds one "TYPE=A,B" parameter. A bare 2.1 parameter ("HOME", "QUOTED-PRINTABLE") counts as
	 * an ENCODING when it names one, else as a TYPE.
	 */
	private void addParameter(VCardProperty property, String parameter)
	{
		int eq = parameter.indexOf('=');

		if (eq < 0)
		{
			String upper = parameter.toUpperCase(Locale.US);
			boolean encoding = upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")
					|| upper.equals("8BIT") || upper.equals("7BIT");
			property.addParameter(encoding ? "ENCODING" : "TYPE", parameter);
			return;
		}

		String type = parameter.substring(0, eq).trim().toUpperCase(Locale.US);

		for (String value : split(parameter.substring(eq + 1), ',', true))
			property.addParameter(type, value.trim().replace("\"", ""));
	}

	/**
	 * Decodes quoted-printable and the CHARSET (UTF-8 when absent), then splits N and ADR into
	 * their parts and unescapes each value.
	 */
	private List<String> decodeValue(VCardProperty property, String value)
	{
		Collection<String> encoding = property.getParameters("ENCODING");
		Collection<String> charsetNames = property.getParameters("CHARSET");
		byte[] bytes = value.getBytes(Charset.forName("ISO-8859-1"));

		if (encoding != null)
		{
			for (String encodingName : encoding)
			{
				if (encodingName.equalsIgnoreCase("QUOTED-PRINTABLE"))
					bytes = decodeQuotedPrintable(value);
			}
		}

		Charset charset = Charset.forName("UTF-8");

		try
		{
			if (charsetNames != null)
				charset = Charset.forName(charsetNames.iterator().next());
		}
		catch (IllegalArgumentException e)
		{
			// An unknown charset keeps UTF-8.
		}

		String text = new String(bytes, charset);
		String name = property.getName();
		List<String> parts = (name.equals("N") || name.equals("ADR"))
				? split(text, ';', false) : Collections.singletonList(text);
		List<String> values = new ArrayList<String>();

		for (String part : parts)
		{
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < part.length(); i++)
			{
				char c = part.charAt(i);

				if (c == '\\' && i + 1 < part.length())
					sb.append(unescape(part.charAt(++i)));
				else
					sb.append(c);
			}

			values.add(sb.toString());
		}

		return values;
	}

	private static byte[] decodeQuotedPrintable(String value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			if (c == '=' && i + 2 < value.length()
					&& Character.digit(value.charAt(i + 1), 16) >= 0
					&& Character.digit(value.charAt(i + 2), 16) >= 0)
			{
				out.write(Character.digit(value.charAt(i + 1), 16) * 16
						+ Character.digit(value.charAt(i + 2), 16));
				i += 2;
			}
			else
			{
				out.write(c);
			}
		}

		return out.toByteArray();
	}

	private static int indexOfUnquoted(String s, char c)
	{
		boolean quoted = false;

		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == '"')
				quoted = !quoted;
			else if (s.charAt(i) == c && !quoted)
				return i;
		}

		return -1;
	}

	/**
	 * Splits s at every delim outside double quotes (quotes true) or not after a backslash
	 * (quotes false). The pieces keep their quotes and backslashes.
	 */
	private static List<String> split(String s, char delim, boolean quotes)
	{
		List<String> parts = new ArrayList<String>();
		boolean quoted = false;
		int start = 0;

		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			if (quotes && c == '"')
				quoted = !quoted;
			else if (!quotes && c == '\\')
				i++;
			else if (c == delim && !quoted)
			{
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		}

		parts.add(s.substring(start));
		return parts;
	}

	private final List<VCardInterpreter> _interpreters = new ArrayList<VCardInterpreter>();

	private volatile boolean _canceled = false;

	private BufferedReader _reader;

	private String _nextLine;
}
