/*
 * Parses an XML file listing into FileEntry objects with a SAX handler that carries per-document
 * state. createFileEntries builds a fresh handler for each call. startDocument creates the list
 * and the text buffer, startElement opens an entry at each response element after the first, and
 * character data accumulates in the buffer. endElement copies the trimmed text into the open entry
 * according to the local element name, and adds the entry to the list when its response closes.
 */
package com.lorberia.sdk.data;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileEntryListFactory extends DefaultHandler
{
	/**
	 * Constructs and populates a FileEntry collection based on the given XML string
	 */
	public static ArrayList<FileEntry> createFileEntries(String deviceName, String input)
	{
		// Any setup or parsing error is logged and makes the result null rather than a partial
		// list.
		ArrayList<FileEntry> result = null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes localName the unprefixed name, so "D:href" matches "href".
		factory.setNamespaceAware(true);
		try
		{
			SAXParser parser = factory.newSAXParser();

			InputSource source = new InputSource(new StringReader(input));
			FileEntryListFactory handler = new FileEntryListFactory(deviceName);

			parser.parse(source, handler);

			result = handler.getEntries();
		}
		catch(Exception e)
		{
			Log.d("WearableSDK", "FileEntryListFactory::createFileEntries() - Error parsing file entry xml " + e);
		}

		return result;
	}

	public ArrayList<FileEntry> getEntries()
	{
		return _entries;
	}

	private boolean _first;
	private ArrayList<FileEntry> _entries;
	private FileEntry _currentEntry;
	private StringBuilder _builder;
	private String _deviceName;

	public FileEntryListFactory(String deviceName)
	{
		_deviceName = deviceName;
	}

	/**
	 * External entities are never loaded; they resolve to empty content.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);

		// SAX may deliver one text node in several chunks, so each chunk is appended rather than
		// assigned.
		_builder.append(ch, start, length);
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qname) throws SAXException
	{
		super.endElement(uri, localName, qname);

		FileEntry current = _currentEntry;
		// Elements seen while no entry is open are ignored, including every field of the first
		// response.
		if(current == null)
			return;

		try
		{
			if(localName.equalsIgnoreCase("href"))
			{
				_currentEntry.setFullUrl(_deviceName, _builder.toString().trim(), true, false);
			}
			else if(localName.equalsIgnoreCase("getlastmodified"))
			{
				_currentEntry.setLastModifiedDate(_builder.toString().trim());
			}
			else if(localName.equalsIgnoreCase("creationdate"))
			{
				_currentEntry.setCreationDate(_builder.toString().trim());
			}
			else if(localName.equalsIgnoreCase("getcontentlength"))
			{
				// A non-numeric length throws, and the catch below then drops the open entry, so
				// its remaining fields and its response end are skipped until the next response
				// starts.
				_currentEntry.setContentLength(Long.parseLong(_builder.toString().trim()));
			}
			else if(localName.equalsIgnoreCase("getcontenttype"))
			{
				_currentEntry.setContentType(_builder.toString().trim());
			}
			else if(localName.equalsIgnoreCase("cachent"))
			{
				_currentEntry.setCachent(_builder.toString().trim());
			}
			else if(localName.equalsIgnoreCase("response"))
			{
				_entries.add(_currentEntry);
			}

			// Clearing the buffer after each handled element keeps the text of one field out of
			// the next.
			_builder.setLength(0);
		}
		catch(Exception e)
		{
			Log.d("WearableSDK", "FileEntryListFactory::endElement() - Error creating file entry " + e);
			_currentEntry = null;
		}
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		_entries = new ArrayList<FileEntry>();
		_builder = new StringBuilder();
		_first = true;
	}

	/**
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qname, attributes);

		if(localName.equalsIgnoreCase("response"))
		{
			// The first response starts no entry and is never added to the list; each later
			// response gets a new entry.
			if(_first)
				_first = false;
			else
				_currentEntry = new FileEntry();
		}

		_builder.setLength(0);
	}
}
