/*
 * Signals that a future was not created because the entrance was already closed.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import com.lordeTia.service.LordeTiaException;

public class EntranceClosedException extends LordeTiaException {
}
