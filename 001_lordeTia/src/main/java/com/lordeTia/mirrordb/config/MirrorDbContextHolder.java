/*
 * Registry of live mirror DB application contexts. add and remove each swap in a new immutable
 * list instead of changing the current one. forEach therefore walks the list as it was when
 * called, even if a callback adds or removes a context.
 */
package com.lordeTia.mirrordb.config;

import com.google.common.collect.ImmutableList;
import com.lordeTia.util.collections.ImmutableListUtils;

import java.util.function.Consumer;

import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MirrorDbContextHolder {
    private ImmutableList<AbstractApplicationContext> contexts = ImmutableList.of();

    public void add(AbstractApplicationContext context) {
        this.contexts = ImmutableListUtils.join(contexts, context);
    }

    /**
     * Called from the close() override of each mirror DB context, so a closed context drops out of
     * later forEach calls.
     */
    public void remove(ClassPathXmlApplicationContext context) {
        this.contexts = ImmutableListUtils.remove(contexts, context);
    }

    public void forEach(Consumer<AbstractApplicationContext> callback) {
        this.contexts.forEach(callback);
    }
}
