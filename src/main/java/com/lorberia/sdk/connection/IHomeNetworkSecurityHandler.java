/*
 * Callback contract for supplying a password when security is needed and for learning when it
 * fails.
 */
package com.lorberia.sdk.connection;

public interface IHomeNetworkSecurityHandler
{
	public boolean willNeedSecurity();
	
	public String getPassword();
	
	public void securityFailed();
}
