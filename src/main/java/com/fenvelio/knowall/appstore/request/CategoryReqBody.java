/*
 * Request body carrying a single type string.
 */
package com.fenvelio.knowall.appstore.request;

public class CategoryReqBody {
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
