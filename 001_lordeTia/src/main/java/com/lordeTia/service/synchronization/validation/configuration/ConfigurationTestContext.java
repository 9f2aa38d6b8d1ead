/*
 * Extends the tester state with results that configuration steps pass on to later steps: web
 * service access, replication columns, record counts and the loaded synchronization. Most
 * accessors are package-private, so only classes in this package can read or write them. The
 * nested ReplicationColumns class decides which timestamp or custom column is preferred for
 * replication.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.validation.chain.tester.TesterContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ConfigurationTestContext
    extends TesterContext<ConfigurationInfo>
{

  /**
   * Null means not yet determined; isHasWsAccessOrIsUnknown treats that as access, so only an
   * explicit false means no access.
   */
  private Boolean hasWsAccess = null;
  /**
   * The default has no replication column, so hasReplicationColumn is false and getPreferred
   * returns "sys_created_on" until a step replaces it.
   */
  private ReplicationColumns replicationColumns = new ReplicationColumns(false, false, null, false);
  private Long countInSN;
  private Long countInSNowRegardlessEncQuery;
  private SynchronizationEntity sync;

  public ConfigurationTestContext(final ConfigurationInfo input, final int stepsCount) {
    super(input, stepsCount);
    // A null input skips the call; otherwise the input's mirror ids, wrapped as possibly empty
    // Optionals, and its delete type are passed to its fillInHiddenFields before any step runs.
    if (input != null) {
      input.fillInHiddenFields(Optional.ofNullable(this.getInput().getMirrorDbId()),
          Optional.ofNullable(this.getInput().getMirrorFsId()), this.getInput().getDeleteType());
    }
  }

  boolean isHasWsAccessOrIsUnknown() {
    return hasWsAccess == null || hasWsAccess;
  }

  void setHasWsAccess(final Boolean hasWsAccess) {
    this.hasWsAccess = hasWsAccess;
  }

  ReplicationColumns getReplicationColumns() {
    return replicationColumns;
  }

  void setReplicationColumns(final ReplicationColumns replicationColumns) {
    this.replicationColumns = replicationColumns;
  }

  Long getCountInSN() {
    return countInSN;
  }

  void setCountInSN(final Long countInSN) {
    this.countInSN = countInSN;
  }

  public SynchronizationEntity getSync() {
    return sync;
  }

  public void setSync(final SynchronizationEntity sync) {
    this.sync = sync;
  }

  Long getCountInSNowRegardlessEncQuery() {
    return countInSNowRegardlessEncQuery;
  }

  void setCountInSNowRegardlessEncQuery(final Long countInSNowRegardlessEncQuery) {
    this.countInSNowRegardlessEncQuery = countInSNowRegardlessEncQuery;
  }

  static class ReplicationColumns {

    private final boolean hasUpdatedOn;
    private final boolean hasCreatedOn;
    private final String customReplicationColumn;
    private final boolean customReplicationColumnExists;

    ReplicationColumns(final boolean hasUpdatedOn, final boolean hasCreatedOn, final String customReplicationColumn, final boolean customReplicationColumnExists) {
      this.hasUpdatedOn = hasUpdatedOn;
      this.hasCreatedOn = hasCreatedOn;
      // Null becomes an empty string, so getAllPossibleColumns can test isEmpty without a null
      // check.
      this.customReplicationColumn = customReplicationColumn != null ? customReplicationColumn : "";
      this.customReplicationColumnExists = customReplicationColumnExists;
    }

    /**
     * A custom column counts only through its exists flag, not through having a name.
     */
    boolean hasReplicationColumn() {
      return hasCreatedOn || hasUpdatedOn || hasCustomReplicationColumn();
    }

    boolean hasCustomReplicationColumn() {
      return customReplicationColumnExists;
    }

    /**
     * Priority is an existing custom column, then sys_updated_on, then sys_created_on as the
     * fallback even when neither timestamp flag is set. Example: name "u_col" with exists false
     * and hasUpdatedOn true gives "sys_updated_on".
     */
    public String getPreferred() {
      final String replicationColumn;
      if (hasCustomReplicationColumn()) {
        replicationColumn = customReplicationColumn;
      }
      else if (hasUpdatedOn) {
        replicationColumn = "sys_updated_on";
      }
      else {
        replicationColumn = "sys_created_on";
      }
      return replicationColumn;
    }

    /**
     * Always lists both timestamp columns, and also the custom name whenever one was given, even
     * if it does not exist; the example above gives three entries.
     */
    public List<String> getAllPossibleColumns() {
      final List<String> columns = new ArrayList<>(3);
      columns.add("sys_updated_on");
      columns.add("sys_created_on");
      if (!customReplicationColumn.isEmpty()) {
        columns.add(customReplicationColumn);
      }
      return columns;
    }

  }
}
