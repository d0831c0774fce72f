package com.fenvelio.knowall.appstore.bean;

import java.util.List;

/** An app's detail; publishtime is in Unix seconds. */
public class AppInfo {
	private String apk;
	private String name;
	private String description;
	private List<String> screenshots;
	private String downnum;
	private String size;
	private Float score = 0f;
	private String slogourl;
	private String versionname;
	private long publishtime;
	private int versioncode;
	private String downurl;
	private int flag;

	public String getApk() {
		return apk;
	}

	public void setApk(String apk) {
		this.apk = apk;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getDownnum() {
		return downnum;
	}

	public void setDownnum(String downnum) {
		this.downnum = downnum;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Float getScore() {
		return score;
	}

	public void setScore(Float score) {
		this.score = score;
	}

	public String getSlogourl() {
		return slogourl;
	}

	public void setSlogourl(String slogourl) {
		this.slogourl = slogourl;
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

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getDownurl() {
		return downurl;
	}

	public void setDownurl(String downurl) {
		this.downurl = downurl;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}
}
