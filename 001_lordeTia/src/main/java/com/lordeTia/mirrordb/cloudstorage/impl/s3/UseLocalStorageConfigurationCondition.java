/*
 * Matches only when the property mirror.s3.useLocalStorage is true; when it is absent, the default
 * false skips the local-storage configuration.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class UseLocalStorageConfigurationCondition implements Condition {

	@Override
	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		return context.getEnvironment().getProperty("mirror.s3.useLocalStorage", Boolean.class, false);
	}
}
