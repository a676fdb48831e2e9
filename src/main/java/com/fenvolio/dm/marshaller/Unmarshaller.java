/*
 * Contract for turning a marshalled object back into an object.
 */
package com.fenvolio.dm.marshaller;

public interface Unmarshaller {

	static final String VERSION_ID = "$Id: Unmarshaller.java,v 1.1 2006/04/26 08:02:26 devuser Exp $";
	
	public Object unmarshal(Object marshalledObject);
}
