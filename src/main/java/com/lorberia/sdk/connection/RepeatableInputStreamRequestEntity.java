/*
 * Wraps one input stream as a fixed-length, non-chunked octet-stream HTTP body that reports itself
 * repeatable, so the client may resend it on a retry. writeTo delegates to an inner
 * InputStreamEntity over the same stream and resets the stream before every write after the first.
 * cleanup closes the stream and drops both references, so writeTo must not be called after it.
 */
package com.lorberia.sdk.connection;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.InputStreamEntity;

public class RepeatableInputStreamRequestEntity extends BasicHttpEntity
{
	public RepeatableInputStreamRequestEntity(final InputStream inputStream, final long size)
	{
		super();
		
        setChunked(false);
		
		_inputStreamRequestEntity = new InputStreamEntity(inputStream,  size);
		_inputStreamRequestEntity.setContentType("application/octet-stream");
		_content = inputStream;
	    setContent(_content);
        setContentType("application/octet-stream");
        setContentLength(size);
	}
	
	public void cleanup()
	{
		try
		{
			if (_content != null) _content.close();
		}
		catch (Exception e)
		{
			Log.e("WearableBTS", "Exception cleaning up RepeatableInputStreamRequestEntity --> " + e);
		}
		finally
		{
			_content = null;
			_inputStreamRequestEntity = null;
		}
	}
	
	@Override
	public boolean isChunked()
	{
		return false;
	}

	@Override
	public boolean isRepeatable() 
	{
		return true;
	}
	
	public void writeTo(final OutputStream outstream) throws IOException
	{			
		try
		{
			// Retries rely on reset(), so the stream needs mark/reset support with a mark at its
			// start. Otherwise reset throws, and that IOException is handled below.
			if( !_firstAttempt && isRepeatable() ) 
			{                             
				_content.reset();
	        } 
			_firstAttempt = false;
			_inputStreamRequestEntity.writeTo(outstream);
		}
		catch (final IOException ioe)
		{
			// Only the first failure is kept, so every later failed attempt rethrows that original
			// exception instead of its own.
			if (_originalException == null) _originalException = ioe;                   
            throw _originalException;  
		}
	}
	
	private boolean 								_firstAttempt = true;
	
	private InputStream 							_content;
	
	private IOException 							_originalException;
	
	private InputStreamEntity						_inputStreamRequestEntity;
}
