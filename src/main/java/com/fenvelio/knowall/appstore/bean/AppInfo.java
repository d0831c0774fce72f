/*
 * Holds one app's detail by adding description, screenshot URLs, score, version name and publish
 * time to the list fields inherited from SimpleAppInfo. Every member is a plain getter and setter
 * pair.
 */
package com.fenvelio.knowall.appstore.bean;

import java.util.List;

/** An app's detail: the listed fields plus its description, screenshots and rating; publishtime is in Unix seconds. */
public class AppInfo extends SimpleAppInfo {
	private String description;
	private List<String> screenshots;
	/**
	 * The score starts at 0 rather than null, so an instance that never received a score still
	 * yields a number. A setter call with null can still clear it.
	 */
	private Float score = 0f;
	private String versionname;
	private long publishtime;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(List<String> screenshots) {
		this.screenshots = screenshots;
	}

	public Float getScore() {
		return score;
	}

	public void setScore(Float score) {
		this.score = score;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public long getPublishtime() {
		return publishtime;
	}

	public void setPublishtime(long publishtime) {
		this.publishtime = publishtime;
	}

}
