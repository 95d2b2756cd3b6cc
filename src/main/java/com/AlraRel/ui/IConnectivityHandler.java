/*
 * Callbacks for storage card, USB mode, disconnect and core resume events.
 */
package com.AlraRel.ui;

public interface IConnectivityHandler 
{
	void cardInserted();
	void cardRemoved();	
	
	void enteredUSBMode();
	void exitUSBMode();	
	
	void disconnected();
	
	void resumeCore( boolean enable );
}
