/*
 * String constants for the marshaller package; it also inherits every constant of the common
 * configuration Constants interface it extends.
 */
package com.fenvolio.dm.marshaller;

public interface Constants extends com.fenvolio.dm.common.config.Constants {
	
	public static final String VERSION_ID = "$Id: Constants.java,v 1.4 2006/04/26 08:02:26 devuser Exp $";

	/**
	 * Package prefix with a trailing dot, so names appended to it form dotted keys.
	 */
	public static final String MARSHALLER = "com.fenvolio.dm.marshaller.";
	
	/**
	 * Resolves to "com.fenvolio.dm.marshaller.cache-mappings", the package prefix plus
	 * "cache-mappings".
	 */
	public static final String MARSHALLER_CACHE = MARSHALLER + "cache-mappings";
}
