/*
 * The outcome of one step, where UNKNOWN marks a step not yet tested.
 */
package com.lordeTia.web.wizard.datatest;

public enum TestResultType {
	SUCCESS, WARNING, ERROR, UNKNOWN
}
