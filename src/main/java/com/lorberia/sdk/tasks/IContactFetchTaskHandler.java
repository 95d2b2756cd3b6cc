/*
 * Callbacks a contact fetch uses to report progress counts, a final total, or failure.
 */
package com.lorberia.sdk.tasks;

public interface IContactFetchTaskHandler 
{
	public void contactFetchProgress(int total, int totalDone);
	public void contactFetchSuccessful(int total);
	public void contactFetchFailed();
}
