/*
 * Contract for storing an attachment chunk, given as bytes or a stream, keyed by sysId and
 * position.
 */
package com.lordeTia.ws.unmarshaller.generic.attachment;

import java.io.InputStream;

public interface AttachmentStorage {

	String store(final String sysId, final byte[] value, int position);

	String store(final String sysId, final InputStream inputStream, final int position);

}
