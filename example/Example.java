/*
 * Builds a Person with a nested Address, a Date, a DMDate and a tag list. It turns the bean into a
 * Map form through the marshaller the cache picks for it, prints that form, and rebuilds a copy
 * through the unmarshaller the cache picks for the form. The cache must hold the default
 * JavaMarshaller, and that marshaller must get its name mappings, before marshal is called.
 */
import com.fenvolio.dm.common.DMDate;
import com.fenvolio.dm.marshaller.MarshallerCache;
import com.fenvolio.dm.marshaller.impl.java.JavaMarshaller;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Marshals a bean through a MarshallerCache holding a JavaMarshaller, prints the form and
 * rebuilds the bean from it.
 */
public class Example {

	public static void main(String[] args) {
		MarshallerCache cache = new MarshallerCache();
		// The value is a class name, not an instance; register creates the marshaller from it
		// under DEFAULT_KEY.
		cache.register(Collections.singletonMap(MarshallerCache.DEFAULT_KEY, JavaMarshaller.class.getName()));

		// The cast holds because the default entry was registered from JavaMarshaller's class
		// name.
		JavaMarshaller java = (JavaMarshaller) cache.getDefaultMarshaller();
		// "person" becomes the single key of the marshalled form, and unmarshal uses it to find
		// the class to rebuild.
		java.registerMapping("person", Person.class);
		// the nested bean's registered name is the name of the property that holds it
		java.registerMapping("address", Address.class);

		Person person = new Person();
		person.setName("Ada");
		// In the form a Date appears as its epoch milliseconds as text, e.g. "1000" for new
		// Date(1000) in JavaMarshallerTest.
		person.setBorn(new Date(1000000000000L));
		// A DMDate marshals to a one-entry map under "dm-date" holding its toString text.
		person.setJoined(new DMDate());
		person.setTags(Arrays.asList("admin", "author"));
		person.setAddress(new Address());
		person.getAddress().setCity("London");

		Map form = (Map) cache.getMarshaller(person).marshal(person);
		JavaMarshaller.dump(form, " ");

		// Person is not registered with the cache, so both this lookup and the one above fall back
		// to the default JavaMarshaller.
		Person copy = (Person) cache.getUnmarshaller(form).unmarshal(form);
		System.out.println("name=" + copy.getName() + " born=" + copy.getBorn().getTime() + " joined=" + copy.getJoined()
				+ " tags=" + copy.getTags() + " city=" + copy.getAddress().getCity());
	}

	public static class Person {
		private String name;
		private Date born;
		private DMDate joined;
		private List tags;
		private Address address;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
		public DMDate getJoined() { return joined; }
		public void setJoined(DMDate joined) { this.joined = joined; }
		public List getTags() { return tags; }
		public void setTags(List tags) { this.tags = tags; }
		public Address getAddress() { return address; }
		public void setAddress(Address address) { this.address = address; }
	}

	public static class Address {
		private String city;

		public String getCity() { return city; }
		public void setCity(String city) { this.city = city; }
	}
}
