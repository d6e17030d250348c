package com.ralnoro.commons.rest.collections.query;

import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.util.Locale;
import java.util.Set;

/**
 * Walks a filter expression and hands each function to the subclass, which builds the filter.
 */
public abstract class AbstractExpressionVisitor<T> {

	private static final ResourceBundleUtil l10nBundle = //
	        new ResourceBundleUtil("com.ralnoro.commons.rest.collections.support.L10nMessages");

	public enum FunctionType {
		AND, OR, NOT, IN, EQ, NE, LT, LE, GT, GE, CONTAINS, STARTSWITH, ENDSWITH, ISNULL, BLANK
	}

	/**
	 * Comparison levels named after java.text.Collator's. Under PRIMARY text is compared
	 * case-insensitively; under TERTIARY, the default, as given.
	 */
	public enum Strength {
		PRIMARY, TERTIARY
	}

	protected Strength currentStrength = Strength.TERTIARY;

	// kept, not copied: a subclass may fill the set after calling this constructor
	private final Set<FunctionType> supportedFunctions;

	protected AbstractExpressionVisitor(Set<FunctionType> supportedFunctions) {
		this.supportedFunctions = supportedFunctions;
	}

	public void setStrength(Strength strength) {
		currentStrength = strength;
	}

	public void visit(Function function) {
		FunctionType type = getFunctionType(function.getName());
		Object[] arguments = function.getArguments();
		switch (type) {
			case AND:
			case OR:
			case NOT:
				initFunction(function, type);
				for (Object argument : arguments) {
					visit((Function) argument);
				}
				closeFunction(function, type);
				break;

			case IN:
				initFunction(function, type);
				for (int index = 1; index < arguments.length; index++) {
					addAttributeFilter((String) arguments[0], FunctionType.EQ, (String) arguments[index]);
				}
				closeFunction(function, type);
				break;

			case ISNULL:
			case BLANK:
				addAttributeFilter((String) arguments[0], type, null);
				break;

			default:
				addAttributeFilter((String) arguments[0], type, (String) arguments[1]);
				break;
		}
	}

	private FunctionType getFunctionType(String name) {
		try {
			FunctionType type = FunctionType.valueOf(name.toUpperCase(Locale.ROOT));
			if (supportedFunctions.contains(type)) {
				return type;
			}
		} catch (IllegalArgumentException e) {
			// not a function name, refused below
		}
		throw new BadRequestException(l10nBundle.formatMessage("UNSUPPORTED_FUNCTION", name), 1101); //$NON-NLS-1$
	}

	public abstract T getFilter();

	protected abstract void addAttributeFilter(String fieldName, FunctionType type, String value);

	protected abstract void initFunction(Function function, FunctionType type);

	protected abstract void closeFunction(Function function, FunctionType type);
}
