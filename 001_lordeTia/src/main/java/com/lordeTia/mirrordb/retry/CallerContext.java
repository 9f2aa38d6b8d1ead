/*
 * Marker passed through retries to handlers; DEFAULT is used when callers supply none.
 */
package com.lordeTia.mirrordb.retry;

public class CallerContext {

    public static final CallerContext DEFAULT = new CallerContext();
}
