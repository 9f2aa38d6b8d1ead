/*
 * An empty class with no fields or methods.
 */
package com.lordeTia.web.synchronization.form;

public class MappingsWarningForm {
}
