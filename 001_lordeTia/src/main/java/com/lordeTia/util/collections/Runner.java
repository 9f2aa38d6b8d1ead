/*
 * Runs named tasks one after another, in the map's iteration order, and logs failures instead of
 * passing them on.
 */
package com.lordeTia.util.collections;

import com.google.common.collect.ImmutableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {

   private static final Logger logger = LoggerFactory.getLogger(Runner.class);

   private Runner() {
   }

   public static void runWithoutThrowing(ImmutableMap<String, Runnable> map) {
      map.forEach((key, value) -> {
         try {
            // A task that fails is logged with its key and the loop goes on to the next task;
            // errors that are not Exceptions still propagate.
            value.run();
         } catch (Exception ex) {
            logger.error("Task failed: {}", key, ex);
         }
      });
   }
}
