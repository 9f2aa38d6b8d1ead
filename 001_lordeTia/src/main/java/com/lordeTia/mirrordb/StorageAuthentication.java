/*
 * Five storage authentication modes; UNDEFINED is separate from NONE.
 */
package com.lordeTia.mirrordb;

public enum StorageAuthentication {
    UNDEFINED,
    NONE,
    MANAGED_IDENTITY,
    STORAGE_ACCOUNT_KEY,
    SAS_TOKEN,
}
