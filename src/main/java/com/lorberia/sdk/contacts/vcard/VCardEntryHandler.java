package com.lorberia.sdk.contacts.vcard;

/**
 * <P>
 * An interface which should be implemented to parse each vCard's props defined
 * in RFC 2426. One instance is used to parse only one vCard props (one vCard data)
 * </P>
 * 
 * <P>
 * Usually {@link VCardComposer} creates only one instance and call each method.
 * </P>
 * <P>
 * In detail, the flow of the object is as follows:<BR />
 * <OL>
 *   <LI>Constructor</LI>
 *   <LI>{@link #onStart()}</LI>
 *   <LI>{{@link #onEntryCreated(VCardEntry)} ...}</LI>
 *   <LI>{@link #onEnd()}</LI>
 * </OL>
 * </P>
 */
public interface VCardEntryHandler {
	
	/**
	 * Called once, before any onEntryCreated call.
	 */
	public void onStart();
	
	/**
	 * <P>
	 * Called when the parser reads one vCard property line successfully.
	 * If false, the parser stops parsing retrieving at that point.
	 * </P>
	 * @param contact
	 * @return true if the parser should continue the parse. False otherwise.
	 */
	public boolean onEntryCreated(final VCardEntry contact);
	
	/**
	 * Called once, after the last onEntryCreated call, to close the flow that onStart began.
	 */
	public void onEnd();
}
