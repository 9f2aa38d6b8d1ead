/*
 * Static JPA metamodel for ChoiceValueEntity, extending the shared CommonEntity_ attributes. The
 * string constants hold attribute names for building query text, and the volatile static
 * attributes are filled in by the persistence provider at startup so typed criteria queries can
 * refer to each field without raw strings.
 */
package com.lordeTia.domain.dataViewer;

import com.lordeTia.domain.CommonEntity_;
import com.lordeTia.domain.snow.SnowColumnEntity;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ChoiceValueEntity.class)
public abstract class ChoiceValueEntity_ extends CommonEntity_ {

	public static final String ID = "id";
	public static final String CHOICE_VALUE = "choiceValue";
	public static final String LABEL = "label";
	public static final String SEQUENCE = "sequence";

	/**
	 * Kept apart from the scalar names because it names a reference to another entity rather than
	 * a plain column value.
	 */
	public static final String COLUMN = "column";

	public static volatile EntityType<ChoiceValueEntity> class_;

	public static volatile SingularAttribute<ChoiceValueEntity, Long> id;
	public static volatile SingularAttribute<ChoiceValueEntity, String> choiceValue;
	public static volatile SingularAttribute<ChoiceValueEntity, String> label;
	public static volatile SingularAttribute<ChoiceValueEntity, Integer> sequence;

	/**
	 * Single-valued reference from a choice value to its SnowColumnEntity, usable as a join path
	 * in criteria queries.
	 */
	public static volatile SingularAttribute<ChoiceValueEntity, SnowColumnEntity> column;

}
