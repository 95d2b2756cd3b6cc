package com.lorberia.sdk.contacts.vcard;

import com.lorberia.sdk.contacts.vcard.exception.VCardException;

import java.io.IOException;
import java.io.InputStream;

/*
 * The vCard parser base class: a parser reads a stream of cards and reports them to its interpreters.
 */
public abstract class VCardParser
{
	public abstract void addInterpreter(VCardInterpreter interpreter);

	/**
	 * Parses the whole stream. Throws VCardVersionException when a card has another version than
	 * this parser reads.
	 */
	public abstract void parse(InputStream is) throws IOException, VCardException;

	/**
	 * Asks a running parse to stop before its next line.
	 */
	public abstract void cancel();
}
