/*
 * Subtype of the caller context with its own shared DEFAULT instance.
 */
package com.lordeTia.mirrordb.retry;

public class CopyIntoContext extends CallerContext {

    public static final CopyIntoContext DEFAULT = new CopyIntoContext();
}
