package com.ralnoro.commons.expr;

/**
 * One function call of a filter expression: a name such as eq, and or in, and its arguments, each
 * a nested Function or a String. For a field function the first argument is the field path and
 * the rest are values as text.
 */
public class Function {

	private final String name;

	private final Object[] arguments;

	public Function(String name, Object... arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	public String getName() {
		return name;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
