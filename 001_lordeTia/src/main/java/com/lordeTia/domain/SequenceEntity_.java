/*
 * Static metamodel for SequenceEntity, giving typed and string handles to its name and value
 * attributes for criteria queries.
 */
package com.lordeTia.domain;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SequenceEntity.class)
public abstract class SequenceEntity_ {

	/**
	 * These are compile-time constants, usable before the provider fills the volatile fields
	 * below.
	 */
	public static final String NAME = "name";
	public static final String VALUE = "value";

	public static volatile EntityType<SequenceEntity> class_;

	public static volatile SingularAttribute<SequenceEntity, String> name;

	public static volatile SingularAttribute<SequenceEntity, Integer> value;

}
