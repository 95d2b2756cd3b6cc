/*
 * Holds a service name, address and port, rejecting a null name or address with
 * IllegalArgumentException.
 */
package com.lorberia.sdk.services;

public class BonjourResult
{
    private String _name = null;
    private String _address = null;
    private int _port = 80;



    /**
     * The port is stored as given, with no range check.
     */
    public BonjourResult(String name, String address, int port)
    {
        if (name == null) { throw new IllegalArgumentException("name"); }
        if (address == null) { throw new IllegalArgumentException("address"); }
        _port = port;
        _name = name;
        _address = address;
    }

    /**
     * Same checks as the other constructor, with the port fixed at 80.
     */
    public BonjourResult(String name, String address)
    {
        if (name == null) { throw new IllegalArgumentException("name"); }
        if (address == null) { throw new IllegalArgumentException("address"); }
        _port = 80;
        _name = name;
        _address = address;
    }

    public String getName() { return _name; }
    public String getAddress() { return _address; }
    public int    getPort() { return _port; }
    
}
