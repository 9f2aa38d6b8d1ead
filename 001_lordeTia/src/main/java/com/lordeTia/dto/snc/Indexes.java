/*
 * Holds Index objects in insertion order. Index equality depends only on lowercased sorted
 * columns, so adding a second index over the same columns, in any order or case, leaves the set
 * unchanged. Most filters and transforms return a new Indexes built from deep copies, so results
 * can be edited without touching this set. In contrast, rename shares column lists with the
 * originals, and toColumnIndexesMap and filterByColumnPrefix hold the very same Index objects.
 * Jackson reads and writes the set wrapped in an object under the key "result".
 */
package com.lordeTia.dto.snc;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lordeTia.util.collections.ArrayListStringStringList;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.collections.StringList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonTypeName(value = "result")
@JsonTypeInfo(include = JsonTypeInfo.As.WRAPPER_OBJECT, use = JsonTypeInfo.Id.NAME)
public class Indexes extends LinkedHashSet<Index> {

    /**
     * Joins the prefix to each column name in prefixColumns, so "t" and "id" give "t_id".
     */
    public static final String PREFIX_SEPARATOR = "_";
    
    public Indexes() {
    }

    public Indexes(Collection<? extends Index> c) {
        super(c);
    }

    public static Indexes of(Index index) {
        Indexes indexes = new Indexes();
        indexes.add(index);
        return indexes;
    }
    
    public List<String> getToStrings() {
        ArrayList<String> strings = new ArrayList<>(size());
        for(Index index : this) {
            strings.add(index.toString());
        }
        return strings;
    }
    
    public StringList toStringsOnlyColumns() {
        StringList strings = new ArrayListStringStringList(size());
        for(Index index : this) {
            strings.add(index.toStringOnlyColumns());
        }
        return strings;
    }

    /**
     * Return indexes that completely contained in the column names
     */
    public Indexes filterByColumns(List<String> columnNames) {
        Set<String> lowerCaseNames = toLowerCaseSet(columnNames);

        Indexes filtered = new Indexes();
        for(Index index : this) {
            // Null indexes and indexes without columns are never kept, and null column entries are
            // skipped so they don't block a match. Example: for names [ID, Name], (id) and (name,
            // id) are kept while (id, age) is dropped.
            if (index != null
                    && index.getColumns() != null
                    && !index.getColumns().isEmpty()
            ) {
                boolean allColumnsContained = true;
                for(String column : index.getColumns()) {
                    if(column != null) {
                        if (!lowerCaseNames.contains(column.toLowerCase())) {
                            allColumnsContained = false;
                            break;
                        }
                    }
                }

                if(allColumnsContained) {
                    filtered.add(index.deepCopy());
                }
            }
        }
        return filtered;
    }

    /**
     * Keeps indexes sharing at least one column with columnNames, ignoring case; for [age], (id,
     * age) is kept and (id) is dropped. Null indexes and indexes without columns are skipped.
     */
    public Indexes filterIndexesOn(List<String> columnNames) {
        Indexes filtered = new Indexes();
        for(Index index : this) {
            if (index != null
                    && index.getColumns() != null
                    && !index.getColumns().isEmpty()
            ) {
                boolean containsAtLeastOneColumn = false;
                for(String columnName : columnNames) {
                    if(toLowerCaseSet(index.getColumns()).contains(columnName.toLowerCase())) {
                        containsAtLeastOneColumn = true;
                        break;
                    }
                }
                if(containsAtLeastOneColumn) {
                    filtered.add(index.deepCopy());
                }
            }
        }
        return filtered;
    }

    /**
     * Keeps the input order and collapses values that differ only in case.
     */
    private Set<String> toLowerCaseSet(List<String> list) {
        LinkedHashSet<String> result = Sets.newLinkedHashSetWithExpectedSize(list.size());
        for(String value : list) {
            result.add(value.toLowerCase());
        }
        return result;
    }
    
    /**
     * Names follow iteration order, so prefix "idx_" gives idx_0, idx_1 and so on. The new indexes
     * share column lists with the originals, and the count stays the same because equality ignores
     * names.
     */
    public Indexes rename(String prefix) {
        Indexes result = new Indexes();
        int number = 0;
        for(Index index : this) {
            result.add(new Index(prefix + number, index.getColumns()));
            number++;
        }

        return result;
    }

    /**
     * Map of indexes: key - sorted column names
     */
    public Map<String, Index> toMap() {
        // Keys are the same strings Index equality uses, so every index in this set gets its own
        // entry and none overwrites another.
        Map<String, Index> map = Maps.newHashMapWithExpectedSize(this.size());
        for(Index index : this) {
            map.put(index.getSortedColumnsAsString(), index.deepCopy());
        }
        return map;
    }

    /**
     * Map of indexes: key - column name; value - indexes containing that column
     */
    public Map<String, Indexes> toColumnIndexesMap() {
        // Buckets are keyed by column names as stored, with case kept, so "ID" and "id" get
        // separate entries. Example: (a, b) and (b) give a → {(a, b)} and b → {(a, b), (b)}.
        Set<String> allColumns = getAllColumns();
        Map<String, Indexes> map = Maps.newHashMapWithExpectedSize(allColumns.size());
        for (String column : allColumns) {
            map.put(column, new Indexes());
        }
        for(Index index : this) {
            for(String column : index.getColumns()) {
                map.get(column).add(index);
            }
        }
        
        return map;
    }

    /**
     * Return indexes that are starting with the prefix
     */
    public Indexes getStartingWith(String prefix) {
        Indexes indexes = new Indexes();
        for(Index index : this) {
            // A null or empty prefix keeps every index.
            if(prefix == null || "".equals(prefix)) {
                indexes.add(index.deepCopy());
            }
            else if (index.getName() != null && index.getName().toLowerCase().startsWith(prefix)){
                indexes.add(index.deepCopy());
            }
        }
        return indexes;
    }

    public Indexes getNotStartingWith(String prefix) {
        Indexes indexes = new Indexes();
        for(Index index : this) {
            // Unlike getStartingWith, a null or empty prefix returns an empty set here, while an
            // index with a null name is kept.
            if(prefix != null && !"".equals(prefix)
                && (index.getName() == null || !index.getName().toLowerCase().startsWith(prefix))){

                indexes.add(index.deepCopy());
            }
        }
        return indexes;
    }

    public Indexes prefixColumns(String prefix) {
        Indexes indexes = new Indexes();
        for(Index index : this) {
            Index newIndex = index.deepCopy();
            // A null prefix leaves the copies unchanged; a null column becomes the prefix and
            // separator alone, for example "t_".
            if(prefix != null) {
                if (index.getColumns() != null) {
                    LinkedList<String> prefixedColumns = new LinkedList<>();
                    for (String column : index.getColumns()) {
                        String newColumn = prefix + PREFIX_SEPARATOR;
                        if (column != null) {
                            newColumn = newColumn + column;
                        }
                        prefixedColumns.add(newColumn);
                    }
                    newIndex.setColumns(prefixedColumns);
                }
            }
            indexes.add(newIndex);
        }
        return indexes;
    }

    public Indexes subtract(Indexes toSubtract) {
        return new Indexes(CollectionUtils.subtractSets(this, toSubtract));
    }
    
    public Set<String> getAllColumns() {
        Set<String> allColumns = new HashSet<>();
        for (Index index : this) {
            allColumns.addAll(index.getColumns());
        }
        return allColumns;
    }
    
    /**
     * The prefix check is case-sensitive, and an index with no columns passes because the flag
     * starts true. The original objects are added, not copies.
     */
    public Indexes filterByColumnPrefix(String prefix) {
        Indexes indexes = new Indexes();
        for(Index index : this) {
            boolean allStartsWith = true;
            for (String columnName : index.getColumns()) {
                boolean startsWith = prefix == null
                        || "".equals(prefix)
                        || columnName != null && columnName.startsWith(prefix);
                allStartsWith = allStartsWith && startsWith;
            }
            if(allStartsWith) {
                indexes.add(index);
            }
        }
        return indexes;
    }
    
    @Override
    public String toString() {
        // Example output: "idx0 (a, b), (c)".
        return String.join(", ", this.getToStrings());
    }
}
