package com.galnevel.PathAwayPro;

import org.apache.commons.text.StringEscapeUtils;

public class EscapeUtils {
	/**
	 * Turns HTML character entities back into characters; tags are kept.
	 */
	public static String unescapeHtml(String html) {
		return StringEscapeUtils.unescapeHtml4(html);
	}
}
