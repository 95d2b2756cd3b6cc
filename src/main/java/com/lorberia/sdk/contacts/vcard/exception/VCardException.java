package com.lorberia.sdk.contacts.vcard.exception;

/**
 * <P>
 * The top-level VCardException of VCard related libraries.
 * </P>
 */
public class VCardException extends Exception {

    /**
     * Every exception class in this package derives from this one.
     */
    public VCardException() {
    }

    public VCardException(final String msg) {
        super(msg);
    }
}
