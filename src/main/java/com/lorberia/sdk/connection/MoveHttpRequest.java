/*
 * Builds a WebDAV MOVE request from a source URL to a destination URL, which is carried in the
 * Destination header.
 */
package com.lorberia.sdk.connection;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

@SuppressWarnings("deprecation")
public class MoveHttpRequest extends HttpEntityEnclosingRequestBase
{
	public MoveHttpRequest(final String sourceUrl, final String destinationUrl)
	{
		super();
        	
		setDestination(destinationUrl);
		// Overwrite defaults to F, so under WebDAV the move fails instead of replacing an existing
		// target unless setOverwrite(true) is called afterwards.
		setOverwrite(false);
		// URI.create throws IllegalArgumentException when the source URL is malformed.
		setURI( URI.create(sourceUrl) );
	}
	
    public String getMethod() 
    {
    	return METHOD_NAME;
    }

    public void setOverwrite(final boolean bOverwrite)
    {
        if (bOverwrite)
        {
            setHeader( "Overwrite", "T");
        }
        else
        {
            setHeader( "Overwrite", "F");
        }        
    }

    public void setDestination(String location)
    {
        setHeader( "Destination", location);
    }

    static private final String METHOD_NAME = "MOVE";

}
