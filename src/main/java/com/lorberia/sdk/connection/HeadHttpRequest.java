/*
 * Reuses the GET request class but reports its method as HEAD, so the client sends a HEAD request
 * to the given URI.
 */
package com.lorberia.sdk.connection;

import org.apache.http.client.methods.HttpGet;

public class HeadHttpRequest extends HttpGet
{
	public HeadHttpRequest(final String uri)
	{
		super(uri);
	}
	
    public String getMethod() 
    {
    	return METHOD_NAME;
    }

    static private final String METHOD_NAME = "HEAD";

}
