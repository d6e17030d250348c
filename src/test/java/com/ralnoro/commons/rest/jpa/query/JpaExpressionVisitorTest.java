/*
 * Checks that JpaExpressionVisitor turns Function trees over UserAccount into Querydsl predicates.
 * Most checks compare the predicate's text; date checks compare it with predicates built by hand.
 * Within a test one visitor is reused, so each check visits and then reads getFilter. Error cases
 * use their own visitor and check the exception's class, code and message.
 */
package com.ralnoro.commons.rest.jpa.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.PathBuilder;
import com.ralnoro.commons.expr.Function;
import com.ralnoro.commons.rest.collections.query.AbstractExpressionVisitor.Strength;
import com.ralnoro.commons.rest.exceptions.http.BadRequestException;
import com.ralnoro.commons.rest.exceptions.http.HttpException;
import com.ralnoro.commons.rest.exceptions.http.ServerErrorException;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

class JpaExpressionVisitorTest {

	/**
	 * JUnit Jupiter makes a new test instance for each test method by default, so every test
	 * starts with a fresh visitor, though a test may replace it.
	 */
	private JpaExpressionVisitor<UserAccount> visitor = new JpaExpressionVisitor<>(UserAccount.class);

	private static Function f(String name, Object... arguments) {
		return new Function(name, arguments);
	}

	private Predicate visit(Function function) {
		visitor.visit(function);
		return visitor.getFilter();
	}

	private String filter(Function function) {
		return visit(function).toString();
	}

	/**
	 * Builds its own visitor, so a strength or other state set on the shared visitor cannot change
	 * the outcome; the hint is not checked here.
	 */
	private void assertError(Class<? extends HttpException> cls, int code, String message, Function function) {
		HttpException e = assertThrows(cls, () -> new JpaExpressionVisitor<>(UserAccount.class).visit(function));
		assertEquals(code, e.getCode());
		assertEquals(message, e.getMessage());
	}

	@Test
	void buildsFilterForEntity() {
		assertEquals("userAccount.name = Bob", filter(f("EQ", "name", "Bob")));
		// Once the filter has been read, reading it again is expected to give the false constant.
		assertEquals(Expressions.FALSE, visitor.getFilter());

		// The second argument replaces the default root alias, userAccount, with u.
		visitor = new JpaExpressionVisitor<>(UserAccount.class, "u");
		assertEquals("u.name = Bob", filter(f("eq", "name", "Bob")));
		// two filters side by side leave no single predicate
		visitor.visit(f("eq", "name", "Bob"));
		assertEquals("false", filter(f("eq", "name", "Ann")));

		// EQ above shows that names match whatever their case, but like is no FunctionType at all,
		// so code 1101 is thrown and the message keeps the name as given.
		assertError(BadRequestException.class, 1101, "The filter function like is not supported.",
		        f("like", "name", "B"));
	}

	@Test
	void comparesFields() {
		// Parallel arrays: index i pairs a function name with its operator and with dates[i].
		String[] functions = { "eq", "ne", "lt", "le", "gt", "ge" };
		String[] operators = { "=", "!=", "<", "<=", ">", ">=" };
		PathBuilder<UserAccount> root = new PathBuilder<>(UserAccount.class, "userAccount");
		DatePath<Date> created = root.getDate("created", Date.class);
		Date instant = Date.from(Instant.parse("2024-05-01T10:15:30Z"));
		// Dates are compared as predicate objects, not as text, so the check does not depend on
		// how Date prints in the default time zone.
		Predicate[] dates = { created.eq(instant), created.ne(instant), created.lt(instant), created.loe(instant),
		        created.gt(instant), created.goe(instant) };
		for (int i = 0; i < functions.length; i++) {
			assertEquals("userAccount.name " + operators[i] + " Bob", filter(f(functions[i], "name", "Bob")));
			assertEquals("userAccount.age " + operators[i] + " 30", filter(f(functions[i], "age", "30")));
			assertEquals(dates[i], visit(f(functions[i], "created", "2024-05-01T10:15:30Z")));
		}
		assertEquals("userAccount.visits = 7", filter(f("eq", "visits", "7")));
		assertEquals("userAccount.balance > 2.5", filter(f("gt", "balance", "2.5")));
		// Text without a T is expected to mean midnight UTC of that day, so 2024-05-01 becomes
		// 2024-05-01T00:00:00Z.
		assertEquals(created.eq(Date.from(Instant.parse("2024-05-01T00:00:00Z"))),
		        visit(f("eq", "created", "2024-05-01")));
		assertEquals("userAccount.admin = true", filter(f("eq", "admin", "true")));
		assertEquals("userAccount.status != LOCKED", filter(f("ne", "status", "LOCKED")));
		// An ordering comparison on a boolean field is expected to give the false predicate rather
		// than an error.
		assertEquals("false", filter(f("lt", "admin", "true")));
	}

	@Test
	void matchesText() {
		assertEquals("startsWith(userAccount.name,Bo)", filter(f("startswith", "name", "Bo")));
		assertEquals("endsWith(userAccount.name,ob)", filter(f("endswith", "name", "ob")));
		assertEquals("contains(userAccount.name,o)", filter(f("contains", "name", "o")));

		visitor.setStrength(Strength.PRIMARY);
		// Under PRIMARY both the field and the value are lowercased, so BO becomes bo.
		assertEquals("startsWith(lower(userAccount.name),bo)", filter(f("startswith", "name", "BO")));
		// Equality under PRIMARY keeps the exact match and adds a lowercase one; Ärger becomes
		// ärger, so letters beyond ASCII are lowercased too.
		assertEquals("userAccount.name = Ärger || lower(userAccount.name) = ärger", filter(f("eq", "name", "Ärger")));

		// A primitive field is named by its primitive type, int, in the message.
		assertError(BadRequestException.class, 1105, "The field age of type int cannot be compared as text.",
		        f("startswith", "age", "3"));
	}

	@Test
	void findsValueInCollection() {
		// On a collection, contains tests membership of the whole value, not a substring; enum
		// members work the same way.
		assertEquals("red in userAccount.tags", filter(f("contains", "tags", "red")));
		assertEquals("ACTIVE in userAccount.statuses", filter(f("contains", "statuses", "ACTIVE")));

		// Elements of a nested class are refused as a request fault (1175), while the raw List
		// aliases is a server fault (1102).
		assertError(BadRequestException.class, 1175,
		        "The members of the collection addresses are of a type that cannot be filtered.",
		        f("contains", "addresses", "Paris"));
		assertError(ServerErrorException.class, 1102, "The type of the field aliases cannot be read.",
		        f("contains", "aliases", "Bob"));
	}

	@Test
	void matchesNullAndBlank() {
		assertEquals("userAccount.name is null", filter(f("isnull", "name")));
		assertEquals("empty(trim(userAccount.name))", filter(f("blank", "name")));
		// A dotted path into a Map becomes a get on the key, color.
		assertEquals("userAccount.attributes.get(color) is null", filter(f("isnull", "attributes.color")));
	}

	@Test
	void combinesFilters() {
		assertEquals("userAccount.name = Bob && userAccount.age > 30",
		        filter(f("and", f("eq", "name", "Bob"), f("gt", "age", "30"))));
		assertEquals("userAccount.name = Bob || !(userAccount.age > 30)",
		        filter(f("or", f("eq", "name", "Bob"), f("not", f("gt", "age", "30")))));
		assertEquals("userAccount.name = a || userAccount.name = b || userAccount.name = c",
		        filter(f("in", "name", "a", "b", "c")));
	}

	@Test
	void followsNestedPaths() {
		assertEquals("userAccount.address.city = Paris", filter(f("eq", "address.city", "Paris")));
		// Each collection step of a path is wrapped in any, so orders.items nests it twice.
		assertEquals("any(userAccount.orders).placed is null", filter(f("isnull", "orders.placed")));
		assertEquals("any(any(userAccount.orders).items).sku = X1", filter(f("eq", "orders.items.sku", "X1")));
		assertEquals("userAccount.attributes.get(color) = red", filter(f("eq", "attributes.color", "red")));

		// Only String-to-String maps pass; scores maps to Integer.
		assertError(BadRequestException.class, 1106, "Only maps from String to String can be filtered.",
		        f("eq", "scores.math", "1"));
	}

	@Test
	void looksUpFields() {
		// id comes from the superclass BaseEntity, while displayName and verified exist only as
		// getters.
		assertEquals("userAccount.id = 1", filter(f("eq", "id", "1")));
		assertEquals("userAccount.displayName = Bob", filter(f("eq", "displayName", "Bob")));
		assertEquals("userAccount.verified = true", filter(f("eq", "verified", "true")));

		assertError(BadRequestException.class, 1020, "Field nickname is not valid for this resource.",
		        f("eq", "nickname", "Bob"));
		// Uses the shared visitor directly, because assertError does not check the hint; password
		// is @Transient and is refused with code 1020.
		BadRequestException e = assertThrows(BadRequestException.class, () -> visitor.visit(f("eq", "password", "x")));
		assertEquals(1020, e.getCode());
		assertEquals("specify a valid field", e.getHint());
	}

	@Test
	void usesOwnValueResolver() {
		// The resolver ignores the text's content and returns its length, so abc resolves to 3 for
		// the Integer field age.
		visitor.setParameterValueResolver((value, cls) -> value.length(), Integer.class);
		assertEquals("userAccount.age = 3", filter(f("eq", "age", "abc")));
	}
}
