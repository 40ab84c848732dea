/*
 * Copies a customer object's fields as strings. Every key is read with optString, so a missing one
 * gives an empty string and the factory never fails. Which of the name fields hold values is left
 * to the object sent.
 */
package com.elvevia.bin;

import org.json.JSONObject;

/**
 * The customer an application was made for. type is "baby", "wedding", "art", "travel" or
 * another kind.
 */
public class Customer {
	private String id;
	private String name;
	/**
	 * Kept as sent; a value outside the listed kinds is stored unchanged.
	 */
	private String type;
	private String babyName;
	private String boyName;
	private String girlName;
	private String parentName;
	private String avatar;

	public static Customer getCustomerFromJsonObject(JSONObject obj) {
		Customer customer = new Customer();
		customer.id = obj.optString("_id");
		customer.name = obj.optString("name");
		customer.type = obj.optString("type");
		customer.babyName = obj.optString("babyName");
		customer.boyName = obj.optString("boyName");
		customer.girlName = obj.optString("girlName");
		customer.parentName = obj.optString("parentName");
		customer.avatar = obj.optString("avatar");
		return customer;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getBabyName() {
		return babyName;
	}

	public String getBoyName() {
		return boyName;
	}

	public String getGirlName() {
		return girlName;
	}

	public String getParentName() {
		return parentName;
	}

	public String getAvatar() {
		return avatar;
	}
}
