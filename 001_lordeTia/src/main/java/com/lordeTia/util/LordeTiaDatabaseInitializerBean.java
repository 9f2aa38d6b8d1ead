/*
 * Runs each injected DatabasePopulator over one JDBC connection after the bean is built, only when
 * database initialization has been turned on. Spring fills the list and the flag through the
 * setters before the @PostConstruct method, and execute lends the connection from the template's
 * data source.
 */
package com.lordeTia.util;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulator;

/**
 * Class to perform connecting to lordeTia DB and run the configured database
 * populators.
 *
 */
public class LordeTiaDatabaseInitializerBean extends JdbcTemplate implements InitializingBean {

  private List<DatabasePopulator> populators;
  
  /**
   * Defaults to false, so nothing is populated unless the flag is set to true.
   */
  private boolean databaseInitialize = false;
  
  @PostConstruct
  public void postConstruct() {
    if (databaseInitialize && populators != null) {
      // All populators share the single connection, in list order; one that throws stops the rest.
      execute((Connection con) -> {
        for (DatabasePopulator populator: populators) {
          populator.populate(con);
        }
        return null;
      });
    }
        
  }

  public void setDatabaseInitialize(boolean databaseInitialize) {
    this.databaseInitialize = databaseInitialize;
  }

  @Autowired
  public void setPopulators(List<DatabasePopulator> populators) {
    this.populators = populators;
  }
  
}
