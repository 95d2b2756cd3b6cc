/*
 * Builds a WebDAV PROPFIND request with an XML UTF-8 content type and Depth 1, which asks for the
 * target and its immediate members.
 */
package com.lorberia.sdk.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

@SuppressWarnings("deprecation")
public class PropFindHttpRequest extends HttpEntityEnclosingRequestBase
{
	public PropFindHttpRequest(final URI uri)
	{
		super();
        	
		// A later call to setDepth can override this, for example with 0 to ask about the target
		// alone.
		setDepth(String.valueOf("1"));
		setURI(uri);
		setHeader( "Content-Type", "text/xml; charset=UTF-8");
	}
	
    public String getMethod() 
    {
    	return METHOD_NAME;
    }

    public void setDepth(final String strDepth)
    {
        setHeader("Depth", strDepth);
    }

    static private final String METHOD_NAME = "PROPFIND";

}
