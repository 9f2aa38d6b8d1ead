/*
 * Takes the last four characters of a sharded table name as its shard number; shorter names come
 * back whole, and null stays null.
 */
package com.lordeTia.dto.snc.rotation;

import org.apache.commons.lang3.StringUtils;

public class ShardTableName {
	public static String getShardNumber(String shardedTableName) {
		return StringUtils.right(shardedTableName, 4);
	}
}
