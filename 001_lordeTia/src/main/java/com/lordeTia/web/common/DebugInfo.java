/*
 * Static helpers that move a "key=val" debug string from the session into a request attribute, and
 * parse strings of "key=value" pairs back into a map.
 */
package com.lordeTia.web.common;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

public class DebugInfo {

	public static final String REQUEST_ATTRIBUTE = "smDebugInfo";
	public static final String KEY_DEBUG_INFO_AFTER_SYNC_CREATED = "LordeTiaDebugInfoAfterSyncCreated";
	
	public static void storeInSession(HttpServletRequest request, String attrName, String key, String val) {
		// getSession() creates a session if none exists, and the call replaces any earlier value
		// under the same name.
		request.getSession().setAttribute(attrName, key + "=" + val);
	}
	
	public static void loadFromSession(HttpServletRequest request, String attrName) {
		if(request == null) return;
		// getSession(false) avoids creating a session just to read it. A null request, session or
		// value leaves the request unchanged.
		HttpSession session = request.getSession(false);
		if(session == null) return;
		Object value = session.getAttribute(attrName);
		if(value == null) return;
		request.setAttribute(REQUEST_ATTRIBUTE, value.toString());
	}
	
	/**
	 * Strips HTML comment markers, then splits on ";" and on the first "=". For example, "<!--
	 * a=1;b=x=y;c -->" gives a=1 and b=x=y, while c is dropped for having no "=". Parts are not
	 * trimmed, and a repeated key keeps its last value.
	 */
	public static Map<String, String> parse(String text){
		text = text.replaceAll("<!--", "").replaceAll("-->", "").trim();
		String[] split = text.split(";");
		Map<String, String> map = new HashMap<>();
		for (String chunk : split) {
			String[] keyVal = chunk.split("=", 2);
			if (keyVal.length < 2) continue;
			map.put(keyVal[0], keyVal[1]);
		}
		return map;
	}
}
