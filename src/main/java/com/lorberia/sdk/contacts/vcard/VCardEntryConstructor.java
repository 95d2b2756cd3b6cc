package com.lorberia.sdk.contacts.vcard;

import java.util.ArrayList;
import java.util.List;

/*
 * A VCardInterpreter that builds one VCardEntry per card and hands each finished entry to its
 * VCardEntryHandlers (onStart when the parse starts, onEntryCreated per entry, onEnd at the end).
 * The handlers' return value is not used; ContactManager stops a parse with VCardParser.cancel.
 */
public class VCardEntryConstructor implements VCardInterpreter
{
	public void addEntryHandler(VCardEntryHandler handler)
	{
		_handlers.add(handler);
	}

	@Override
	public void onVCardStarted()
	{
		for (VCardEntryHandler handler : _handlers)
			handler.onStart();
	}

	@Override
	public void onVCardEnded()
	{
		for (VCardEntryHandler handler : _handlers)
			handler.onEnd();
	}

	@Override
	public void onEntryStarted()
	{
		_entries.add(new VCardEntry());
	}

	@Override
	public void onEntryEnded()
	{
		// An END:VCARD without its BEGIN is ignored. A nested card ends before the card that holds
		// it, so the innermost entry is the one that ends.
		if (_entries.isEmpty())
			return;

		VCardEntry entry = _entries.remove(_entries.size() - 1);
		entry.consolidateFields();

		for (VCardEntryHandler handler : _handlers)
			handler.onEntryCreated(entry);
	}

	@Override
	public void onPropertyCreated(VCardProperty property)
	{
		if (!_entries.isEmpty())
			_entries.get(_entries.size() - 1).addProperty(property);
	}

	private final List<VCardEntryHandler> _handlers = new ArrayList<VCardEntryHandler>();

	/* The cards begun and not yet ended, innermost last */
	private final List<VCardEntry> _entries = new ArrayList<VCardEntry>();
}
