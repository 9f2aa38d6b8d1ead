/*
 * Node discovery requestor that sends a records query to a configured table and is picked for the
 * TABLE type. It fetches only the id column, so each request stays light, while the response still
 * reveals which node served it.
 */
package com.lordeTia.service.synchronization.validation.performance;

import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class SncServiceNodeDiscoveryRequestor implements NodeDiscoveryRequestor {

  /**
   * Also returned as the target name, so the target shown in results is the configured table
   * itself.
   */
  @Value("${lordeTia.settings.nodeDiscovery.tableToQuery}")
  private String tableToQuery;

  @Autowired
  @Qualifier("sncService")
  private SncService sncService;

  @Override
  public void sendRequestAndReceiveResponse() {
    // Sends an empty encoded query and discards the result; only the act of sending and receiving
    // matters to the discovery.
    sncService.getRecords(
        SncService.GetRecords.rawRecordsWithAllColumns(tableToQuery, new SncEncodedQuery(),
            1),
        MirrorColumns.of(MirrorColumn.getIdColumnDefinition()));
  }

  @Override
  public String getTargetName() {
    return tableToQuery;
  }

  @Override
  public boolean supports(NodeDiscoveryRequestorType type) {
    // Matches only TABLE, so this requestor is skipped for the page-based types.
    return type == NodeDiscoveryRequestorType.TABLE;
  }

}
