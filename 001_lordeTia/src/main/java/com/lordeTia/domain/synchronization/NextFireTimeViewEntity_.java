/*
 * Static JPA metamodel for NextFireTimeViewEntity; the provider fills the volatile handles at
 * startup, and the string constants name its two attributes for criteria paths.
 */
package com.lordeTia.domain.synchronization;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NextFireTimeViewEntity.class)
public abstract class NextFireTimeViewEntity_ {

	public static final String JOB_NAME = "jobName";
	public static final String NEXT_START_LONG = "nextStartLong";

	public static volatile EntityType<NextFireTimeViewEntity> class_;

	public static volatile SingularAttribute<NextFireTimeViewEntity, String> jobName;
	public static volatile SingularAttribute<NextFireTimeViewEntity, Long> nextStartLong;

}
