/*
 * Spring application event that carries three groups of names, properties, beans and contexts,
 * each held as an ordered set without duplicates.
 */
package com.lordeTia.restart;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationEvent;

public class BeansRestartFinishedEvent extends ApplicationEvent {

	private final Set<String> beans, contexts, properties;

	/**
	 * Arguments come as properties, beans, contexts; each list is copied into a LinkedHashSet, so
	 * a repeated name such as [a, b, a] becomes [a, b].
	 */
	public BeansRestartFinishedEvent(Object source, List<String> properties, List<String> beans, List<String> contexts) {
		super(source);
		this.properties = new LinkedHashSet<>(properties);
		this.beans = new LinkedHashSet<>(beans);
		this.contexts = new LinkedHashSet<>(contexts);
	}

	public Set<String> getBeans() {
		return beans;
	}

	public Set<String> getContexts() {
		return contexts;
	}

	public Set<String> getProperties() {
		return properties;
	}
}
