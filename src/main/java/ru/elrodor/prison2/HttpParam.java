package ru.elrodor.prison2;

/**
 * One form field of a request: its name and its value.
 */
public class HttpParam {

	private String key;
	private String value;

	public HttpParam(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
