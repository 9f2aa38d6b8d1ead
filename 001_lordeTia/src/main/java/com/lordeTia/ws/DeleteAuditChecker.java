package com.lordeTia.ws;

/**
 * Used to determine whether deletes are audited in table.
 */
public interface DeleteAuditChecker {

  /**
   * Checks whether deletes for {@code tableName} are audited or not.
   *
   * @param tableName
   * @return the reason whether deletes are audited or not
   */
  Audited check(String tableName);

  /**
   * Reason behind a check result. isSuccess() is true only for the two YES constants; the rest get
   * false through the no-argument constructor.
   */
  enum Audited {

    YES_IS_IN_LIST_OF_AUDITED_SYSTEM_TABLES(true),

    YES_HAS_AUDIT_CHECKBOX_CHECKED(true),

    NO_HAS_NO_AUDIT_FLAG,

    NO_IS_IGNORED,

    NO_NOT_LISTED_IN_AUDITED_SYSTEM_TABLES,

    ONLY_INDIVIDUAL_RECORDS_FROM_FROM;

    private final boolean success;

    Audited(boolean success) {
      this.success = success;
    }

    Audited() {
      this(false);
    }

    public boolean isSuccess() {
      return success;
    }
  }
}
