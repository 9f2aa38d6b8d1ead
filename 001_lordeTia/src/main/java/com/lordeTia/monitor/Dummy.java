/*
 * An empty class with no fields or methods.
 */
package com.lordeTia.monitor;

public class Dummy {
}
