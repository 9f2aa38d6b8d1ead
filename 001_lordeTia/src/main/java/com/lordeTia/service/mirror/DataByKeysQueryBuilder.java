/*
 * Builds an encoded query that matches records by a comma-separated list of keys, using one prefix
 * per key part.
 */
package com.lordeTia.service.mirror;

import java.util.List;

public interface DataByKeysQueryBuilder {
  String buildSncEncodedQuery(List<String> prefixes, String commaSeparatedKeys);
}
