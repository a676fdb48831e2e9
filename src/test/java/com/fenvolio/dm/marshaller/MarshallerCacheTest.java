/*
 * Checks how MarshallerCache fills its entries from a map of names to class names or instances,
 * which registration wins when a specific and a default one both match, and when lookup throws
 * MarshalLookupException. Each test gets a fresh cache from the field initializer.
 * setRetrieveHierarchically(false) is called before the expected throws so that no default can
 * answer those lookups.
 */
package com.fenvolio.dm.marshaller;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.marshaller.impl.java.JavaMarshaller;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MarshallerCacheTest {

	private final MarshallerCache cache = new MarshallerCache();

	/**
	 * Marshaller and Unmarshaller are written as lambdas here, so each has a single abstract
	 * method taking the object.
	 */
	private final Marshaller marshaller = object -> "marshalled";

	private final Unmarshaller unmarshaller = object -> "unmarshalled";

	@Test
	public void registerInstantiatesClassNamesSkipsBadEntriesAndIgnoresNull() {
		Map map = new LinkedHashMap();
		map.put(MarshallerCache.DEFAULT_KEY, JavaMarshaller.class.getName());
		// A class name that cannot be loaded; register is expected to skip it rather than fail the
		// whole map.
		map.put("bad", "com.example.NoSuchMarshaller");
		// An instance that implements only Marshaller, so it is registered for marshalling but not
		// for unmarshalling.
		map.put("only-marshaller", marshaller);
		cache.register(map);
		// A null map must be ignored without an exception.
		cache.register(null);

		Marshaller m = cache.getMarshaller(MarshallerCache.DEFAULT_KEY);
		assertTrue(m instanceof JavaMarshaller);
		// One JavaMarshaller instance serves both roles.
		assertSame(m, cache.getUnmarshaller(MarshallerCache.DEFAULT_KEY));
		assertSame(marshaller, cache.getMarshaller("only-marshaller"));

		cache.setRetrieveHierarchically(false);
		assertThrows(MarshalLookupException.class, () -> cache.getMarshaller("bad"));
		assertThrows(MarshalLookupException.class, () -> cache.getUnmarshaller("only-marshaller"));
	}

	@Test
	public void specificRegistrationWinsOverDefaultByEveryKind() {
		Marshaller fallback = object -> "default";
		cache.registerDefaultMarshaller(fallback);
		cache.registerDefaultUnmarshaller(object -> "default");
		cache.registerMarshaller(marshaller, String.class);
		cache.registerUnmarshaller(unmarshaller, "text");

		assertSame(marshaller, cache.getMarshaller(String.class));
		// The cast to Object selects the overload that looks up by the instance's class rather
		// than by name.
		assertSame(marshaller, cache.getMarshaller((Object) "a string"));
		// The class name as a string finds the same marshaller as the class itself.
		assertSame(marshaller, cache.getMarshaller(String.class.getName()));
		// A form map is matched by its key, "text".
		assertSame(unmarshaller, cache.getUnmarshaller(Collections.singletonMap("text", "value")));
		// Integer has no registration, so the default answers.
		assertSame(fallback, cache.getMarshaller(Integer.class));
	}

	@Test
	public void unknownNameThrowsWithoutFallbackOrDefault() {
		// With nothing registered, even hierarchical lookup has nothing to fall back to.
		assertThrows(MarshalLookupException.class, () -> cache.getMarshaller("unknown"));
		assertThrows(MarshalLookupException.class, () -> cache.getUnmarshaller("unknown"));

		cache.registerDefaultMarshaller(marshaller);
		cache.setRetrieveHierarchically(false);
		// A default now exists, but with hierarchical lookup off it is not consulted.
		assertThrows(MarshalLookupException.class, () -> cache.getMarshaller("unknown"));
	}
}
