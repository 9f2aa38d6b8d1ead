/*
 * A Spring bean method that chooses which constraint strategy the mirror database uses and wraps
 * it in ConstraintsImpl. Redshift is forced to NONE. Every other driver reads the type from
 * lordeTia.replication.index.sysIdConstraintType. The three candidate strategies arrive as beans
 * selected by qualifier name.
 */
package com.lordeTia.mirrordb.constraint;

import com.lordeTia.database.DatabaseDriver;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintNameFactory;
import com.lordeTia.service.mirror.db.ConstraintType;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;

public class ConstraintsInitializer {

    @Bean
    public Constraints constraints(@Qualifier("primaryKeyConstraint") Constraint primaryKeyConstraint,
                                   @Qualifier("uniqueIndexConstraint") Constraint uniqueIndexConstraint,
                                   @Qualifier("noneConstraint") Constraint noneConstraint,
                                   UniqueConstraintNameFactory uniqueConstraintNameFactory,
                                   MirrorDbConfiguration mirrorDbConfiguration,
                                   PropertiesAccessor propertiesAccessor) {

        ConstraintType constraintType;

        // For Redshift the property is never read, so its value has no effect there.
        if(mirrorDbConfiguration.getDatabaseDriver() == DatabaseDriver.REDSHIFT) {
            constraintType = ConstraintType.NONE;
        } else {
            // The property has to resolve to a ConstraintType, because switching on a null enum
            // value throws NullPointerException.
            constraintType = propertiesAccessor.getProperty("lordeTia.replication.index.sysIdConstraintType", ConstraintType.class);
        }

        Constraint constraint;

        switch (constraintType) {
            case UNIQUE_INDEX:
                constraint = uniqueIndexConstraint;
                break;
            case PRIMARY_KEY:
                constraint = primaryKeyConstraint;
                break;
            // NONE and any ConstraintType not listed above both fall through to the no-op
            // strategy. Such a type therefore produces no constraint rather than an error.
            case NONE:
            default:
                constraint = noneConstraint;
                break;
        }


        // Whichever branch ran, this one instance becomes what Constraints.get returns for the
        // application's lifetime.
        Constraint defaultConstraint = constraint;

        return new ConstraintsImpl(defaultConstraint, uniqueConstraintNameFactory);
    }
}
