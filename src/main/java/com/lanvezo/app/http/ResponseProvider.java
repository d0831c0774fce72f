/*
 * Declares one method that supplies a BestvHttpResponse to callers.
 */
package com.lanvezo.app.http;

import com.lanvezo.app.bean.BestvHttpResponse;

public interface ResponseProvider {
	BestvHttpResponse getResponse();
}
