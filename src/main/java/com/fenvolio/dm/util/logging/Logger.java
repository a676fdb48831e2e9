/*
 * Wraps a commons-logging Log obtained per class. getLogger is the only way to create one, and
 * each method passes its arguments straight to the matching Log method.
 */
package com.fenvolio.dm.util.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thin logging wrapper that hands every call on to commons-logging.
 */
public class Logger {

	private final Log log;

	private Logger(Log log) {
		this.log = log;
	}

	/**
	 * Each call makes a new wrapper around the log LogFactory returns for clazz.
	 */
	public static Logger getLogger(Class clazz) {
		return new Logger(LogFactory.getLog(clazz));
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public void debug(String message) {
		log.debug(message);
	}

	public void info(String message) {
		log.info(message);
	}

	public void warn(String message, Throwable t) {
		log.warn(message, t);
	}
}
