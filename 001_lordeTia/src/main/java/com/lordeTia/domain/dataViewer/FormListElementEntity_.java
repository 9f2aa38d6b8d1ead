/*
 * Metamodel for the list element subtype, which inherits every base attribute and adds only its
 * own entity type handle.
 */
package com.lordeTia.domain.dataViewer;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(FormListElementEntity.class)
public abstract class FormListElementEntity_ extends FormElementEntity_ {

    public static volatile EntityType<FormListElementEntity> class_;

}
