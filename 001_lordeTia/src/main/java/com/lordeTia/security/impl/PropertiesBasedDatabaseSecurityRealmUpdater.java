/*
 * Switches the configured security realm to DATABASE by writing one user-defined config property
 * through the config service, inside a transaction, and returns the keys it wrote. supports
 * accepts only the DATABASE realm, and update never reads the settings argument.
 */
package com.lordeTia.security.impl;

import com.lordeTia.domain.identity.SecurityRealm;
import com.lordeTia.security.SecurityRealmSettings;
import com.lordeTia.security.SecurityRealmUpdater;
import com.lordeTia.service.config.ConfigProperties;
import com.lordeTia.service.config.ConfigService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Set lordeTia security realm to database based login mechanism.
 */
@Component
public class PropertiesBasedDatabaseSecurityRealmUpdater implements SecurityRealmUpdater<SecurityRealmSettings> {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ConfigService configService;

  /**
   * When called through the Spring proxy, the config write commits or rolls back as one unit.
   */
  @Override
  @Transactional
  public List<String> update(final SecurityRealmSettings settings) {
    logger.info("Updating security realm to {}", SecurityRealm.DATABASE);

    // A new, empty property set, so the write carries only the realm key and no other settings.
    final ConfigProperties props = new ConfigProperties();
    // The stored value is the enum's toString under the key lordeTia.securityRealm.
    props.setNonNullString("lordeTia.securityRealm", SecurityRealm.DATABASE.toString());
    configService.createOrUpdatePropertiesUserDefined(props);

    logger.info("Security realm updated.");
    // Returns the written keys, which here are only lordeTia.securityRealm.
    return props.getKeys();
  }

  @Override
  public boolean supports(final Object type) {
    // Identity check against the enum constant; any other realm or null returns false.
    return type == SecurityRealm.DATABASE;
  }
}
