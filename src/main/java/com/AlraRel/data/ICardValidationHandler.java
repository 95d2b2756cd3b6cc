package com.AlraRel.data;

/**
 * Implemented by callers waiting on the SD card check.
 */
public interface ICardValidationHandler
{
	// Callback to let the client know if the SD card is valid
	public void cardValidated(boolean isValid);
}
