/*
 * Spring condition that matches exactly when the inherited local-storage condition does not, so
 * the S3 and local storage configurations never apply together.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class UseS3StorageConfigurationCondition extends UseLocalStorageConfigurationCondition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        return !super.matches(context, metadata);
    }
}
