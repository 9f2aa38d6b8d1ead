/*
 * Operand of type SOURCE_TABLE_COLUMN holding a column name, which must not be null, and printing
 * as the bare name.
 */
package com.lordeTia.dao.conditions;

import org.springframework.util.Assert;

public class SourceTableColumn implements Operand {

  private final String name;

  public SourceTableColumn(String name) {
    Assert.notNull(name, "Column name must not be null.");
    this.name = name;
  }

  @Override
  public OperandType getType() {
    return OperandType.SOURCE_TABLE_COLUMN;
  }

  @Override
  public String getValue() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
