package com.lordeTia.ws.spi;

import com.lordeTia.ws.requests.AbstractRequest;

/**
 * SPI for domain implementation to provide a database id for query
 * for type of request.
 */
public interface ReadReplicaProvider {

    /**
     * @param request request to be queried
     * @return dbId
     */
    String get(AbstractRequest request);
}
