/*
 * Sample entity for the tests. It holds scalars, a primitive, an enum, typed and raw collections,
 * nested classes, two maps, an inherited id, a @Transient field and two getter-only properties.
 */
package com.ralnoro.commons.rest.jpa.query;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Transient;

/**
 * The sample entity that the tests and the example filter.
 */
@SuppressWarnings({ "unused", "rawtypes" })
public class UserAccount extends BaseEntity {

	public enum Status { ACTIVE, LOCKED }

	private String name;
	private int age;
	private Long visits;
	private Double balance;
	private Date created;
	private boolean admin;
	private Status status;
	private List<String> tags;
	private Set<Status> statuses;
	private List<Address> addresses;
	// Raw List: the tests expect its unreadable member type to fail as a server error.
	private List aliases;
	private Address address;
	private List<Order> orders;
	private Map<String, String> attributes;
	private Map<String, Integer> scores;
	@Transient
	private String password;

	public String getDisplayName() {
		return name;
	}

	public boolean isVerified() {
		return true;
	}

	public static class Address {
		private String city;
	}

	public static class Order {
		private Date placed;
		private List<Item> items;
	}

	public static class Item {
		private String sku;
	}
}

class BaseEntity {
	private Long id;
}
