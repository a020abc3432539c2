/*
 * Collects multipart form fields by name, keeping every value of a repeated name in arrival order.
 */
package com.cybevex.upload.core.smartupload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * multipart表单中的普通字段
 */
public class Request {

	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	/**
	 * A name's first value creates its list; later values are appended to it.
	 */
	void putParameter(String name, String value) {
		List<String> values = parameters.get(name);
		if(values == null) {
			values = new ArrayList<String>();
			parameters.put(name, values);
		}
		values.add(value);
	}

	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		return values == null ? null : values.get(0);
	}

	public String[] getParameterValues(String name) {
		List<String> values = parameters.get(name);
		// Builds a new array on each call; an unknown name yields null, as in getParameter.
		return values == null ? null : values.toArray(new String[values.size()]);
	}
}
