/*
 * Mutable holder of three AlbumCoverBean references, all set by the constructor and each
 * replaceable on its own through its setter.
 */
package com.elvevia.pojo;

/**
 * 封装一个相册的大缩略图数据
 * 
 */
public class AlbumBean {
	private AlbumCoverBean firstCover;
	private AlbumCoverBean secondCover;
	private AlbumCoverBean thirdCover;
	/**
	 * Arguments are stored as given, in first, second, third order, with no null check or copying,
	 * so callers share the same cover objects.
	 */
	public AlbumBean(AlbumCoverBean firstCover, AlbumCoverBean secondCover,
			AlbumCoverBean thirdCover) {
		super();
		this.firstCover = firstCover;
		this.secondCover = secondCover;
		this.thirdCover = thirdCover;
	}
	public AlbumCoverBean getFirstCover() {
		return firstCover;
	}
	public void setFirstCover(AlbumCoverBean firstCover) {
		this.firstCover = firstCover;
	}
	public AlbumCoverBean getSecondCover() {
		return secondCover;
	}
	public void setSecondCover(AlbumCoverBean secondCover) {
		this.secondCover = secondCover;
	}
	public AlbumCoverBean getThirdCover() {
		return thirdCover;
	}
	public void setThirdCover(AlbumCoverBean thirdCover) {
		this.thirdCover = thirdCover;
	}
	
}
