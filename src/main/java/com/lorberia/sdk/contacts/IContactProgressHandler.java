/*
 * Callback that receives contact progress by phase and item count and can ask the work to stop.
 */
package com.lorberia.sdk.contacts;

public interface IContactProgressHandler
{
	public boolean shouldContinue();
	
	public void reportContactProgress(int phase, int currentItem, int totalItems);
}
