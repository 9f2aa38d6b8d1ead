package com.lordeTia.mirrordb;

/** Details used to authenticate against the storage account.
 */
public interface StorageAuthenticationDetails {
}
