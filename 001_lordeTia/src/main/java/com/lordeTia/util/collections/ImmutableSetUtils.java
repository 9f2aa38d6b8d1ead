/*
 * Combines Guava immutable sets without changing the inputs, either by adding one element or by
 * merging two sets.
 */
package com.lordeTia.util.collections;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ImmutableSetUtils {

   private ImmutableSetUtils() {}

   public static <T> ImmutableSet<T> join(Set<T> set, T elem) {
      if (set.isEmpty()) {
         return ImmutableSet.of(elem);
      }

      // An element that is already present is kept only once, so the result may be the same size
      // as the input.
      ImmutableSet.Builder<T> builder = ImmutableSet.builderWithExpectedSize(set.size() + 1);
      return builder
               .addAll(set)
               .add(elem)
               .build();
   }

   public static <T> ImmutableSet<T> merge(ImmutableSet<T> set1, ImmutableSet<T> set2) {
      if (set1.isEmpty()) {
         // When one side is empty, the other set is returned itself, with no copy.
         return set2;
      }

      if (set2.isEmpty()) {
         return set1;
      }

      ImmutableSet.Builder<T> builder = ImmutableSet.builderWithExpectedSize(set1.size() + set2.size());
      return builder
               .addAll(set1)
               .addAll(set2)
               .build();
   }
}
