/*
 * Adds a cover image to the fields of an app entry.
 */
package com.fenvelio.knowall.appstore.bean;

public class VideoInfo extends SimpleAppInfo {
	private String coverimg;

	public String getCoverimg() {
		return coverimg;
	}

	public void setCoverimg(String coverimg) {
		this.coverimg = coverimg;
	}
}
