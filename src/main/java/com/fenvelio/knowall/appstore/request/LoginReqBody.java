/*
 * Login request body pairing a Device with a Bizinfo; fastjson takes the JSON keys device and
 * bizInfo from the getter names.
 */
package com.fenvelio.knowall.appstore.request;

import com.fenvelio.knowall.appstore.bean.Bizinfo;
import com.fenvelio.knowall.appstore.bean.Device;

public class LoginReqBody {
	private Device device;
	private Bizinfo bizInfo;

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Bizinfo getBizInfo() {
		return bizInfo;
	}

	public void setBizInfo(Bizinfo bizInfo) {
		this.bizInfo = bizInfo;
	}
}
