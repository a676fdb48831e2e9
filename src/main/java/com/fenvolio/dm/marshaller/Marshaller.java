/*
 * Contract for turning an object into a marshalled form; the signature fixes no input or output
 * type.
 */
package com.fenvolio.dm.marshaller;

public interface Marshaller {

	static final String VERSION_ID = "$Id: Marshaller.java,v 1.7 2006/04/26 08:02:26 devuser Exp $";
	
	public Object marshal(Object object);
}
