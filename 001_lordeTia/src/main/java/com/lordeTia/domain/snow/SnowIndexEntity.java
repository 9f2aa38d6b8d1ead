/*
 * Stores an index as a JPA entity linked many-to-many with SnowColumnEntity.
 * SnowColumnEntity.indexes owns the link, and this entity is the inverse side. Ids come from a
 * shared table generator that reserves blocks of 10. The named query looks up index ids from
 * column ids, and getColumns exposes the linked columns through SnowColumnEntityListWrapper.
 */
package com.lordeTia.domain.snow;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Transient;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@Entity(name = "snowIndex")
@Table(name = "snowIndex")
@TableGenerator(name="sequenceGenerator_snowIndex",
	table="SEQUENCE_TABLE_GENERATOR",
	pkColumnName="SEQ_TABLE_NAME",
	pkColumnValue="SNOW_INDEX",
	valueColumnName="SEQ_NEXT_VALUE",
	initialValue = 1,
	allocationSize = 10)
@NamedQueries({
	// Joins through the columns' indexes association. There is no DISTINCT, so an index linked to
	// several of the given columns appears once for each of them.
	@NamedQuery(name = SnowIndexEntity.FIND_INDEX_IDS_BY_COLUMN_IDS, query =
		"SELECT idx.id FROM snowColumn col JOIN col.indexes idx WHERE col.id IN (:colIds)"),

})
public class SnowIndexEntity extends CommonEntity {


	public static final String FIND_INDEX_IDS_BY_COLUMN_IDS = "SnowIndex.findIndexIdsByColumnIds";

	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_snowIndex")
	private Long id;

	// This is the inverse side, so changing this list alone does not change the join rows. The
	// owning SnowColumnEntity.indexes must be updated too.
	@ManyToMany(mappedBy = SnowColumnEntity_.INDEXES)
	private List<SnowColumnEntity> columns = new LinkedList<>();

	@Override
	public Long getId() {
		return id;
	}

	public void setEntityId(Long id) {
		this.id = id;
	}

	// Returns a new wrapper around the live list on every call, so edits made through it change
	// this entity's columns.
	public SnowColumnEntityListWrapper getColumns() {
		return new SnowColumnEntityListWrapper(columns);
	}

	@Transient
	public Set<String> getColumnNames() {
		HashSet<String> names = new HashSet<>();

		for (SnowColumnEntity column : columns) {
			names.add(column.getName());
		}

		return names;
	}

	public void setColumns(List<SnowColumnEntity> columns) {
		this.columns = columns;
	}
}
