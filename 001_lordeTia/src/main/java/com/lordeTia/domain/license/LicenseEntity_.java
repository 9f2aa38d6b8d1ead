/*
 * Static JPA metamodel for LicenseEntity: the string constants name its attributes for
 * string-based criteria, while the persistence provider fills the volatile static fields at
 * startup for type-safe queries.
 */
package com.lordeTia.domain.license;

import com.lordeTia.domain.CommonEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(LicenseEntity.class)
public abstract class LicenseEntity_ extends CommonEntity_ {
    /**
     * These strings must equal the field names in LicenseEntity, or lookups by name fail at
     * runtime.
     */
    public static final String ID = "id";
    public static final String LICENSE_KEY = "licenseKey";
    public static final String ACTIVATED = "activated";

    public static volatile EntityType<LicenseEntity> class_;
    public static volatile SingularAttribute<LicenseEntity, Long> id;
    public static volatile SingularAttribute<LicenseEntity, String> licenseKey;
    public static volatile SingularAttribute<LicenseEntity, Date> activated;
}
