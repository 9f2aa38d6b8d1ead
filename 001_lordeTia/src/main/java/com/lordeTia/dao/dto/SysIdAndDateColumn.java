/*
 * Record pairing a required sysId with an optional date. Equality, hashing and ordering depend
 * only on sysId, so two values with the same sysId and different dates are equal and sort
 * together.
 */
package com.lordeTia.dao.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.util.Assert;

public record SysIdAndDateColumn(@NonNull String sysId, @Nullable Date dateColumn) implements Comparable<SysIdAndDateColumn> {

  public SysIdAndDateColumn {
    // Assert.notNull throws IllegalArgumentException, so a null sysId never reaches the comparison
    // methods.
    Assert.notNull( sysId, "SysId must not be null." );
  }

  @Override
  public boolean equals( Object o ) {
    if ( this == o ) return true;
    if ( o == null || getClass() != o.getClass() ) return false;
    SysIdAndDateColumn that = ( SysIdAndDateColumn ) o;
    return Objects.equals( sysId, that.sysId );
  }

  @Override
  public int hashCode() {
    return Objects.hashCode( sysId );
  }

  @Override
  public int compareTo( SysIdAndDateColumn o ) {
    // A null argument ranks below any value: compareTo(null) returns 1.
    if ( o == null ) {
      return 1;
    }
    return this.sysId().compareTo( o.sysId() );
  }

  public int compareToIgnoreCase( SysIdAndDateColumn o ) {
    if ( o == null ) {
      return 1;
    }
    return this.sysId().compareToIgnoreCase( o.sysId() );
  }

  /**
   * Builds one dateless entry per id, keeping input order; a null id fails the constructor's
   * assertion.
   */
  public static List<SysIdAndDateColumn> createListOfSysIds( Collection<String> sysIds ) {
    List<SysIdAndDateColumn> result = new ArrayList<>( sysIds.size() );
    for ( String sysId : sysIds ) {
      result.add( new SysIdAndDateColumn( sysId, null ) );
    }
    return result;
  }

  @Override
  public @NonNull String toString() {
    // Prints the date as epoch milliseconds, or "-" when absent, e.g. "(abc, -)".
    return "(" + this.sysId + ", " + ( this.dateColumn != null ? this.dateColumn.getTime() : "-" ) + ")";
  }
}
