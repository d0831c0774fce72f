/*
 * Holds the device description as plain String getter and setter pairs: deviceid, imei, mac, imsi,
 * mobile, network type, OS, model number, screen resolution and CPU.
 */
package com.fenvelio.knowall.appstore.bean;

public class Device {
	/**
	 * Every field is a String that starts as null. Nothing here checks, trims or formats the
	 * values, so they are kept exactly as set.
	 */
	private String deviceid;
	private String imei;
	private String mac;
	private String imsi;
	private String mobile;
	private String netType;
	private String os;
	private String modelNo;
	private String resolution;
	private String cpu;

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNetType() {
		return netType;
	}

	public void setNetType(String netType) {
		this.netType = netType;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getModelNo() {
		return modelNo;
	}

	public void setModelNo(String modelNo) {
		this.modelNo = modelNo;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}
}
