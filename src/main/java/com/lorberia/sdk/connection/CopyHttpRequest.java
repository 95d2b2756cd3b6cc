package com.lorberia.sdk.connection;

public class CopyHttpRequest extends MoveHttpRequest
{
	/**
	 * Same Destination and Overwrite headers as a move; only the method sent becomes COPY.
	 */
	public CopyHttpRequest(final String sourceUrl, final String destinationUrl)
	{
		super(sourceUrl, destinationUrl);
	}

    public String getMethod() 
    {
    	return METHOD_NAME;
    }

    static private final String METHOD_NAME = "COPY";

}
