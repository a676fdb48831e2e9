package com.fenvolio.dm.marshaller;

import com.fenvolio.dm.util.logging.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of marshallers and unmarshallers keyed by fully qualified class name or logical
 * marshalled name. DEFAULT_KEY acts as a fallback. The two maps are independent, so one object may
 * be registered in both.
 */
public class MarshallerCache {

	private static final Logger LOG = Logger.getLogger(MarshallerCache.class);

	public static final String VERSION_ID = ":$";

	/**
	 * Each single get and put is synchronized, but a contains-then-put sequence is not one atomic
	 * step.
	 */
	private Map marshallers = Collections.synchronizedMap(new HashMap());

	private Map unmarshallers = Collections.synchronizedMap(new HashMap());

	/**
	 * When true, a failed lookup by name falls back to DEFAULT_KEY. It does not search
	 * superclasses.
	 */
	private boolean retrieveHierarchically = true;

	public boolean isRetrieveHierarchically() {
		return retrieveHierarchically;
	}

	public void setRetrieveHierarchically(boolean retrieveHierarchically) {
		this.retrieveHierarchically = retrieveHierarchically;
	}

	/**
	 * Values may be instances or fully qualified class names; a class name is instantiated through
	 * its no-arg constructor. An object implementing both interfaces goes into both maps, and one
	 * implementing neither is skipped without a log. A null map is ignored.
	 */
	public void register(Map map) {
		if (map == null) {
			LOG.info("Not registering a null marshaller map");
			return;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Registering marshaller map [map=" + map + "]");
		}
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			// Keys must be Strings. This cast sits outside the try, so a non-String key ends the
			// whole loop with ClassCastException.
			String clazz = (String) i.next();
			Object instance = map.get(clazz);
			Object m = null;
			try {
				if (instance instanceof String) {
					m = Class.forName((String) instance).newInstance();
				}
				else {
					m = instance;
				}
				if (m instanceof Marshaller) {
					registerMarshaller((Marshaller) m, clazz);
				}
				if (m instanceof Unmarshaller) {
					registerUnmarshaller((Unmarshaller) m, clazz);
				}
			}
			catch (Exception e) {
				// A bad entry is logged and skipped so the remaining pairs still register. If
				// instantiation failed, m is still null here.
				LOG.warn("Ignoring bad marshaller name-value pair [class=" + clazz + ", marshaller=" + m + "]", e);
			}
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Registered marshaller map [map=" + map + "]");
		}
	}

	/** Key of the default marshaller and unmarshaller, retrieved if all else fails */
	public static final String DEFAULT_KEY = "default";

	/**
	 * Register a <code>Marshaller</code> to be used when no specific
	 * <code>Class</code>-specific <code>Marshaller</code> is available.
	 * 
	 * @param m
	 *            the <code>Marshaller</code> to use as a default.
	 */
	public void registerDefaultMarshaller(Marshaller m) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Registering default marshaller [marshaller=" + m + "]");
		}
		// Any previous default is replaced. The check only affects logging.
		if (marshallers.containsKey(DEFAULT_KEY) && LOG.isInfoEnabled()) {
			LOG.info("Re-Registering default marshaller [marshaller=" + m + "]");
		}
		marshallers.put(DEFAULT_KEY, m);
		if (LOG.isInfoEnabled()) {
			LOG.info("Registered default marshaller [marshaller=" + m + "]");
		}
	}

	/**
	 * Register a <code>Marshaller</code> to handle the specified <code>Class</code>.
	 * 
	 * @param marshaller
	 *            <code>Marshaller</code> to register
	 * @param clazz
	 *            <code>Class</code> to register with
	 */
	public void registerMarshaller(Marshaller marshaller, Class clazz) {
		registerMarshaller(marshaller, clazz.getName());
	}

	public void registerMarshaller(Marshaller marshaller, String fqcn) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Registering marshaller [marshaller=" + marshaller + ", fqcn=" + fqcn + "]");
		}
		if (marshallers.containsKey(fqcn) && LOG.isInfoEnabled()) {
			LOG.info("Re-registering marshaller [old-marshaller=" + marshallers.get(fqcn) + ", new-marshaller=" + marshaller + ", name=" + fqcn + "]");
		}
		// The last registration for a name wins; the earlier one only appears in the log.
		marshallers.put(fqcn, marshaller);
		if (LOG.isInfoEnabled()) {
			LOG.info("Registered marshaller [marshaller=" + marshaller + ", name=" + fqcn + "]");
		}
	}

	/**
	 * Never returns null; a missing default throws instead.
	 */
	public Marshaller getDefaultMarshaller() {
		Marshaller m = (Marshaller) marshallers.get(DEFAULT_KEY);
		if (m == null) {
			throw new MarshalLookupException("No marshaller found [name=" + DEFAULT_KEY + "]");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Retrieving default marshaller [marshaller=" + m + "]");
		}
		return m;
	}

	/**
	 * Retrieve a Marshaller for the passed Class.
	 * 
	 * Throws a MarshalLookupException if no specific Marshaller was registered
	 * for the passed Class and no default Marshaller is available.
	 * 
	 * @param clazz
	 *            target class for which to retrieve and Marshaller
	 * @return Marshaller to marshall class specified; this does not guarantee
	 *         a specific Marshaller, the default one may be returned in the
	 *         case that no specific Marshaller was registered for the passed
	 *         Class and hierarchical retrieval is enabled
	 * @see #registerDefaultMarshaller(Marshaller)
	 */
	public Marshaller getMarshaller(Class clazz) {
		return getMarshaller(clazz.getName());
	}

	public Marshaller getMarshaller(Object object) {
		// Looks up by the runtime class, so an instance of a subclass does not match its parent's
		// registration.
		return getMarshaller(object.getClass());
	}

	/** Looks up by the first key of the marshalled form. */
	public Marshaller getMarshaller(Map marshalledForm) {
		// Only the first key is used. An empty map throws NoSuchElementException, and with several
		// keys in an unordered map the choice is arbitrary.
		return getMarshaller((String) marshalledForm.keySet().iterator().next());
	}

	public Marshaller getMarshaller(String name) {
		Marshaller m = (Marshaller) marshallers.get(name);
		if (m == null) {
			if (retrieveHierarchically) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Failed to retrieve class/name marshaller, trying for default one [name=" + name + "]");
				}
				// If no default is registered either, this throws MarshalLookupException.
				return getDefaultMarshaller();
			}
			throw new MarshalLookupException("No marshaller found [name=" + name + "]");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Retrieved class marshaller [marshaller=" + m + "]");
		}
		return m;
	}

	/**
	 * Register an <code>Unmarshaller</code> to be used when no specific
	 * <code>Class</code>-specific <code>Unmarshaller</code> is available.
	 * 
	 * @param m
	 *            the <code>Unmarshaller</code> to use as a default.
	 */
	public void registerDefaultUnmarshaller(Unmarshaller m) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Registering default unmarshaller [unmarshaller=" + m + "]");
		}
		if (unmarshallers.containsKey(DEFAULT_KEY) && LOG.isInfoEnabled()) {
			LOG.info("Re-Registering default unmarshaller [unmarshaller=" + m + "]");
		}
		// Any previous default unmarshaller is replaced.
		unmarshallers.put(DEFAULT_KEY, m);
		if (LOG.isInfoEnabled()) {
			LOG.info("Registered default unmarshaller [unmarshaller=" + m + "]");
		}
	}

	/**
	 * Register an <code>Unmarshaller</code> capable of processing the
	 * specified marshalled object, keyed by the logical marshalled name.
	 * 
	 * @param unmarshaller
	 * @param logicalMarshalledName
	 */
	public void registerUnmarshaller(Unmarshaller unmarshaller, String logicalMarshalledName) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Registering unmarshaller [unmarshaller=" + unmarshaller + ", logical-marshalled-name=" + logicalMarshalledName + "]");
		}
		if (unmarshallers.containsKey(logicalMarshalledName) && LOG.isInfoEnabled()) {
			LOG.info("Re-registering unmarshaller [old-unmarshaller=" + unmarshallers.get(logicalMarshalledName) + ", new-unmarshaller=" + unmarshaller + ", name=" + logicalMarshalledName + "]");
		}
		// The last registration for a name wins.
		unmarshallers.put(logicalMarshalledName, unmarshaller);
		if (LOG.isInfoEnabled()) {
			LOG.info("Registered unmarshaller [unmarshaller=" + unmarshaller + ", name=" + logicalMarshalledName + "]");
		}
	}

	public Unmarshaller getDefaultUnmarshaller() {
		Unmarshaller m = (Unmarshaller) unmarshallers.get(DEFAULT_KEY);
		if (m == null) {
			throw new MarshalLookupException("No unmarshaller found [name=" + DEFAULT_KEY + "]");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Retrieving default unmarshaller [unmarshaller=" + m + "]");
		}
		return m;
	}

	/**
	 * Retrieve an Unmarshaller for the passed Class.
	 * 
	 * Throws a MarshalLookupException if no specific Unmarshaller was
	 * registered for the passed Class and no default Unmarshaller is available.
	 * 
	 * @param clazz
	 *            target class for which to retrieve an Unmarshaller
	 * @return Unmarshaller to unmarshall the class specified; this does not
	 *         guarantee a specific Unmarshaller, the default one may be
	 *         returned in the case that no specific Unmarshaller was
	 *         registered for the passed Class and hierarchical retrieval is
	 *         enabled
	 * @see #registerDefaultUnmarshaller(Unmarshaller)
	 */
	public Unmarshaller getUnmarshaller(Class clazz) {
		return getUnmarshaller(clazz.getName());
	}

	public Unmarshaller getUnmarshaller(Object object) {
		return getUnmarshaller(object.getClass());
	}

	/** Looks up by the first key of the marshalled form. */
	public Unmarshaller getUnmarshaller(Map marshalledForm) {
		// Same first-key rule and empty-map behaviour as getMarshaller(Map).
		return getUnmarshaller((String) marshalledForm.keySet().iterator().next());
	}

	public Unmarshaller getUnmarshaller(String name) {
		Unmarshaller m = (Unmarshaller) unmarshallers.get(name);
		if (m == null) {
			if (retrieveHierarchically) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Failed to retrieve class/name unmarshaller, trying for default one [name=" + name + "]");
				}
				// If no default unmarshaller is registered either, this throws
				// MarshalLookupException.
				return getDefaultUnmarshaller();
			}
			throw new MarshalLookupException("No unmarshaller found [name=" + name + "]");
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Retrieved class unmarshaller [unmarshaller=" + m + "]");
		}
		return m;
	}
}
