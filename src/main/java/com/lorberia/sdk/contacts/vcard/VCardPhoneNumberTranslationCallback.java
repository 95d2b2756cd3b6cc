/*
 * Callback turning a raw phone value, type, label and preferred flag into a string.
 */
package com.lorberia.sdk.contacts.vcard;

public interface VCardPhoneNumberTranslationCallback {
	String onValueReceived(final String rawValue, final int phoneType,
			final String phoneLabel, final boolean isPrefered);
}
