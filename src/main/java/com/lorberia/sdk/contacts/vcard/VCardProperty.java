package com.lorberia.sdk.contacts.vcard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * One property line
 * as VCardParser_V21/V30 hand it to a VCardInterpreter, with its name (group removed, upper case),
 * its parameters and its decoded values (the parts of a structured value such as N or ADR).
 */
public class VCardProperty
{
	VCardProperty(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * The values of the parameter with this upper-case name, or null when the line has none.
	 */
	public Collection<String> getParameters(String type)
	{
		return _parameters.get(type);
	}

	public List<String> getValueList()
	{
		return _values;
	}

	void addParameter(String type, String value)
	{
		Collection<String> values = _parameters.get(type);

		if (values == null)
		{
			values = new ArrayList<String>();
			_parameters.put(type, values);
		}

		values.add(value);
	}

	void setValueList(List<String> values)
	{
		_values = values;
	}

	private final String _name;

	private final Map<String, Collection<String>> _parameters = new HashMap<String, Collection<String>>();

	private List<String> _values;
}
