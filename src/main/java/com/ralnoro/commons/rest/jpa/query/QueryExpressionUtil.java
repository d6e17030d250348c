package com.ralnoro.commons.rest.jpa.query;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * Tells the value types of entity fields apart and parses filter dates. Each numeric and boolean
 * check takes the wrapper and its primitive.
 */
public final class QueryExpressionUtil {

	private QueryExpressionUtil() {
	}

	public static boolean isStringClass(Class<?> cls) {
		return String.class.equals(cls);
	}

	public static boolean isDateClass(Class<?> cls) {
		return Date.class.isAssignableFrom(cls);
	}

	public static boolean isBooleanClass(Class<?> cls) {
		return Boolean.class.equals(cls) || boolean.class.equals(cls);
	}

	public static boolean isIntegerClass(Class<?> cls) {
		return Integer.class.equals(cls) || int.class.equals(cls);
	}

	public static boolean isDoubleClass(Class<?> cls) {
		return Double.class.equals(cls) || double.class.equals(cls);
	}

	public static boolean isLongClass(Class<?> cls) {
		return Long.class.equals(cls) || long.class.equals(cls);
	}

	public static boolean isEnumClass(Class<?> cls) {
		return cls.isEnum();
	}

	/**
	 * Parses an ISO-8601 instant such as 2024-05-01T10:15:30Z, or a date such as 2024-05-01 as
	 * the start of that day in UTC. Bad text throws DateTimeParseException.
	 */
	public static Date parseDateValue(String value) {
		if (value.indexOf('T') < 0) {
			return Date.from(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant());
		}
		return Date.from(Instant.parse(value));
	}
}
