/*
 * A static-only helper; the private constructor stops instances from being created.
 */
package org.dorvilix.tools.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil {

	private TextUtil() {
	}

	/**
	 * 按字面分隔符拆分字符串（非正则），保留空字段，例如 "a=" 按 "=" 拆分得到 "a" 和 ""。
	 */
	public static String[] split(String text, String separator) {
		List<String> fields = new ArrayList<String>();
		int start = 0;
		int pos;
		// Each match closes one field, and the text after the last match is always added. So
		// "a==b" split on "=" gives "a", "", "b", and text with no separator gives one element.
		while ((pos = text.indexOf(separator, start)) != -1) {
			fields.add(text.substring(start, pos));
			start = pos + separator.length();
		}
		fields.add(text.substring(start));
		return fields.toArray(new String[fields.size()]);
	}
}
