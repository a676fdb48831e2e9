/*
 * Exercises JavaMarshaller both alone and as the default of a MarshallerCache, and fixes the form
 * it writes. That form is a map with one key, the registered name, whose value maps property names
 * to text, lists, nested property maps or a "dm-date" map. setUp registers the marshaller through
 * its class name and maps "person" and "address" before any marshal. It also builds a Person that
 * covers each kind of property the tests check. Round trips, rejection of null and empty input,
 * mapping rules and the printed dump are each checked in their own test.
 */
package com.fenvolio.dm.marshaller.impl.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvolio.dm.common.DMDate;
import com.fenvolio.dm.marshaller.MarshalException;
import com.fenvolio.dm.marshaller.MarshallerCache;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class JavaMarshallerTest {

	private final MarshallerCache cache = new MarshallerCache();

	private JavaMarshaller java;

	private Person person;

	@Before
	public void setUp() {
		// Registered by class name, so the cache creates the instance that the next lines then
		// configure.
		cache.register(Collections.singletonMap(MarshallerCache.DEFAULT_KEY, JavaMarshaller.class.getName()));
		java = (JavaMarshaller) cache.getDefaultMarshaller();
		java.registerMapping("person", Person.class);
		// Mapping Address lets unmarshal rebuild the nested property as an Address.
		java.registerMapping("address", Address.class);

		person = new Person();
		person.setName("Ada");
		person.setBorn(new Date(1000L));
		person.setJoined(new DMDate());
		person.setTags(Arrays.asList("admin", "author"));
		person.setAddress(new Address());
		person.getAddress().setCity("London");
		person.setAge(36);
		person.setActive(true);
		person.setColor(Color.RED);
		// Calendar.getInstance holds the current time; it is overwritten next so the expected text
		// "2000" stays fixed.
		person.setSince(Calendar.getInstance());
		person.getSince().setTimeInMillis(2000L);
	}

	private Map marshal(Object bean) {
		// Goes through the cache so the marshaller is chosen from the bean.
		return (Map) cache.getMarshaller(bean).marshal(bean);
	}

	@Test
	public void marshalWritesPropertiesUnderRegisteredName() {
		// The array is expected to come out as a list of its elements.
		person.setAliases(new String[] { "A", "L" });
		Map form = marshal(person);

		assertEquals(Collections.singleton("person"), form.keySet());
		Map properties = (Map) form.get("person");
		assertEquals("Ada", properties.get("name"));
		// Date and Calendar both become epoch milliseconds as decimal text, 1000 and 2000 here.
		assertEquals("1000", properties.get("born"));
		assertEquals("2000", properties.get("since"));
		assertEquals(Collections.singletonMap("dm-date", person.getJoined().toString()), properties.get("joined"));
		assertEquals(Arrays.asList("admin", "author"), properties.get("tags"));
		assertEquals(Arrays.asList("A", "L"), properties.get("aliases"));
		// The nested Address appears as its bare property map, with no inner "address" key.
		assertEquals(Collections.singletonMap("city", "London"), properties.get("address"));
		// nickname is null and has no setter; it must not appear in the form.
		assertFalse(properties.containsKey("nickname"));

		// marshal(null) throws MarshalException rather than returning a form.
		assertThrows(MarshalException.class, () -> java.marshal(null));
	}

	@Test
	public void unmarshalRebuildsTheBean() {
		Map form = marshal(person);
		Person copy = (Person) cache.getUnmarshaller(form).unmarshal(form);

		assertEquals("Ada", copy.getName());
		// The restored Date equals the original, so no milliseconds are lost through the text
		// form.
		assertEquals(person.getBorn(), copy.getBorn());
		// DMDate defines no equals, so the two are compared by their text.
		assertEquals(person.getJoined().toString(), copy.getJoined().toString());
		assertEquals(person.getTags(), copy.getTags());
		assertEquals("London", copy.getAddress().getCity());
		// age, active and color are not asserted in the form, but their int, boolean and enum
		// values must survive the round trip.
		assertEquals(36, copy.getAge());
		assertTrue(copy.isActive());
		assertEquals(Color.RED, copy.getColor());
		assertEquals(2000L, copy.getSince().getTimeInMillis());
	}

	@Test
	public void unmarshalHandlesUnregisteredDateAndEmptyForms() {
		// A key with no mapping gives back its value as it is rather than throwing.
		assertEquals("inner", java.unmarshal(Collections.singletonMap("unregistered", "inner")));

		String text = new DMDate().toString();
		// A "dm-date" form rebuilds a DMDate from its text without any registered mapping.
		Object date = java.unmarshal(Collections.singletonMap("dm-date", text));
		assertTrue(date instanceof DMDate);
		assertEquals(text, date.toString());

		// An empty map has no name to look up and is rejected.
		assertThrows(MarshalException.class, () -> java.unmarshal(new HashMap()));
	}

	@Test
	public void mappingsAndSimpleTypes() {
		// The refusal comes from registerMapping itself, before any marshal.
		assertThrows(IllegalArgumentException.class, () -> java.registerMapping("code", Code.class));
		java.registerMapping("color", Color.class);
		// A mapped enum marshals to its constant name under the mapped key.
		assertEquals(Collections.singletonMap("color", "RED"), marshal(Color.RED));

		// This constructor takes the name-to-class mappings directly, without a cache.
		JavaMarshaller given = new JavaMarshaller(Collections.singletonMap("city-holder", Address.class));
		assertEquals(Collections.singleton("city-holder"), ((Map) given.marshal(new Address())).keySet());

		// As a simple type, Code is written as its toString text ("X-1") and needs no mapping, so
		// Holder can be mapped and marshalled.
		java.registerSimpleType(Code.class);
		java.registerMapping("holder", Holder.class);
		Holder holder = new Holder();
		holder.setCode(new Code("X-1"));
		assertEquals(Collections.singletonMap("code", "X-1"), marshal(holder).get("holder"));
	}

	@Test
	public void dumpPrintsEachKeyAndValue() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped because dump prints there; the finally block restores it even if
		// dump throws.
		System.setOut(new PrintStream(printed, true));
		try {
			JavaMarshaller.dump(marshal(person), " ");
		}
		finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// Only substrings are checked, so the order of the printed entries does not matter.
		for (String expected : new String[] { " person:", "city:", "London", "dm-date:", "author" }) {
			assertTrue(expected + " in " + text, text.contains(expected));
		}
	}

	/**
	 * nickname has only a getter; every other property has both accessors.
	 */
	public static class Person {
		private String name;
		private String nickname;
		private Date born;
		private DMDate joined;
		private List tags;
		private String[] aliases;
		private Address address;
		private int age;
		private boolean active;
		private Color color;
		private Calendar since;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getNickname() { return nickname; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public DMDate getJoined() { return joined; }
		public void setJoined(DMDate joined) { this.joined = joined; }
		public List getTags() { return tags; }
		public void setTags(List tags) { this.tags = tags; }
		public String[] getAliases() { return aliases; }
		public void setAliases(String[] aliases) { this.aliases = aliases; }
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public boolean isActive() { return active; }
		public void setActive(boolean active) { this.active = active; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public Calendar getSince() { return since; }
		public void setSince(Calendar since) { this.since = since; }
	}

	public static class Address {
		private String city;

		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
	}

	public static class Holder {
		private Code code;

		public Code getCode() { return code; }
		public void setCode(Code code) { this.code = code; }
	}

	/** Has no no-arg constructor, so it cannot be mapped. */
	public static class Code {
		private final String text;

		public Code(String text) { this.text = text; }
		public String toString() { return text; }
	}

	/**
	 * A single constant is enough for both the round trip and the mapping checks.
	 */
	public enum Color { RED }
}
