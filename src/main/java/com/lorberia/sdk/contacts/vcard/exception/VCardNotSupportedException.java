/*
 * Checked exception under VCardException for unsupported vCard content, with an optional message.
 */
package com.lorberia.sdk.contacts.vcard.exception;

public class VCardNotSupportedException extends VCardException {
    public VCardNotSupportedException() {
    }

    public VCardNotSupportedException(final String message) {
        super(message);
    }
}
