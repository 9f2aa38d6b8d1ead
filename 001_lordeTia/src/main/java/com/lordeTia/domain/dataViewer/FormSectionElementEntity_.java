/*
 * Metamodel for the section element subtype. It inherits the base form element attributes and adds
 * name constants and typed attributes for internalType and maxLength, which the provider fills in
 * at startup.
 */
package com.lordeTia.domain.dataViewer;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FormSectionElementEntity.class)
public abstract class FormSectionElementEntity_ extends FormElementEntity_ {

    public static final String INTERNAL_TYPE = "internalType";
    public static final String MAX_LENGTH = "maxLength";

    public static volatile EntityType<FormSectionElementEntity> class_;

	public static volatile SingularAttribute<FormSectionElementEntity, String> internalType;
	public static volatile SingularAttribute<FormSectionElementEntity, Integer> maxLength;

}
