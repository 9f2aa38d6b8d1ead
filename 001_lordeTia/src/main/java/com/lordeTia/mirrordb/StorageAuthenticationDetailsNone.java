package com.lordeTia.mirrordb;

/** No authentication.
 */
public class StorageAuthenticationDetailsNone implements StorageAuthenticationDetails {

}
