/*
 * Plain getter and setter pairs for the five head fields, all left at their defaults until set.
 */
package com.fenvelio.knowall.appstore.bean;

/** The envelope head: status and message of a reply; session id, time stamp and signature of a request. */
public class Head {
	/**
	 * st is 0 until set. Data.toString prints it together with i.
	 */
	private int st;
	private String msg;
	private String i;
	private long tm;
	private String sign;

	public int getSt() {
		return st;
	}

	public void setSt(int st) {
		this.st = st;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getI() {
		return i;
	}

	public void setI(String i) {
		this.i = i;
	}

	public long getTm() {
		return tm;
	}

	public void setTm(long tm) {
		this.tm = tm;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}
}
