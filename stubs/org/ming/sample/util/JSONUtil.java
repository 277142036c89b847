// Stand-in for the outside org.ming.sample.util package, which cannot be had: JSON handed on to Jackson.
package org.ming.sample.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONUtil() {
	}

	public static <T> T jsonToObj(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
