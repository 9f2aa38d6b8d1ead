/*
 * Contract for a chain link that runs on a context and knows its successor.
 */
package com.lordeTia.service.synchronization.validation.chain;

public interface Command<T extends ChainContext> {

  void execute(T chainContext);

  Command<T> nextCommand(Command<T> nextCommand);

  Command<T> getNextCommand();

  int getCommandsCount();

}
