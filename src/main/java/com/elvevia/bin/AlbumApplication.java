package com.elvevia.bin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application this build shows: its shop, customer and album. type is "public" or
 * "private"; application is the slug used in app/<application> URLs.
 */
public class AlbumApplication {
	private String id;
	private String application;
	private String name;
	private String type;
	private Shop shop;
	private Customer customer;
	private Album album;

	/**
	 * shop, customer and album are required; a reply missing one throws.
	 */
	public static AlbumApplication getAlbumApplicationFromJsonObject(JSONObject obj) throws JSONException {
		AlbumApplication app = new AlbumApplication();
		app.id = obj.optString("_id");
		app.application = obj.optString("application");
		app.name = obj.optString("name");
		app.type = obj.optString("type");
		app.shop = Shop.getShopFromJsonObject(obj.getJSONObject("shop"));
		app.customer = Customer.getCustomerFromJsonObject(obj.getJSONObject("customer"));
		app.album = Album.getAlbumFromJsonObject(obj.getJSONObject("album"));
		return app;
	}

	public String getId() {
		return id;
	}

	public String getApplication() {
		return application;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Shop getShop() {
		return shop;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public Customer getCustomer() {
		return customer;
	}

	public Album getAlbum() {
		return album;
	}
}
