package com.fenvolio.dm.common;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * A point in time to the millisecond, written as UTC text in one fixed pattern, e.g.
 * "2006-04-26T08:02:26.000Z", and parsed back from that same pattern.
 */
public class DMDate {

	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
			.withResolverStyle(ResolverStyle.STRICT);

	private final Instant instant;

	/** Takes the current time. */
	public DMDate() {
		instant = Instant.ofEpochMilli(System.currentTimeMillis());
	}

	/** Parses the text that toString writes; other text gives IllegalArgumentException. */
	public DMDate(String text) {
		try {
			instant = Instant.from(FORMAT.parse(text));
		}
		catch (DateTimeException e) {
			throw new IllegalArgumentException("Cannot parse DMDate [text=" + text + "]", e);
		}
	}

	public String toString() {
		return FORMAT.format(instant);
	}
}
