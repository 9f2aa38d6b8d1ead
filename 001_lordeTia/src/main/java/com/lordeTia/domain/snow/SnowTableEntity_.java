/*
 * Static JPA metamodel for SnowTableEntity that adds its prefix and orderInView attributes to
 * those inherited from SnowObjectEntity_. Its own class_ field hides the parent's.
 */
package com.lordeTia.domain.snow;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SnowTableEntity.class)
public abstract class SnowTableEntity_ extends SnowObjectEntity_ {

	public static final String PREFIX = "prefix";
	public static final String ORDER_IN_VIEW = "orderInView";
	public static volatile EntityType<SnowTableEntity> class_;
	public static volatile SingularAttribute<SnowTableEntity, String> prefix;
	public static volatile SingularAttribute<SnowTableEntity, Integer> orderInView;

}
