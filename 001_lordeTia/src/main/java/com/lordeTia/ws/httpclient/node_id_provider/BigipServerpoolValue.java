package com.lordeTia.ws.httpclient.node_id_provider;

import com.lordeTia.ws.httpclient.NodeId;

/**
 * Helper class to extract information from the BIGipServerpool cookie value.
 */
public class BigipServerpoolValue {

	/**
	 * Tells whether the BIG-IP cookie value is in a form that doesn't identify a specific server node.
	 *
	 * @param nodeId BIG-IP cookie value
	 *
	 * @return true if the value is known, contains no dot character and doesn't start with "rd"
	 */
	public static boolean isEncryptedBigIp(final NodeId nodeId) {
		// Null or unknown ids never count as encrypted.
		if (null == nodeId || nodeId.isUnknown()) {
			return false;
		}

		final String value = nodeId.toString();
		// Only values with no '.' and no "rd" prefix are treated as encrypted.
		return (value != null) && value.indexOf('.') == -1 && !value.startsWith("rd");
	}


}
