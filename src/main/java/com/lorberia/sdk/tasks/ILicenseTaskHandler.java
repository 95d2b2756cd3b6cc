package com.lorberia.sdk.tasks;

/**
* ILicenseTaskHandler provides stubs for interaction with a LicenseTask. An object interested in performing LicenseTask operations implements this interface.
 * 
 */
public interface ILicenseTaskHandler
{
	/**
	 * Success delivers the license text. Failure carries no reason.
	 */
	void licenseSuccess(String licenseText);
	void licenseFailed();
}
