/*
 * Groups an object id, a column name and a sysId as one value.
 */
package com.lordeTia.dto;

public record SnowColumnRef(Long snowObjectId, String name, String sysId) {
}
