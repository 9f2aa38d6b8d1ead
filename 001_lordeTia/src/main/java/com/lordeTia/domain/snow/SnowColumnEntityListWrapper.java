/*
 * Gives a List view over a caller-supplied list of SnowColumnEntity, passing every standard List
 * call to that same list, and adds lookups and projections for column sets. The lookups scan in
 * list order and return the first match or null. The projections collect names, sysIds or indexes,
 * and each call builds a new collection. nextOrder derives the next column-mapping order from both
 * mapping references of every column. The wrapper holds no state other than the wrapped list, so
 * changes made through it and through the original list show up in both.
 */
package com.lordeTia.domain.snow;

import com.google.common.collect.Sets;
import com.lordeTia.domain.synchronization.ColumnMappingEntity;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.LinkedListStringStringList;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.springframework.util.ObjectUtils;

public class SnowColumnEntityListWrapper implements List<SnowColumnEntity> {

	/**
	 * The constructor stores the reference as given and does not copy it, so the caller's list and
	 * this wrapper share all elements.
	 */
	private final List<SnowColumnEntity> columns;

	public SnowColumnEntityListWrapper(List<SnowColumnEntity> columns) {
		this.columns = columns;
	}

	@Override
	public int size() {
		return columns.size();
	}

	@Override
	public boolean isEmpty() {
		return columns.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return columns.contains(o);
	}

	@Override
	public Iterator<SnowColumnEntity> iterator() {
		return columns.iterator();
	}

	@Override
	public Object[] toArray() {
		return columns.toArray();
	}

	@Override
	public <T>  T[] toArray(T[] a) {
		return columns.toArray(a);
	}

	@Override
	public boolean add(SnowColumnEntity snowColumnEntity) {
		return columns.add(snowColumnEntity);
	}

	@Override
	public boolean remove(Object o) {
		return columns.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return columns.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends SnowColumnEntity> c) {
		return columns.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends SnowColumnEntity> c) {
		return columns.addAll(index, c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return columns.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return columns.retainAll(c);
	}

	@Override
	public void clear() {
		columns.clear();
	}

	/**
	 * The comparison is delegated to the wrapped list, so the wrapper compares element by element
	 * against any List, its own wrapped list included.
	 */
	@Override
	public boolean equals(Object o) {
		return columns.equals(o);
	}

	@Override
	public int hashCode() {
		return columns.hashCode();
	}

	@Override
	public SnowColumnEntity get(int index) {
		return columns.get(index);
	}

	@Override
	public SnowColumnEntity set(int index, SnowColumnEntity element) {
		return columns.set(index, element);
	}

	@Override
	public void add(int index, SnowColumnEntity element) {
		columns.add(index, element);
	}

	@Override
	public SnowColumnEntity remove(int index) {
		return columns.remove(index);
	}

	@Override
	public int indexOf(Object o) {
		return columns.indexOf(o);
	}

	@Override
	public int lastIndexOf(Object o) {
		return columns.lastIndexOf(o);
	}

	@Override
	public ListIterator<SnowColumnEntity> listIterator() {
		return columns.listIterator();
	}

	@Override
	public ListIterator<SnowColumnEntity> listIterator(int index) {
		return columns.listIterator(index);
	}

	@Override
	public List<SnowColumnEntity> subList(int fromIndex, int toIndex) {
		return columns.subList(fromIndex, toIndex);
	}

	/**
	 * Keeps list order and duplicates, and sizes the result up front to the column count.
	 */
	public StringList getNames() {
		StringList names = new ArrayListStringStringList(size());
		for (SnowColumnEntity snowColumn : this) {
			names.add(snowColumn.getName());
		}

		return names;
	}

	/**
	 * Null columns and columns without a sysId are skipped. Order and duplicates are kept.
	 */
	public StringList getSysIds() {
		StringList sysIds = new LinkedListStringStringList();

		for (SnowColumnEntity snowColumn : this) {
			if (snowColumn != null && snowColumn.getSysId() != null) {
				sysIds.add(snowColumn.getSysId());
			}
		}

		return sysIds;
	}

	/**
	 * Applies the same filter as getSysIds but removes duplicates and keeps no order. The expected
	 * size is the column count, so the set does not resize while being filled.
	 */
	public Set<String> getSysIdsAsSet() {

		Set<String> sysIds = Sets.newHashSetWithExpectedSize(this.size());


		for (SnowColumnEntity snowColumn : this) {
			if (snowColumn != null && snowColumn.getSysId() != null) {
				sysIds.add(snowColumn.getSysId());
			}
		}

		return sysIds;
	}

	/**
	 * nullSafeEquals treats two nulls as equal, so a null sysId returns the first column whose
	 * sysId is also null.
	 */
	public SnowColumnEntity findBySysId(String sysId) {
		for (SnowColumnEntity column : this) {
			if (ObjectUtils.nullSafeEquals(column.getSysId(), sysId)) {
				return column;
			}

		}

		return null;
	}

	/**
	 * Matching is by sysId only, so the result is the element of this list that shares snowCol's
	 * sysId and need not be snowCol itself.
	 */
	public SnowColumnEntity findSnowColumnEntity(SnowColumnEntity snowCol) {
		for (SnowColumnEntity previousSnowCol : this) {
			if (ObjectUtils.nullSafeEquals(snowCol.getSysId(), previousSnowCol.getSysId())) {
				return previousSnowCol;
			}
		}

		return null;
	}

	/**
	 * Walks this list in order. A null sysIds set fails on the first contains call.
	 */
	public SnowColumnEntityList findBySysIds(Set<String> sysIds) {
		SnowColumnEntityList columns = new SnowColumnEntityList(new LinkedHashSet<>());

		for (SnowColumnEntity snowColumnEntity : this) {
			if (sysIds.contains(snowColumnEntity.getSysId())) {
				columns.add(snowColumnEntity);
			}
		}

		return columns;
	}

	/**
	 * A null name never matches, and null elements are passed over.
	 */
	public SnowColumnEntity findByName(String name) {
		for (SnowColumnEntity snowColumnEntity : this) {
			if (name != null && snowColumnEntity != null && name.equals(snowColumnEntity.getName())) {
				return snowColumnEntity;
			}
		}

		return null;
	}

	/**
	 * Compares against getEntityId of each column. A null id returns null without a match.
	 */
	public SnowColumnEntity findById(Long id) {
		for (SnowColumnEntity snowColumnEntity : this) {
			if (id != null && snowColumnEntity != null && id.equals(snowColumnEntity.getEntityId())) {
				return snowColumnEntity;
			}
		}

		return null;
	}

	/**
	 * Same scan as findBySysIds, but keyed on column name and collected into a default-constructed
	 * list.
	 */
	public SnowColumnEntityList findByNames(Set<String> names) {
		SnowColumnEntityList result = new SnowColumnEntityList();

		for (SnowColumnEntity snowColumnEntity : this) {
			if (names.contains(snowColumnEntity.getName())) {
				result.add(snowColumnEntity);
			}
		}

		return result;
	}

	/**
	 * Flattens indexes in column order. An index attached to two columns is added once for each
	 * column, because LinkedList.addAll does not remove duplicates.
	 */
	public SnowIndexEntityList getIndexes() {
		SnowIndexEntityList snowIndexEntities = new SnowIndexEntityList();
		for (SnowColumnEntity column : columns) {
			snowIndexEntities.addAll(column.getIndexes());
		}

		return snowIndexEntities;
	}

	/**
	 * Takes the highest order over columnMapping and columnMappingDisplayValue of all columns,
	 * then adds one. Example: orders 3, null and 5 give a maximum of 5, so the result is 6. An
	 * empty list returns 1.
	 */
	public long nextOrder() {
		long highestOrder = 0;

		final List<SnowColumnEntity> cols = this.columns;
		for (SnowColumnEntity column : cols) {

			highestOrder = Math.max(highestOrder, orderOf(column.getColumnMapping()));
			highestOrder = Math.max(highestOrder, orderOf(column.getColumnMappingDisplayValue()));

		}

		return highestOrder + 1;
	}

	/**
	 * A missing mapping or a null order counts as 0, so it never raises the maximum in nextOrder.
	 */
	static long orderOf(ColumnMappingEntity columnMapping) {
		if (columnMapping != null && columnMapping.getOrder() != null) {
			return columnMapping.getOrder();
		}

		return 0;
	}

	/**
	 * Each element is produced by newFromThisIndexesIgnoring and then has both mapping references
	 * set to null. The result is a new list backed by an ArrayList of those elements, in the same
	 * order.
	 */
	public SnowColumnEntityList asSnowColumnEntityListWithoutMappingAndIndexes() {
		final List<SnowColumnEntity> copy = new ArrayList<>(columns.size());
		columns.forEach(it -> {
			final SnowColumnEntity col = it.newFromThisIndexesIgnoring();
			col.setColumnMapping(null);
			col.setColumnMappingDisplayValue(null);
			copy.add(col);
		});

		return new SnowColumnEntityList(copy);
	}
}
