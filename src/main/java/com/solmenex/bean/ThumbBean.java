package com.solmenex.bean;

/**
 * A picture on the device: its thumbnail path and the full file path. Two beans are the same
 * picture when their full file paths are equal, whatever their thumbnails.
 */
public class ThumbBean {
	private int imageId;
	private String image_path;
	private String large_image_path;

	public ThumbBean(int imageId, String image_path, String large_image_path) {
		this.imageId = imageId;
		this.image_path = image_path;
		this.large_image_path = large_image_path;
	}

	public String getImage_path() {
		return image_path;
	}

	public String getLarge_image_path() {
		return large_image_path;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ThumbBean)) {
			return false;
		}
		String other = ((ThumbBean) o).large_image_path;
		return large_image_path == null ? other == null : large_image_path.equals(other);
	}

	@Override
	public int hashCode() {
		return large_image_path == null ? 0 : large_image_path.hashCode();
	}
}
