/*
 * Unchecked exception for marshalling failures, so callers need not declare it; each of the four
 * constructors passes its message and cause straight to RuntimeException.
 */
package com.fenvolio.dm.marshaller;

import com.fenvolio.dm.util.logging.Logger;

public class MarshalException extends RuntimeException {

	private static final Logger LOG = Logger.getLogger(MarshalException.class);

	private static final long serialVersionUID = 1L;
	private static final String VERSION_ID = "$Id: MarshalException.java,v 1.2 2006/04/26 08:02:26 devuser Exp $";

	public MarshalException() {
		super();
	}

	public MarshalException(String message) {
		super(message);
	}

	public MarshalException(Throwable e) {
		super(e);
	}

	/**
	 * Keeps both message and cause, so the stack trace still shows the underlying failure.
	 */
	public MarshalException(String message, Throwable e) {
		super(message, e);
	}
}
