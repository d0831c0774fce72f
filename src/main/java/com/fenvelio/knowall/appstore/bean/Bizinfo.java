/*
 * Holds source, curpkg, version code, version name and channel as plain getter and setter pairs.
 * versionCode is an int that stays 0 until set; the other fields stay null.
 */
package com.fenvelio.knowall.appstore.bean;

public class Bizinfo {
	private String source;
	private String curpkg;
	private int versionCode;
	private String versionName;
	private String channel;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCurpkg() {
		return curpkg;
	}

	public void setCurpkg(String curpkg) {
		this.curpkg = curpkg;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}
}
