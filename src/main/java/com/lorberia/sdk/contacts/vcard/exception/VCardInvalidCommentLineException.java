package com.lorberia.sdk.contacts.vcard.exception;

/**
 * <P>
 * Thrown when the VCard has a comment line.
 * </P>
 */
public class VCardInvalidCommentLineException extends VCardInvalidLineException {
    /**
     * Catching VCardInvalidLineException also catches comment-line errors.
     */
    public VCardInvalidCommentLineException() {
    }

    public VCardInvalidCommentLineException(final String msg) {
        super(msg);
    }
}
