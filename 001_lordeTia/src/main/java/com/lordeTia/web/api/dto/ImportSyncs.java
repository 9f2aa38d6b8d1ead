/*
 * Declares a class with no fields, constructors or methods.
 */
package com.lordeTia.web.api.dto;

public class ImportSyncs {
}
