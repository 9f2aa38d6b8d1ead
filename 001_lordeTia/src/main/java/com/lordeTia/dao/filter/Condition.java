/*
 * Declares an empty interface with no methods, usable only as a common type.
 */
package com.lordeTia.dao.filter;

public interface Condition {

}
