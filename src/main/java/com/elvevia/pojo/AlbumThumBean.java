/*
 * Stores an int tag and a title but exposes neither through any member.
 */
package com.elvevia.pojo;

public class AlbumThumBean {
	private int tag;
	private String title;
	public AlbumThumBean(int tag, String title) {
		super();
		this.tag = tag;
		this.title = title;
	}
	
}
