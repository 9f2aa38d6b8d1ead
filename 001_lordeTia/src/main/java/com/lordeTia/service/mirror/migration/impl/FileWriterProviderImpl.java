/*
 * Resolves a FileWriterDelegate from the Spring application context by the bean name
 * embeddedFileWriterDelegate, repeating the lookup on every get() call.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.service.mirror.migration.FileWriterDelegate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class FileWriterProviderImpl implements FileWriterProvider {

  @Autowired
  private ApplicationContext applicationContext;

  @Override
  public FileWriterDelegate get() {
    return applicationContext.getBean("embeddedFileWriterDelegate", FileWriterDelegate.class);
  }
}
