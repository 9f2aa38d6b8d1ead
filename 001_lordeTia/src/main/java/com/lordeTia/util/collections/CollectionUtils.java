/*
 * Static helpers for collection work that tolerates null: set subtraction, case-insensitive
 * lookup, batching, merging, splitting, trimming, and mapping into plain or Guava immutable
 * collections. The methods are independent of one another, apart from the shared null-to-empty
 * helpers and the private stream mapper behind toSet and toList.
 */
package com.lordeTia.util.collections;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CollectionUtils {

   private CollectionUtils() {
   }

   public static <T> Set<T> subtractSets(Set<T> a, Set<T> b) {
      // Copies into a LinkedHashSet, so the result keeps the order of a and neither argument is
      // changed. A null argument counts as empty.
      Set<T> newSet = new LinkedHashSet<>(nullSafeCollection(a));
      newSet.removeAll(nullSafeCollection(b));
      return newSet;
   }

   public static <T> Collection<T> nullSafeCollection(Collection<T> collection) {
      // Returns the argument itself when it is present, so changes made through the result reach
      // the caller's collection.
      return collection == null ? Collections.emptyList() : collection;
   }

   public static <T> List<T> nullSafeList(List<T> list) {
      return list == null ? Collections.emptyList() : list;
   }

   public static <T> List<String> toString(Collection<T> collection) {
      // Null and empty input both give an immutable empty list.
      if (collection == null || collection.isEmpty()) {
         return Collections.emptyList();
      }

      List<String> toStringList = new ArrayList<>(collection.size());

      for (T item : collection) {
         toStringList.add(item.toString());
      }

      return toStringList;

   }

   public static boolean containsIgnoringCase(Collection<String> collection, String valueToFind) {
      return findIgnoringCase(collection, valueToFind) != null;
   }

   /**
    * Returns the element as stored, keeping its original case, or null when nothing matches.
    */
   public static String findIgnoringCase(Collection<String> collection, String valueToFind) {
      for (String value : collection) {
         if (value == null && valueToFind == null) {
            return value;
         }
         // equalsIgnoreCase is false for a null argument, so a null search value can only match
         // through the check above.
         if (value != null && value.equalsIgnoreCase(valueToFind)) {
            return value;
         }
      }
      return null;
   }

   @SafeVarargs
   public static <T> Set<T> asSet(T... items) {
      Set<T> set;
      // A null varargs array gives an empty mutable set instead of failing.
      if (items != null) {
         set = new HashSet<T>(items.length);
         Collections.addAll(set, items);
      } else {
         set = Sets.newHashSetWithExpectedSize(0);
      }

      return set;
   }

   public static <T> void addAllAndIgnore(Collection<T> targetCollection, Collection<T> toAdd, Collection<T> toIgnore) {
      if (toAdd == null || toAdd.isEmpty()) {
         return;
      }

      // Copied into a HashSet for constant-time lookups; toIgnore must not be null.
      Set<T> toIgnoreSet = new HashSet<>(toIgnore);

      for (T itemToAdd : toAdd) {
         if (!toIgnoreSet.contains(itemToAdd)) {
            targetCollection.add(itemToAdd);
         }
      }
   }

   /**
    * Calls the callback once for each consecutive slice: 5 items with batchSize 2 give batches of
    * 2, 2 and 1, each in a fresh list. batchSize must be positive for the inner loop to take any
    * items.
    */
   public static <T> void iterateInBatches(Collection<T> collection, int batchSize, Consumer<List<T>> callback) {
      Iterator<T> iterator = collection.iterator();

      while (iterator.hasNext()) {
         List<T> batch = new ArrayList<>(batchSize);

         int itemsFetched = 0;
         while (itemsFetched < batchSize && iterator.hasNext()) {
            batch.add(iterator.next());
            itemsFetched++;
         }

         callback.accept(batch);
      }
   }

   @SuppressWarnings("unchecked")
   public static <T> List<T> mergeLists(List<T>... lists) {
      if (lists == null) {
         return new ArrayList<T>(0);
      }

      // Sums the sizes first so the result list is allocated only once. Null lists are skipped in
      // both passes.
      int size = 0;
      for (List<T> list : lists) {
         if (list != null) {
            size += list.size();
         }
      }

      List<T> result = new ArrayList<>(size);
      for (List<T> list : lists) {
         if (list == null) {
            continue;
         }
         result.addAll(list);
      }

      return result;
   }

   /**
    * removeIf receives indexes, not elements.
    */
   public static void removeTrailing(List<?> list, Function<Integer, Boolean> removeIf) {
      if (list == null || list.isEmpty()) {
         return;
      }

      int originalSize = list.size();
      Integer removeFromIdx = null;
      // Scans from the end and stops at the first index that is kept. For 5 elements where indexes
      // 4 and 3 match but 2 does not, only 3 and 4 are removed, even if index 0 matches.
      for (int i = originalSize - 1; i >= 0; i--) {
         if (removeIf.apply(i)) {
            removeFromIdx = i;
         } else {
            break;
         }
      }

      if (removeFromIdx != null) {
         // Clearing the subList view removes the whole tail from the list in one call.
         list.subList(removeFromIdx, originalSize).clear();
      }
   }

   public static <T, U> List<U> newArrayList(Collection<T> collection, Function<T, U> map) {
      if (collection == null) {
         return new ArrayList<U>(0);
      }

      List<U> list = new ArrayList<>(collection.size());

      for (T item : collection) {
         list.add(map.apply(item));
      }

      return list;
   }

   /**
    * Holds two values of the same type and cannot be changed once built; stream yields a, then b.
    */
   public static final class Pair<T> {
      private final T a;
      private final T b;

      public Pair(T a, T b) {
         super();
         this.a = a;
         this.b = b;
      }

      public T getA() {
         return a;
      }

      public T getB() {
         return b;
      }

      public Stream<T> stream() {
         return Stream.of(a, b);
      }
   }

   public static <T> Pair<List<T>> split(List<T> list) {
      if (list == null) {
         return new Pair<List<T>>(List.of(), List.of());
      }

      if (list.size() <= 1) {
         // An empty or single-element list is returned itself as the first half.
         return new Pair<List<T>>(list, List.of());
      }

      // The first half gets the extra element when the size is odd, so 5 items split as 3 and 2.
      // Both halves are subList views backed by the input list.
      int idx = (int) Math.ceil(list.size() / 2.0);

      return new Pair<List<T>>(list.subList(0, idx), list.subList(idx, list.size()));
   }

   public static <T> ImmutableList<T> merge(List<T> listA, List<T> listB) {
      if (listA.isEmpty()) {
         return ImmutableList.copyOf(listB);
      }
      if (listB.isEmpty()) {
         return ImmutableList.copyOf(listA);
      }

      ImmutableList.Builder<T> builder = ImmutableList.builderWithExpectedSize(listA.size() + listB.size());
      return builder
               .addAll(listA)
               .addAll(listB)
               .build();
   }

   public static <T> ImmutableList<T> merge(List<T> listA, ImmutableList<T> listB) {
      if (listA.isEmpty()) {
         // When listA is empty, the already immutable listB is returned as it is, without a copy.
         return listB;
      }
      if (listB.isEmpty()) {
         return ImmutableList.copyOf(listA);
      }

      ImmutableList.Builder<T> builder = ImmutableList.builderWithExpectedSize(listA.size() + listB.size());
      return builder
               .addAll(listA)
               .addAll(listB)
               .build();
   }

   public static <T, U> ImmutableList<T> createImmutableList(Iterable<U> collection, Function<U, T> map, Supplier<Integer> size) {
      // The supplier only sizes the builder; the length of the list comes from the iterable.
      ImmutableList.Builder<T> dataBuilder = ImmutableList.builderWithExpectedSize(size.get());

      for (U item : collection) {
         dataBuilder.add(map.apply(item));
      }

      return dataBuilder.build();
   }

   public static ImmutableSet<String> toLowercaseSet(Set<String> set) {
      if (set == null) {
         return ImmutableSet.of();
      }

      // Drops null entries before lowercasing, which uses the default locale of
      // String.toLowerCase.
      return set
               .stream()
               .filter(Objects::nonNull)
               .map(String::toLowerCase)
               .collect(ImmutableSet.toImmutableSet());
   }

   public static <T, U> Set<U> toSet(Collection<T> collection, Function<T, U> mapper) {
      return toCollectionStream(collection, mapper).collect(Collectors.toSet());
   }

   public static <T, U> List<U> toList(Collection<T> collection, Function<T, U> mapper) {
      return toCollectionStream(collection, mapper).toList();
   }

   private static <T, U> Stream<U> toCollectionStream(Collection<T> collection, Function<T, U> mapper) {
      // Null results of the mapper are filtered out, so toSet and toList can return fewer elements
      // than the input has. A null collection is not accepted.
      return collection
               .stream()
               .map(mapper)
               .filter(Objects::nonNull);
   }

   public static boolean isEmpty(Collection<?> collection) {
      return collection == null || collection.isEmpty();
   }

   public static Object getFirst(Collection<?> collection) {
      if (collection == null || collection.isEmpty()) {
         return null;
      }

      // Lists use getFirst directly; any other collection returns whatever its iterator yields
      // first.
      if (collection instanceof List<?> list) {
         return list.getFirst();
      }

      return collection.iterator().next();
   }
}
