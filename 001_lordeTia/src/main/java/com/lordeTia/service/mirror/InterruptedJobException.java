/*
 * Unchecked marker; ChainedMirrorStrategy finds it anywhere in a cause chain and logs an
 * interruption.
 */
package com.lordeTia.service.mirror;

public class InterruptedJobException extends RuntimeException {
}
