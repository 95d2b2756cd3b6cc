/*
 * Declares a single callback signalling that a background transfer operation has finished.
 */
package com.lorberia.sdk.impl;

public interface IBackgroundTransferOperationCompleteHandler {
	
	public void operationCompleted();

}
