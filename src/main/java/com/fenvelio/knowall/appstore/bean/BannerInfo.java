/*
 * Holds one banner's cover image, click type with its value, and title as plain getter and setter
 * pairs.
 */
package com.fenvelio.knowall.appstore.bean;

import java.io.Serializable;

public class BannerInfo implements Serializable {
	/**
	 * A fixed serialization version, so copies serialized by this class shape read back. Changing
	 * it makes stored older copies unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String coverimg;
	private String clicktype;
	private String value;
	private String title;

	public String getCoverimg() {
		return coverimg;
	}

	public void setCoverimg(String coverimg) {
		this.coverimg = coverimg;
	}

	public String getClicktype() {
		return clicktype;
	}

	public void setClicktype(String clicktype) {
		this.clicktype = clicktype;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
