/*
 * Immutable pair of a license key and a name, with no behavior of its own.
 */
package com.lordeTia.service.license;

public record License(String key, String name) {


}
