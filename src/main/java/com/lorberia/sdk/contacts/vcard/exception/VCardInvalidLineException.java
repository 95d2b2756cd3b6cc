package com.lorberia.sdk.contacts.vcard.exception;

/**
 * <P>
 * Thrown when the VCard has syntax error.
 * </P>
 */
public class VCardInvalidLineException extends VCardException {
    /**
     * Extends VCardException and is the parent of VCardInvalidCommentLineException.
     */
    public VCardInvalidLineException() {
    }

    public VCardInvalidLineException(final String msg) {
        super(msg);
    }
}
