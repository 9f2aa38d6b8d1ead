package com.lordeTia.service.synchronization.validation.configuration;

/**
 * ConfigurationTester is responsible for testing settings of any synchronization.
 */
public interface ConfigurationTester {

  /**
   * Tests the settings of any synchronization. The synchronization settings do not need to be saved in the mirror
   * database.
   */
  void test(ConfigurationInfo configurationInfo);

}
