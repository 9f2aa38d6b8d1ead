/*
 * Builds new Guava immutable lists from existing lists or enum constants and leaves the input
 * untouched. It can append one element, remove every copy of an element, or map enum values.
 */
package com.lordeTia.util.collections;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class ImmutableListUtils {

   private ImmutableListUtils() {

   }

   /**
    * Guava immutable lists reject null, so neither elem nor any entry of the list may be null.
    */
   public static <T> ImmutableList<T> join(List<T> list, T elem) {
      if (list.isEmpty()) {
         return ImmutableList.of(elem);
      }

      ImmutableList.Builder<T> builder = ImmutableList.builderWithExpectedSize(list.size() + 1);
      return builder
               .addAll(list)
               .add(elem)
               .build();
   }

   public static <T> ImmutableList<T> remove(List<T> list, T elem) {
      if (list.isEmpty()) {
         return ImmutableList.of();
      }

      // The expected size is only a capacity hint. Every element equal to elem is dropped, so [a,
      // b, a] minus a gives [b].
      ImmutableList.Builder<T> builder = ImmutableList.<T>builderWithExpectedSize(list.size() - 1);

      for (T t : list) {
         if (!Objects.equals(t, elem)) {
            builder.add(t);
         }
      }

      return builder
               .build();
   }

   public static <T extends Enum<T>, U> ImmutableList<U> fromEnum(Class<T> enumClass, Function<T, U> mapper) {
      // Constants come in declaration order, so the mapped list follows the order of the enum.
      T[] enumConstants = enumClass.getEnumConstants();

      ImmutableList.Builder<U> builder = ImmutableList.builderWithExpectedSize(enumConstants.length);

      Arrays
               .stream(enumConstants)
               .map(mapper)
               .forEach(builder::add);

      return builder.build();
   }

   public static <T extends Enum<T>, U> ImmutableList<U> fromEnum(List<T> enums, Function<T, U> mapper) {
      ImmutableList.Builder<U> builder = ImmutableList.builderWithExpectedSize(enums.size());

      enums
               .stream()
               .map(mapper)
               .forEach(builder::add);

      return builder.build();
   }
}
