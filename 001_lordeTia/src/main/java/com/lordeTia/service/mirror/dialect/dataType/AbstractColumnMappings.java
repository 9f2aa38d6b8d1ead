/*
 * Holds per-column type, name and order mappings in three TreeMaps keyed by column name, so
 * iteration runs in key order. The constructors pass every input through copy, which turns a null
 * map into an empty one. Only the type mappings decide isEmpty and toString. Names can be added
 * later without overwriting existing ones.
 */
package com.lordeTia.service.mirror.dialect.dataType;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * AbstractColumnMappings class
 *
 * <p>
 * This class provides a base implementation for managing column-specific
 * type, name, and order mappings.
 */
public abstract class AbstractColumnMappings {
	private final Map<String, String> typeMappings;
	private final Map<String, String> nameMappings;
	private final Map<String, Long> orderMappings;

	public AbstractColumnMappings() {
		this(new TreeMap<>(), new TreeMap<>(), new TreeMap<>());
	}

	public AbstractColumnMappings(Map<String, String> mappings, Map<String, String> nameMappings, Map<String, Long> orderMappings) {
		this.typeMappings = copy(mappings);
		this.nameMappings = copy(nameMappings);
		this.orderMappings = copy(orderMappings);
	}

	private <T> TreeMap<String, T> copy(Map<String, T> source) {
		// Drops entries whose key or value is null or prints as an empty string. For example,
		// {a=x, ""=y, b=""} becomes {a=x}.
		return source == null ? new TreeMap<>() : source.entrySet().stream().filter(e -> isNotEmpty(e.getKey()) && isNotEmpty(e.getValue())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (existing, replacement) -> existing, TreeMap::new));
	}

	private <T> boolean isNotEmpty(T value) {
		return value != null && !value.toString().isEmpty();
	}

	public boolean hasTypeMapping(String columnName) {
		// The null check matters because a TreeMap with natural ordering throws
		// NullPointerException on containsKey(null).
		return columnName != null && typeMappings.containsKey(columnName);
	}

	public String getType(String columnName) {
		return typeMappings.get(columnName);
	}

	public String getName(String columnName) {
		return nameMappings.get(columnName);
	}
	
	public Long getOrder(String columnName) {
		return orderMappings.get(columnName);
    }

	public boolean isEmpty() {
		return typeMappings.isEmpty();
	}

	public Map<String, String> getTypeMappings() {
		// Returns a fresh TreeMap, so caller edits don't reach this object.
		return new TreeMap<>(typeMappings);
	}

	public Map<String, String> getNameMappings() {
		return new TreeMap<>(nameMappings);
	}

	public Map<String, Long> getOrderMappings() {
		// Returns the internal map itself, so changes made by the caller show up in later getOrder
		// calls.
		return orderMappings;
	}

	@Override
	public String toString() {
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		// Prints type mappings in key order, for example "a=x, b=y". Name and order mappings are
		// not included.
		for(Map.Entry<String, String> entry : typeMappings.entrySet()) {
			if(!isFirst) {
				sb.append(", ");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			isFirst = false;
		}
		return sb.toString();
	}

	/**
	 * Adds new name mappings, preserving existing custom mappings.
	 * 
	 * @param nameMappings The new name mappings to add, where the key is the column name and the value is the mapped name.
	 */
	public void addNewNameMappings(Map<String, String> nameMappings) {
		for(Map.Entry<String, String> e : nameMappings.entrySet()) {
			// Existing keys win, so earlier custom names survive. Null values are skipped, but
			// empty strings are kept, unlike in the constructor's copy.
			if(!this.nameMappings.containsKey(e.getKey()) && e.getValue() != null) {
				this.nameMappings.put(e.getKey(), e.getValue());
			}
		}
	}
}
