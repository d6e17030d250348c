/*
 * Translates a parsed filter expression into a Querydsl Predicate over a JPA entity class. The
 * base visitor drives the walk: initFunction pushes a fresh predicate list for each logical
 * function, addAttributeFilter appends one leaf predicate to the list on top of the stack, and
 * closeFunction pops that list and folds it into a single predicate in the list below. Field types
 * come from reflection on the entity class, and dotted names are followed through nested,
 * collection and String-to-String map attributes. Raw string values are converted by per-class
 * resolvers, and getFilter is called last to take the one remaining predicate.
 */
package com.ralnoro.commons.rest.jpa.query;

import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.MapPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.rest.collections.query.AbstractExpressionVisitor;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.exceptions.http.ServerErrorException;
import com.ralnoro.commons.rest.util.ResourceBundleUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

/**
 * Jpa Expression visitor
 *
 */
public class JpaExpressionVisitor<T> extends AbstractExpressionVisitor<Predicate> {

	/**
	 * Message bundle that supplies the localized text of every BadRequestException and
	 * ServerErrorException raised here.
	 */
	private static final ResourceBundleUtil l10nBundle = //
	        new ResourceBundleUtil("com.ralnoro.commons.rest.jpa.support.L10nMessages");

	/**
	 * Holds one list per open function, with the bottom list collecting the top-level result. A
	 * leaf filter with no enclosing function creates that bottom list lazily through
	 * getCurrentExpressionList.
	 */
	private Stack<List<Predicate>> expressionStack;

	/**
	 * Root of every path built here; its alias comes from the constructor.
	 */
	private PathBuilder<T> rootPath;

	/**
	 * Entity class on which dotted field names start their reflective lookup.
	 */
	private Class<T> rootCls;

	/**
	 * Converters from raw filter text to the Java type of the compared field, keyed by that type;
	 * the Enum.class key serves every enum. Filled by initializeValueResolvers and extendable
	 * through setParameterValueResolver.
	 */
	private Map<Class<?>, ParameterValueResolver<?>> valueResolvers = new HashMap<>();

    /**
     * Shared by all instances; each constructor adds the same members again, which the set absorbs
     * as duplicates.
     */
    protected static Set<AbstractExpressionVisitor.FunctionType> SUPPORTED_FUNCTIONS = new HashSet<>();

	public JpaExpressionVisitor(Class<T> cls) {
		// Uses the uncapitalized simple class name as the path alias, so an entity class Customer
		// gets the alias customer.
		this(cls, StringUtils.uncapitalize(cls.getSimpleName()));
	}

	public JpaExpressionVisitor(Class<T> cls, String typeName) {
		// The set handed to the superclass is the same instance that is filled in below.
		super(SUPPORTED_FUNCTIONS);

		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.AND);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.OR);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.NOT);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.IN);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.EQ);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.NE);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.LT);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.LE);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.GT);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.GE);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.CONTAINS);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.STARTSWITH);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.ENDSWITH);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.ISNULL);
		SUPPORTED_FUNCTIONS.add(AbstractExpressionVisitor.FunctionType.BLANK);

		rootCls = cls;
		rootPath = new PathBuilder<T>(cls, typeName);

		expressionStack = new Stack<List<Predicate>>();

		// Resolvers are registered before any filter can be added, since every comparison value
		// passes through them.
		initializeValueResolvers();
	}

	@Override
	public Predicate getFilter() {
		// Succeeds only when exactly one list remains and it holds exactly one predicate. For
		// example, and(a,b) leaves the bottom list with the single combined builder. Any other
		// shape, including no filter at all, yields Expressions.FALSE. The pop empties the stack,
		// so a second call also returns FALSE.
		if (expressionStack.size() == 1) {
			List<Predicate> expressions = expressionStack.pop();
			if (expressions.size() == 1) {
				return expressions.get(0);
			}
		}

		return Expressions.FALSE;
	}

    @Override
    protected void addAttributeFilter(String fieldName, AbstractExpressionVisitor.FunctionType type, String value) {

    	PathBuilder<?> path = rootPath;

		// do we have a sub-resource reference?
		String[] fields = fieldName.split("\\.");
		PathInfo pathInfo = null;
		int numFields = fields.length;
		if (numFields > 1) {
			// The returned PathInfo also carries a map path when the walk stopped at a map
			// attribute.
			pathInfo = constructSubResourcePath(path, fields);
			fieldName = fields[numFields - 1];
			path = pathInfo.getPath();
		} else {
			pathInfo = new PathInfo(path, null);
	    }

		// Leaves land in the list of the innermost open function, or in a lazily created bottom
		// list at top level.
		List<Predicate> predicates = getCurrentExpressionList();

		// evaluate the predicate
		Predicate predicate = null;
		// AND, OR, NOT and IN are folded only in closeFunction; they and any other type fall to
		// default and add nothing here.
		switch (type) {
			case EQ:
			case NE:
			case LT:
			case LE:
			case GT:
			case GE:
				predicate = parseRelationalExpression(pathInfo, fieldName, type, value);
				break;

			case STARTSWITH:
			case ENDSWITH:
				predicate = getStringExpression(pathInfo, fieldName, type, value);
				break;

			case CONTAINS:
				predicate = getContainsExpression(pathInfo, fieldName, value);
				break;

			case ISNULL:
				// ISNULL and BLANK treat the attribute as a string path without checking its
				// declared type; BLANK matches values that are empty after trimming.
				predicate = resolveStringPath(pathInfo, fieldName).isNull();
				break;

			case BLANK:
				predicate = resolveStringPath(pathInfo, fieldName).trim().isEmpty();
				break;

			default:
				break;
		}

		// Null results, such as LT on a boolean or a field of an unhandled class, are dropped
		// without an error.
		if (predicate != null) {
			predicates.add(predicate);
		}
    }

    /**
     * Builds a string comparison for any relational or text function. A non-map field must be
     * declared as a string class, otherwise a 1105 bad request is raised; map entries are always
     * String. The currentStrength inherited from the superclass decides how letter case is
     * handled.
     */
    protected Predicate getStringExpression(PathInfo pathInfo, String fieldName,
            AbstractExpressionVisitor.FunctionType type, String value) {
        if (!pathInfo.isMap()) {
            Class<?> fieldCls = getFieldType(fieldName, pathInfo.getPath().getType());
            if (!QueryExpressionUtil.isStringClass(fieldCls)) {
                throw new BadRequestException( //
                        l10nBundle.formatMessage("INVALID_FILTER_ARGUMENT", fieldName, fieldCls.getTypeName()),
                        1105);
            }
        }
        StringExpression o = resolveStringPath(pathInfo, fieldName);
        // Under PRIMARY strength an ASCII value is compared case-insensitively by lower-casing
        // both sides, so STARTSWITH Abc becomes lower(field) startsWith abc. Every other strength
        // falls to the plain comparison below.
        switch (currentStrength) {
        case PRIMARY:
            if (!isAllAscii(value)) {
                // non-ASCII values match either the exact or the lower-cased form
                switch (type) {
                case STARTSWITH:
                    // For example, STARTSWITH Äpfel matches when either field startsWith Äpfel or
                    // lower(field) startsWith äpfel holds.
                    return ExpressionUtils.or(o.startsWith(value), o.toLowerCase().startsWith(value.toLowerCase()));
                case ENDSWITH:
                    return ExpressionUtils.or(o.endsWith(value), o.toLowerCase().endsWith(value.toLowerCase()));
                case CONTAINS:
                    return ExpressionUtils.or(o.contains(value), o.toLowerCase().contains(value.toLowerCase()));
                case EQ:
                    return ExpressionUtils.or(o.eq(value), o.toLowerCase().eq(value.toLowerCase()));
                case NE:
                    // NE requires both forms to differ, which is the negation of the EQ
                    // disjunction above.
                    return ExpressionUtils.and(o.ne(value), o.toLowerCase().ne(value.toLowerCase()));
                case LT:
                    return ExpressionUtils.or(o.lt(value), o.toLowerCase().lt(value.toLowerCase()));
                case LE:
                    return ExpressionUtils.or(o.loe(value), o.toLowerCase().loe(value.toLowerCase()));
                case GT:
                    return ExpressionUtils.or(o.gt(value), o.toLowerCase().gt(value.toLowerCase()));
                case GE:
                    return ExpressionUtils.or(o.goe(value), o.toLowerCase().goe(value.toLowerCase()));
                default:
                    break;
                }
                break;
            } else {
                // No break follows, so control falls through default into the switch below with
                // the lower-cased operands.
                o = o.toLowerCase();
                value = value.toLowerCase();
            }
        default:
            break;
        }
        switch (type) {
        case STARTSWITH:
            return o.startsWith(value);
        case ENDSWITH:
            return o.endsWith(value);
        case CONTAINS:
            return o.contains(value);
        case EQ:
            return o.eq(value);
        case NE:
            return o.ne(value);
        case LT:
            return o.lt(value);
        case LE:
            return o.loe(value);
        case GT:
            return o.gt(value);
        case GE:
            return o.goe(value);
        default:
            // Other function types give null, which addAttributeFilter drops.
            return null;
        }
    }

    /**
     * True when every char is at most 0x7F; an empty string counts as ASCII. The check runs on
     * UTF-16 units, so any supplementary character counts as non-ASCII.
     */
    private boolean isAllAscii(String input) {
        boolean isASCII = true;
        for (int i = 0; i < input.length(); i++) {
            int c = input.charAt(i);
            if (c > 0x7F) {
                isASCII = false;
                break;
            }
        }
        return isASCII;
    }

	/**
	 * Walks every segment except the last and switches parentCls to the member or field class at
	 * each step, so the next segment is looked up on it. A List or Set segment becomes an any()
	 * path over its elements, so orders.status matches an entity with at least one order of that
	 * status. The walk stops at the first map segment, and the last segment then becomes the map
	 * key.
	 */
	protected PathInfo constructSubResourcePath(PathBuilder<?> path, String[] fields) {
		Class<?> parentCls = rootCls;

		int length = fields.length;
		MapPath<String, String, StringPath> mapPath = null;
		for (int index = 0; index < length - 1; index++) {
			String nestedField = fields[index];

			// get field type
			Class<?> nestedCls = getFieldType(nestedField, parentCls);
			// Matches when the declared type is List or a supertype of it, so a Collection-typed
			// field also takes this branch.
			if (nestedCls.isAssignableFrom(List.class)) {
				Class<?> memberCls = getCollectionMemberClass(parentCls, nestedField);
				path = path.getList(nestedField, memberCls).any();
				parentCls = memberCls;
			} else if (nestedCls.isAssignableFrom(Set.class)) {
				Class<?> memberCls = getCollectionMemberClass(parentCls, nestedField);
				path = path.getSet(nestedField, memberCls).any();
				parentCls = memberCls;
			} else if (nestedCls.isAssignableFrom(Map.class)) {
                List<Class<?>> memberClses = getMapMemberClass(parentCls, nestedField);
			    // Only Map<String,String> is accepted; any other key or value class gives a 1106
			    // bad request.
			    if (!String.class.equals(memberClses.get(0)) || !String.class.equals(memberClses.get(1))) {
                    throw new BadRequestException(l10nBundle.formatMessage("MAP_STRING_ONLY"), 1106); //$NON-NLS-1$
			    }
				mapPath = path.getMap(nestedField, String.class, String.class, StringPath.class);
				// Segments between the map and the last one are skipped by this break.
				break;
			} else {
				// Plain embedded or associated attribute; the next segment is looked up on its
				// class.
				path = path.get(nestedField, nestedCls);
				parentCls = nestedCls;
			}
		}

		return new PathInfo(path, mapPath);
	}

	/**
	 * For a collection-typed attribute, tests whether the converted value is a member of the
	 * collection. Element classes other than string, date, boolean, integer, double, long and enum
	 * give a 1175 bad request. Anything else, map entries included, becomes a substring match
	 * through getStringExpression.
	 */
	protected Predicate getContainsExpression(PathInfo pathInfo, String fieldName, String value) {
		PathBuilder<?> path = pathInfo.getPath();
		Class<?> parentCls = path.getType();

		Class<?> fieldClass;
		if (pathInfo.isMap()) {
			fieldClass = String.class;
		} else {
			fieldClass = getFieldType(fieldName, parentCls);
		}

		Predicate expression = null;
		if (fieldClass != null && Collection.class.isAssignableFrom(fieldClass)) {
			Class<?> memberCls = getCollectionMemberClass(parentCls, fieldName);
			if (QueryExpressionUtil.isStringClass(memberCls)) {
				expression = path.getCollection(fieldName, String.class).contains(resolveValue(value, String.class));
			} else if (QueryExpressionUtil.isDateClass(memberCls)) {
				expression = path.getCollection(fieldName, Date.class).contains(resolveValue(value, Date.class));
			} else if (QueryExpressionUtil.isBooleanClass(memberCls)) {
				expression = path.getCollection(fieldName, Boolean.class).contains(resolveValue(value, Boolean.class));
			} else if (QueryExpressionUtil.isIntegerClass(memberCls)) {
				expression = path.getCollection(fieldName, Integer.class).contains(resolveValue(value, Integer.class));
			} else if (QueryExpressionUtil.isDoubleClass(memberCls)) {
				expression = path.getCollection(fieldName, Double.class).contains(resolveValue(value, Double.class));
			} else if (QueryExpressionUtil.isLongClass(memberCls)) {
				expression = path.getCollection(fieldName, Long.class).contains(resolveValue(value, Long.class));
			} else if (QueryExpressionUtil.isEnumClass(memberCls)) {
				// The raw cast lets the enum resolver receive the concrete enum class it needs for
				// Enum.valueOf.
				Class<Enum> enumCls = (Class<Enum>) memberCls;
				expression = path.getCollection(fieldName, enumCls).contains(resolveValue(value, enumCls, Enum.class));
			} else {
				throw new BadRequestException(l10nBundle.formatMessage("UNKNOWN_DATA_TYPES", fieldName), //$NON-NLS-1$
						1175);
			}
		} else {
			// treat as string
			expression = getStringExpression(pathInfo, fieldName, FunctionType.CONTAINS, value);
		}

		return expression;
	}

	/**
	 * Dispatches on the declared field class. Strings go through getStringExpression so that the
	 * collation strength applies, while dates, booleans, integers, doubles, longs and enums get
	 * typed paths and converted values. A field of any other class yields null. Conversion errors
	 * from the resolvers, such as Integer.valueOf on non-numeric text, are not caught here.
	 */
	private Predicate parseRelationalExpression(PathInfo pathInfo, String fieldName, FunctionType type, String value) {
		PathBuilder<?> path = pathInfo.getPath();
		Class<?> cls = path.getType();

		Predicate expression = null;
		Class<?> fieldCls;
		if (pathInfo.isMap()) {
			fieldCls = String.class;
		} else {
			fieldCls = getFieldType(fieldName, cls);
		}

		if (QueryExpressionUtil.isStringClass(fieldCls)) {
			expression = getStringExpression(pathInfo, fieldName, type, resolveValue(value, String.class));
		} else if (QueryExpressionUtil.isDateClass(fieldCls)) {
			DatePath<Date> leftPath = path.getDate(fieldName, Date.class);
			expression = compareDateExpressions(type, leftPath, resolveValue(value, Date.class));
		} else if (QueryExpressionUtil.isBooleanClass(fieldCls)) {
			BooleanPath leftPath = path.getBoolean(fieldName);
			expression = compareBooleanExpressions(type, leftPath, resolveValue(value, Boolean.class));
		} else if (QueryExpressionUtil.isIntegerClass(fieldCls)) {
			NumberPath<Integer> leftPath = path.getNumber(fieldName, Integer.class);
			expression = compareNumberExpressions(type, leftPath, resolveValue(value, Integer.class));
		} else if (QueryExpressionUtil.isDoubleClass(fieldCls)) {
			NumberPath<Double> leftPath = path.getNumber(fieldName, Double.class);
			expression = compareNumberExpressions(type, leftPath, resolveValue(value, Double.class));
		} else if (QueryExpressionUtil.isLongClass(fieldCls)) {
			NumberPath<Long> leftPath = path.getNumber(fieldName, Long.class);
			expression = compareNumberExpressions(type, leftPath, resolveValue(value, Long.class));
		} else if (QueryExpressionUtil.isEnumClass(fieldCls)) {
			Class<Enum> enumCls = (Class<Enum>) fieldCls;
			// The path is typed with the raw Enum class, while the value is converted with the
			// field's concrete enum class.
			EnumPath leftPath = path.getEnum(fieldName, Enum.class);
			expression = compareEnumExpressions(type, leftPath, resolveValue(value, enumCls, Enum.class));
		}

		return expression;
	}

	/**
	 * Enums support only EQ and NE; ordering functions give null.
	 */
	private Predicate compareEnumExpressions(AbstractExpressionVisitor.FunctionType type, EnumPath leftPath,
			Enum value) {
		switch (type) {
			case EQ:
				return leftPath.eq(value);

			case NE:
				return leftPath.ne(value);

			default:
				return null;
		}
	}

	/**
	 * For a map, the field name is used as a key of the map path, so attrs.color looks up the
	 * entry color; otherwise it names a plain string attribute.
	 */
	private StringPath resolveStringPath(PathInfo pathInfo, String fieldName) {
		StringPath fieldPath = null;
		if (pathInfo.isMap()) {
			fieldPath = pathInfo.getMapPath().get(fieldName);
		} else {
			fieldPath = pathInfo.getPath().getString(fieldName);
		}
		return fieldPath;
	}

	/**
	 * The six relational functions map one-to-one onto Querydsl date comparisons; any other type
	 * returns null.
	 */
	private Predicate compareDateExpressions(AbstractExpressionVisitor.FunctionType type, DatePath<Date> leftPath,
			Date value) {
		switch (type) {
			case EQ:
				return leftPath.eq(value);

			case NE:
				return leftPath.ne(value);

			case LT:
				return leftPath.lt(value);

			case LE:
				return leftPath.loe(value);

			case GT:
				return leftPath.gt(value);

			case GE:
				return leftPath.goe(value);

			default:
			    break;
		}

		return null;
	}

	/**
	 * Booleans support only EQ and NE; any other type returns null.
	 */
	private Predicate compareBooleanExpressions(AbstractExpressionVisitor.FunctionType type, BooleanPath leftPath,
			Boolean value) {
		switch (type) {
			case EQ:
				return leftPath.eq(value);

			case NE:
				return leftPath.ne(value);

			default:
			    break;
		}

		return null;
	}

	/**
	 * Same mapping as for dates, shared by Integer, Double and Long through the bound on E.
	 */
	private <E extends Number & Comparable<?>> Predicate compareNumberExpressions(AbstractExpressionVisitor.FunctionType type,
			NumberPath<E> leftPath, E value) {
		switch (type) {
			case EQ:
				return leftPath.eq(value);

			case NE:
				return leftPath.ne(value);

			case LT:
				return leftPath.lt(value);

			case LE:
				return leftPath.loe(value);

			case GT:
				return leftPath.gt(value);

			case GE:
				return leftPath.goe(value);

			default:
			    break;
		}

		return null;
	}

	final Class<?> getFieldType(String fieldName) {
		// Looks the field up on the root entity class.
		return getFieldType(fieldName, rootCls);
	}

	/**
	 * Lookup order is a declared field on the class or any superclass, then a public getX method,
	 * then a public isX method, and the first one not marked Transient supplies the type. A
	 * Transient field or getX ends the search and leads to the 1020 bad request, as does finding
	 * nothing.
	 */
	final Class<?> getFieldType(String fieldName, Class<?> parentCls) {
		boolean isTransient = false;

		Field field = getDeclaredField(fieldName, parentCls);
		if (null != field) {
		    if (!field.isAnnotationPresent(Transient.class))
		    {
		        return field.getType();
		    }
		    else
		    {
		        isTransient = true;
		    }
		}

		if (!isTransient)
		{
		    // getMethod sees public methods only, inherited ones included.
		    String getterName = "get" + StringUtils.capitalize(fieldName); //$NON-NLS-1$
		    try
		    {
		        Method m = parentCls.getMethod(getterName);
		        if (!m.isAnnotationPresent(Transient.class))
		        {
		            return m.getReturnType();
		        }
		        else
		        {
		            isTransient = true;
		        }
		    }
		    catch (NoSuchMethodException e)
		    {
		        // eat the exception
		    }
		}

		if (!isTransient)
		{
	        String getterName = "is" + StringUtils.capitalize(fieldName); //$NON-NLS-1$
	        try
	        {
	            Method m = parentCls.getMethod(getterName);
                if (!m.isAnnotationPresent(Transient.class))
                {
	                return m.getReturnType();
                }
	        }
	        catch (NoSuchMethodException e)
	        {
	            // eat the exception
	        }
		}

        throw new BadRequestException(l10nBundle.formatMessage("FIELD_INVALID_FOR_TARGET", fieldName), //$NON-NLS-1$
            1020, "specify a valid field"); //$NON-NLS-1$
	}

	/**
	 * Reads the single type argument of a generic collection field, for example Integer for
	 * List<Integer>. Raw types, and arguments that are not plain classes such as wildcards or type
	 * variables, are rejected.
	 */
	final Class<?> getCollectionMemberClass(Class<?> parentCls, String nestedField) {
		try {
			Field field = getDeclaredField(nestedField, parentCls);
			if (null == field) {
				throw new BadRequestException(l10nBundle.formatMessage("FIELD_INVALID_FOR_TARGET", nestedField), //$NON-NLS-1$
						1020, "specify a valid field"); //$NON-NLS-1$
			}
			Type genericFieldType = field.getGenericType();

			if (!(genericFieldType instanceof ParameterizedType)) {
				throw new ServerErrorException(l10nBundle.formatMessage("INVALID_COLLECTION", nestedField), //$NON-NLS-1$
						1102);
			}

			ParameterizedType pt = (ParameterizedType) genericFieldType;
			Type[] typeArgs = pt.getActualTypeArguments();
			if (typeArgs == null || typeArgs.length != 1 || !( typeArgs[0] instanceof Class)) {
				throw new ServerErrorException(l10nBundle.formatMessage("FIELD_INVALID_FOR_TARGET", nestedField), //$NON-NLS-1$
				        1102, "specify a valid field"); //$NON-NLS-1$
			}

			return (Class<?>) typeArgs[0];
		} catch (Exception e) {
			throw new ServerErrorException(l10nBundle.formatMessage("MISSING_FIELD_INFO", nestedField), //$NON-NLS-1$
					1102, e);
		}
	}

	/**
	 * Returns the key and value classes of a generic map field in declaration order, key at index
	 * 0 and value at index 1; constructSubResourcePath relies on that order.
	 */
	final List<Class<?>> getMapMemberClass(Class<?> parentCls, String nestedField) {
        try
        {
            List<Class<?>> types = new ArrayList<Class<?>>(2);

            Field field = getDeclaredField(nestedField, parentCls);
            if (null == field) {
                throw new BadRequestException(l10nBundle.formatMessage("FIELD_INVALID_FOR_TARGET", nestedField), //$NON-NLS-1$
                        1020, "specify a valid field"); //$NON-NLS-1$
            }
            Type genericFieldType = field.getGenericType();

            if (!(genericFieldType instanceof ParameterizedType)) {
                throw new ServerErrorException(l10nBundle.formatMessage("FIELD_NOT_MAP", nestedField), //$NON-NLS-1$
                        1020);
            }

            ParameterizedType pt = (ParameterizedType) genericFieldType;
            Type[] typeArgs = pt.getActualTypeArguments();
            if (typeArgs == null || typeArgs.length != 2 || !( typeArgs[0] instanceof Class) || !( typeArgs[1] instanceof Class)) {
                throw new ServerErrorException(l10nBundle.formatMessage("INVALID_MAP_FIELD", nestedField), //$NON-NLS-1$
                        1020);
            }

            for ( Type type : typeArgs )
            {
                types.add((Class<?>) type);
            }
            return types;
        } catch (Exception e) {
            throw new ServerErrorException(l10nBundle.formatMessage("MISSING_FIELD_INFO", nestedField), //$NON-NLS-1$
                    1020, e);
        }
	}

	/**
	 * Pops the innermost list and adds its folded result to the list below, creating a new bottom
	 * list if none remains. AND and OR chain every collected predicate, and IN is folded like OR.
	 * NOT negates only the first collected predicate and adds nothing when there is none. For any
	 * other type the popped list is discarded.
	 */
	@Override
	protected void closeFunction(Function function, AbstractExpressionVisitor.FunctionType type) {
		// Guards against a close that has no matching open.
		if (expressionStack.isEmpty()) {
			return;
		}

		List<Predicate> expressions = expressionStack.pop();
		BooleanBuilder bb;
		switch (type) {
			case AND:
				bb = new BooleanBuilder();
				for (Predicate predicate : expressions) {
					bb.and(predicate);
				}
				getCurrentExpressionList().add(bb);
				break;

			case IN:
			case OR:
				bb = new BooleanBuilder();
				for (Predicate predicate : expressions) {
					bb.or(predicate);
				}
				getCurrentExpressionList().add(bb);
				break;

			case NOT:
				if (expressions.isEmpty()) {
					return;
				}
				getCurrentExpressionList().add(expressions.get(0).not());
				break;

			default:
			    break;
		}
	}

	@Override
	protected void initFunction(Function function, AbstractExpressionVisitor.FunctionType type) {
		// Every function opens a fresh list, including ones whose list closeFunction later
		// discards.
		expressionStack.push(new ArrayList<Predicate>());
	}

	/**
	 * Walk up the parent hierarchy to find the field.
	 *
	 * @param fieldName
	 *            field name to find
	 * @param parentCls
	 *            parent class
	 * @return the field or null if not found.
	 */
	final Field getDeclaredField(String fieldName, Class<?> parentCls) {
		Class<?> thisCls = parentCls;
		// Walks up to Object, since Class.getDeclaredField sees only a class's own fields, private
		// ones included.
		while (thisCls != null) {
			try {
				return thisCls.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				thisCls = thisCls.getSuperclass();
			}
		}

		return null;
	}

	/**
	 * Returns the expression list from the top of the expression stack. If the stack is empty, it will be initialized
	 * with a new list.
	 *
	 * @return list of expressions
	 */
	protected List<Predicate> getCurrentExpressionList() {
		List<Predicate> expressions = null;
		if (expressionStack.isEmpty()) {
			expressions = new ArrayList<Predicate>();
			expressionStack.add(expressions);
		} else {
			expressions = expressionStack.lastElement();
		}
		return expressions;
	}

	private void initializeValueResolvers() {
		// String values pass through unchanged.
		valueResolvers.put(String.class, (v, t) -> v);
		// The numeric parsers throw NumberFormatException on malformed text, and nothing here
		// catches it.
		valueResolvers.put(Integer.class, (v, t) -> Integer.valueOf(v));
		valueResolvers.put(Double.class, (v, t) -> Double.valueOf(v));
		valueResolvers.put(Long.class, (v, t) -> Long.valueOf(v));
		valueResolvers.put(Date.class, (v, t) -> QueryExpressionUtil.parseDateValue(v));
		valueResolvers.put(Boolean.class, (v, t) -> Boolean.valueOf(v));
		// Enum.class is a shared key; the second argument carries the concrete enum class, and
		// Enum.valueOf needs the exact constant name.
		valueResolvers.put(Enum.class, (v, t) -> Enum.valueOf((Class<Enum>) t, v));
	}

	private <V> V resolveValue(String stringValue, Class<V> dataType) {
		// Single-type form, for types whose lookup key and target class are the same.
		return resolveValue(stringValue, dataType, dataType);
	}

	@SuppressWarnings("unchecked")
	private <V> V resolveValue(String stringValue, Class<? extends V> valueClass, Class<V> dataType) {
		ParameterValueResolver<V> resolver = (ParameterValueResolver<V>) valueResolvers.get(dataType);
		return resolver == null ? (V) stringValue : resolver.resolveValue(stringValue, valueClass);
	}

	/**
	 * Registers or replaces the converter for clazz; replacing Enum.class changes conversion for
	 * every enum field.
	 */
	public <V> void setParameterValueResolver(ParameterValueResolver<? extends V> resolver, Class<V> clazz) {
		valueResolvers.put(clazz, resolver);
	}

	/**
	 * Result of path construction: the entity path reached and, when the walk stopped at a map
	 * attribute, the map path whose keys name the compared entry.
	 */
	protected static class PathInfo {

		private PathBuilder<?> path;

		private MapPath<String, String, StringPath> mapPath;

		/**
		 * True exactly when a non-null map path was supplied.
		 */
		private boolean isMap;

		public PathInfo(PathBuilder<?> path, MapPath<String, String, StringPath> mapPath) {
			this.path = path;
			this.mapPath = mapPath;
			if (null != mapPath) {
				isMap = true;
			}
		}

		public PathBuilder<?> getPath() {
			return path;
		}

		public MapPath<String, String, StringPath> getMapPath() {
			return mapPath;
		}

		public boolean isMap() {
			return isMap;
		}
	}

}
