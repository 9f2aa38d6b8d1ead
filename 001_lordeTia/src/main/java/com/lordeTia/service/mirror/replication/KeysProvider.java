/*
 * Obtains the Keys for one KeysRequest.
 */
package com.lordeTia.service.mirror.replication;

import com.lordeTia.dto.snc.Keys;

public interface KeysProvider {
    Keys getKeys(KeysRequest keysRequest);
}
