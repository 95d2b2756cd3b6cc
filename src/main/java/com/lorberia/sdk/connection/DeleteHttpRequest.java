/*
 * Reuses the POST request class but reports its method as DELETE, so the client sends a DELETE to
 * the given URI.
 */
package com.lorberia.sdk.connection;

import org.apache.http.client.methods.HttpPost;

public class DeleteHttpRequest extends HttpPost
{
	public DeleteHttpRequest(final String uri)
	{
		super(uri);
	}
	
    public String getMethod() 
    {
    	return METHOD_NAME;
    }

    static private final String METHOD_NAME = "DELETE";

}
