package com.lorberia.sdk.contacts;

public interface IContactProgressHandler
{
	/**
	 * Polled between steps of contact work.
	 */
	public boolean shouldContinue();
	
	public void reportContactProgress(int currPercent, int currFileNumber, int totalFiles);
}
