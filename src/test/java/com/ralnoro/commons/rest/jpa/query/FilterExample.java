package com.ralnoro.commons.rest.jpa.query;

import com.ralnoro.commons.expr.Function;

/**
 * Builds a filter over UserAccount and prints the Predicate that a JPA query would run.
 */
public class FilterExample {

	public static void main(String[] args) {
		JpaExpressionVisitor<UserAccount> visitor = new JpaExpressionVisitor<>(UserAccount.class);
		visitor.visit(new Function("and", new Function("eq", "name", "Bob"), new Function("gt", "age", "30"),
		        new Function("contains", "tags", "red")));
		System.out.println(visitor.getFilter());
	}
}
