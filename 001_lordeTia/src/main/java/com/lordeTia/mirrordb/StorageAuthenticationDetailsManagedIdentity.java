package com.lordeTia.mirrordb;

/** Authentication through a managed identity.
 */
public class StorageAuthenticationDetailsManagedIdentity implements StorageAuthenticationDetails {

}
