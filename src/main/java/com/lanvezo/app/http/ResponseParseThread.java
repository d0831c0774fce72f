/*
 * Parses a server response on its own thread. When the HTTP code is 0, the body is non-empty and
 * the parsed code is 0, it saves the raw JSON in FavStore under the request url. Nothing is
 * reported back to the caller.
 */
package com.lanvezo.app.http;

import com.lanvezo.app.bean.BestvHttpResponse;
import com.lanvezo.app.bean.BestvHttpResponseParsed;
import com.lanvezo.app.data.FavStore;
import com.lanvezo.app.parser.ResponseParser;
import com.lanvezo.app.util.StringUtil;

/**
 * 数据解析线程类
 * 
 */
public class ResponseParseThread extends Thread {
	private BestvHttpResponse response = null;
	private String url = null;

	public ResponseParseThread(String url, BestvHttpResponse serverResponse) {
		this.url = url;
		this.response = serverResponse;
	}

	@Override
	public void run() {
		BestvHttpResponseParsed parsed = null;
		if (url != null && response != null && response.getHttpCode() == 0 && !StringUtil.isEmpty(response.getHttpResponseResult())) {
			String jsonResult = response.getHttpResponseResult();
			//解析json字符串
			parsed = ResponseParser.parse(jsonResult);
			// A parse failure is only logged to standard error, and nothing is saved.
			if (parsed == null){
				System.err.println("parsed jsonResult[" + jsonResult + "] return null");
			} else {
				if (parsed.getCode() == 0){
					FavStore.getInstance().saveResponse(url, jsonResult);
				}
			}
		}
	}
}
