/*
 * Gives the local temporary folder for attachments, with gzipped files looked up by sys_id and an
 * ungzipped subfolder.
 */
package com.lordeTia.service.mirror.attachment;

import java.io.File;

public interface AttachmentTmpDirectory {

    String getAbsolutePath();

    File getAsFile();

    File getGzippedFileBySysId(String attachmentSysId);

    String getUngzippedDirAbsolutePath();

}
