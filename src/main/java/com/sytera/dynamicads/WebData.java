/*
 * One name/value pair that WebAccess.sendRequest URL-encodes into a form body.
 */
package com.sytera.dynamicads;

public class WebData {

	public String name;
	public String value;

	public WebData(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
