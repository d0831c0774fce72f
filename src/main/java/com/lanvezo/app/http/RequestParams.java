/*
 * Collects string key/value pairs and renders them as HTTP name/value pairs, as a JSON object
 * string, or as the single value stored under "RAW". The type passed to the constructor is only
 * stored for callers to read back. Each key holds one value, and a later put replaces it.
 */
package com.lanvezo.app.http;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private HashMap<String, String> params = null;
	private int type = 0;
	public RequestParams(int type){
		this.type = type;
		params = new HashMap<String, String>();
	}
	public int getType(){
		return type;
	}
	public void put(String key, String value){
		if(params.containsKey(key)){
			params.remove(key);
		}
		params.put(key, value);
	}
	/**
	 * Returns null when empty. The order of the pairs follows HashMap iteration, which is
	 * unspecified.
	 */
	public NameValuePair[] toPairs(){
		if(params.size() < 1){
			return null;
		}
		NameValuePair[] pairs = null;
		try{
			pairs = new NameValuePair[params.size()];
			Set<Entry<String, String>> mapValues = params.entrySet();
			int i = 0;
			for (Iterator<Entry<String, String>> it = mapValues.iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String mapKey = entry.getKey();
				String mapValue = entry.getValue();
				pairs[i] = new BasicNameValuePair(mapKey, mapValue);
				i++;
			}
		}catch(Exception e){
			pairs = null;
		}
		return pairs;
	}
	public String toJson(){
		// An empty map gives "" rather than "{}".
		if(params.size() < 1){
			return "";
		}
		String value = "";
		try{
			Set<Entry<String, String>> mapValues = params.entrySet();
			for (Iterator<Entry<String, String>> it = mapValues.iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String mapKey = entry.getKey();
				String mapValue = entry.getValue();
				// Keys and values go in as JSON strings, quotes and backslashes escaped. For a=1,
				// b=2 the result is {"a":"1","b":"2"}, in map order.
				value += (MAPPER.writeValueAsString(String.valueOf(mapKey)) + ":"
						+ MAPPER.writeValueAsString(String.valueOf(mapValue)) + ",");
			}
			// Drops the trailing comma left by the loop before wrapping the entries in braces.
			value = "{" + value.substring(0,value.length()-1) + "}";
		}catch(Exception e){
		}
		return value;
	}
	/**
	 * Returns "" when no parameters exist at all, but returns null when parameters exist without a
	 * "RAW" key.
	 */
	public String getRaw(){
		if(params.size() < 1){
			return "";
		}
		String value = "";
		try{
			value = params.get("RAW");
		}catch(Exception e){
		}
		return value;
	}
}
