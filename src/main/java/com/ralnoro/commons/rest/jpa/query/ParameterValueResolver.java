package com.ralnoro.commons.rest.jpa.query;

/**
 * Converts a filter value from its text to the class of the field it is compared with.
 */
@FunctionalInterface
public interface ParameterValueResolver<V> {

	V resolveValue(String value, Class<? extends V> valueClass);
}
