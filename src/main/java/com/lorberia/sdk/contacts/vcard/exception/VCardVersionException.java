package com.lorberia.sdk.contacts.vcard.exception;

/**
 * <P>
 * Thrown when the VCard is not the supported version.
 * </P>
 */
public class VCardVersionException extends VCardException {
    /**
     * Extends VCardException directly, apart from the invalid-line and not-supported branches.
     */
    public VCardVersionException() {
    }

    public VCardVersionException(final String msg) {
        super(msg);
    }
}
