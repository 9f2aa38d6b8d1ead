/*
 * Base for a singly linked chain of commands: each command holds its successor and passes the
 * shared context on through executeNextCommand.
 */
package com.lordeTia.service.synchronization.validation.chain;

public abstract class AbstractCommand<T extends ChainContext>
    implements Command<T>
{

  private Command<T> nextCommand;

  @Override
  public Command<T> nextCommand(final Command<T> nextCommand) {
    this.nextCommand = nextCommand;
    // Returning the argument rather than this lets chained calls link a whole sequence in order.
    return nextCommand;
  }

  @Override
  public Command<T> getNextCommand() {
    return nextCommand;
  }

  protected void executeNextCommand(final T ctx) {
    if (nextCommand != null) {
      nextCommand.execute(ctx);
    }
  }

  @Override
  public int getCommandsCount() {
    int count = 0;
    Command<T> command = this;
    // Counting starts at this command, so a command with no successor counts as 1.
    do {
      count++;
      command = command.getNextCommand();
    } while (command != null);
    return count;
  }

}
