/*
 * Lets an enum expose a lookup key, its name, and a display value set afterwards.
 */
package com.lordeTia.dao.filter;

public interface LocalizedEnum {
  public String getRbKey();
  
  public void setDisplayValue(String v);
  public String getDisplayValue();
  public String getEnumName();
}
