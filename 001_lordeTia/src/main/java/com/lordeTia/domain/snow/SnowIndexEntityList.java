/*
 * Turns index entities into an Indexes DTO, one Index per entity in list order. Each Index is
 * named by the entity id as text, or null before an id is assigned, and carries the column names
 * from getNames.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.util.collections.StringList;

import java.util.LinkedList;

public class SnowIndexEntityList extends LinkedList<SnowIndexEntity> {
	
	public Indexes toDtoList() {
		Indexes indexes = new Indexes();

		for (SnowIndexEntity snowIndexEntity : this) {
			String indexName = null;
			if (snowIndexEntity.getEntityId() != null) {
				indexName = snowIndexEntity.getEntityId().toString();
			}
			StringList columnNames = new SnowColumnEntityList(snowIndexEntity.getColumns()).getNames();
			indexes.add(new Index(indexName, columnNames));
		}

		return indexes;
	}
}
