/*
 * Narrower MarshalException for failed lookups; handlers can catch it apart from other marshalling
 * errors, or catch both through the parent type, and each constructor only delegates.
 */
package com.fenvolio.dm.marshaller;

import com.fenvolio.dm.util.logging.Logger;

/**
 * Unchecked through its parent, so it propagates without throws clauses.
 */
public class MarshalLookupException extends MarshalException {

	private static final Logger LOG = Logger.getLogger(MarshalLookupException.class);

	private static final long serialVersionUID = 1L;
	private static final String VERSION_ID = "$Id: MarshalLookupException.java,v 1.1 2006/04/26 08:02:26 devuser Exp $";

	public MarshalLookupException() {
		super();
	}

	public MarshalLookupException(String message) {
		super(message);
	}

	public MarshalLookupException(Throwable e) {
		super(e);
	}

	public MarshalLookupException(String message, Throwable e) {
		super(message, e);
	}
}
