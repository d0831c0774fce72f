/*
 * Holds one app entry of a list: a numeric id and version code, plus apk, name, size, downnum,
 * slogourl, introduction and downurl as text. AppInfo and VideoInfo extend it with more fields.
 */
package com.fenvelio.knowall.appstore.bean;

/** One app of a list; flag is the client-side download state. */
public class SimpleAppInfo {
	private int id;
	private String apk;
	private String name;
	/**
	 * size and downnum are strings, so they are shown as received and cannot be compared or added
	 * without parsing first.
	 */
	private String size;
	private String downnum;
	private String slogourl;
	private String introduction;
	/**
	 * versioncode is an int and is 0 until set. id follows the same rule.
	 */
	private int versioncode;
	private String downurl;
	private int flag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownnum() {
		return downnum;
	}

	public void setDownnum(String downnum) {
		this.downnum = downnum;
	}

	public String getSlogourl() {
		return slogourl;
	}

	public void setSlogourl(String slogourl) {
		this.slogourl = slogourl;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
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
