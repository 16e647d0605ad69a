/*
 * Holds a postal address as six mutable string parts with plain getters and setters; nothing is
 * checked, trimmed or joined. A setter takes any value, null included, and the matching getter
 * returns it as is, so the "" defaults hold only until a part is set.
 */
package com.bratatra.pixota.model;

/**
 * A postal address of a postcard recipient or phonebook contact; every part defaults to "".
 */
public final class Address {
	private String name = "";
	private String houseName = "";
	private String street = "";
	private String postalCode = "";
	private String city = "";
	private String country = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHouseName() {
		return houseName;
	}

	public void setHouseName(String houseName) {
		this.houseName = houseName;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
