/*
 * Operand of type TARGET_TABLE_COLUMN holding a non-null column name; toString adds the "target."
 * prefix, so the column prints as, for example, target.id.
 */
package com.lordeTia.dao.conditions;

import org.springframework.util.Assert;

public class TargetTableColumn implements Operand {

  private final String name;

  public TargetTableColumn(String name) {
    Assert.notNull(name, "Column name must not be null.");
    this.name = name;
  }

  @Override
  public OperandType getType() {
    return OperandType.TARGET_TABLE_COLUMN;
  }

  @Override
  public String getValue() {
    return name;
  }

  @Override
  public String toString() {
    return "target." + name;
  }
}
