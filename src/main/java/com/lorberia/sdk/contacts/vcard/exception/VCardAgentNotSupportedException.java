/*
 * Checked vCard exception, a VCardNotSupportedException subtype, created with or without a
 * message.
 */
package com.lorberia.sdk.contacts.vcard.exception;

public class VCardAgentNotSupportedException extends VCardNotSupportedException {
	
    public VCardAgentNotSupportedException() {
    }

    public VCardAgentNotSupportedException(final String msg) {
        super(msg);
    }
}
