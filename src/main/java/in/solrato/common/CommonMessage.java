/*
 * Holds one feed item: trimmed strings for description, link, thumbnail and image, two display
 * flags, a selection flag and a decoded image bitmap. It is serializable, but the bitmap is
 * transient, so a deserialized message has no bitmap until one is set again. Messages are ordered
 * by their image string.
 */
package in.solrato.common;

import android.graphics.Bitmap;

import java.io.Serializable;

public class CommonMessage implements Comparable<CommonMessage>,
Serializable {
	private String description;
	private String link;
	private String thumbnail;
	private boolean showedThumbnail;
	private boolean showedImage;
	private transient Bitmap imageBitmap;
	
	private String image;

	private boolean select = true;


	public Bitmap getImageBitmap() {
		return imageBitmap;
	}


	public void setImageBitmap(Bitmap imageBitmap) {
		this.imageBitmap = imageBitmap;
	}


	public boolean isShowedImage() {
		return showedImage;
	}


	public void setShowedImage(boolean showedImage) {
		this.showedImage = showedImage;
	}


	public boolean isShowedThumbnail() {
		return showedThumbnail;
	}


	public void setShowedThumbnail(boolean showedThumbnail) {
		this.showedThumbnail = showedThumbnail;
	}


	public String getThumbnail() {
		return thumbnail;
	}


	/**
	 * The string setters trim their argument, so passing null throws NullPointerException.
	 */
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail.trim();
	}


	public String getImage() {
		return image;
	}


	public void setImage(String l_image) {
		this.image = l_image.trim();
	}


	public String getLink() {
		return link;
	}


	public void setLink(String link) {
		this.link = link.trim();
	}


	public boolean isSelect() {
		return select;
	}


	public void setSelect(boolean select) {
		this.select = select;
	}


	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description.trim();
	}

	@Override
	public int compareTo(CommonMessage another) {
		if (another == null)
			return 1;
		// A message with no image sorts as the smallest.
		if (another.image == null)
			return image == null ? 0 : 1;
		if (image == null)
			return -1;


		// The reversed comparison gives descending order. With images "b" and "a",
		// "a".compareTo("b") is negative, so "b" sorts first.
		return another.image.compareTo(image);
	}
}
