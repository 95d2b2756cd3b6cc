/*
 * Pairs a non-empty path with a flag marking whether it is the current one; both are fixed at
 * construction.
 */
package com.AlraRel.data;

public class PathItem
{
	// Private data
	private String _path;
	private boolean _isCurrent;
	
	// C'tor
	public PathItem(String path, boolean current)
	{
		if (path == null || path.length() == 0) throw new IllegalArgumentException("path");
		
		_path = path;
		_isCurrent = current;
	}
	
	// Public get methods
	public String getPath()
	{
		return _path;
	}
	
	public boolean IsCurrent()
	{
		return _isCurrent;
	}
}
