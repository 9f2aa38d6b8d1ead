/*
 * Pairs a table's name with its storage size as a Spring DataSize.
 */
package com.lordeTia.mirrordb.dto;

import org.springframework.util.unit.DataSize;

public record TableNameAndSize(String name, DataSize size) {

}
