package com.lorberia.sdk.contacts.vcard.exception;

/**
 * <P>
 * Thrown when the vCard has some kind of nested information which is not allowed in
 * RFC 2426.
 * </P>
 */
public class VCardNestedException extends VCardNotSupportedException {
    /**
     * Nesting is reported as unsupported content, so catching VCardNotSupportedException also
     * catches it.
     */
    public VCardNestedException() {
    }

    public VCardNestedException(final String message) {
        super(message);
    }
}
