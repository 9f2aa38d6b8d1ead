/*
 * Pulls in the local-storage bean definitions only when the local-storage property condition
 * matches.
 */
package com.lordeTia.mirrordb.cloudstorage.impl.s3;

import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Import;

@Conditional(UseLocalStorageConfigurationCondition.class)
@Import(com.lordeTia.mirrordb.cloudstorage.impl.local.LocalConfiguration.class)
public class LocalConfiguration {
}
