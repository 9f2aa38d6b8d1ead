/*
 * Static metamodel of the mapped superclass CommonEntity; the persistence provider sets class_
 * when the persistence unit starts.
 */
package com.lordeTia.domain;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CommonEntity.class)
public abstract class CommonEntity_ {

	public static volatile MappedSuperclassType<CommonEntity> class_;

}
