/*
 * Builds a WebDAV MKCOL request, which creates a collection at the given URI. It sets an XML UTF-8
 * content type header, and because it extends the entity-enclosing base, a request body can be
 * attached.
 */
package com.lorberia.sdk.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

@SuppressWarnings("deprecation")
public class MkColHttpRequest extends HttpEntityEnclosingRequestBase
{
	public MkColHttpRequest(final URI uri)
	{
		super();
        	
		setURI(uri);
		setHeader( "Content-Type", "text/xml; charset=UTF-8");
	}
	
    public String getMethod() 
    {
    	return METHOD_NAME;
    }

    static private final String METHOD_NAME = "MKCOL";

}
