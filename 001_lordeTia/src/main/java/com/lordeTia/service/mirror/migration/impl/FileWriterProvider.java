/*
 * Supplies a FileWriterDelegate each time get() is called.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.service.mirror.migration.FileWriterDelegate;

public interface FileWriterProvider {

  FileWriterDelegate get();
}
