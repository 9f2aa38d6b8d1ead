/*
 * Runs one step of a tester chain and reports its progress through the asynchronous notification
 * service. execute advances the context's step counter and lets the first step create the event.
 * It runs the subclass's test when shouldExecute allows it, then hands the context to the next
 * step. The last step, or the step at which the context was halted, marks the event done and
 * appends a summary of warnings and errors. Subclasses supply the event type, key prefix and step
 * name, from which all message keys are built.
 */
package com.lordeTia.service.synchronization.validation.chain.tester;

import com.aspectworks.awf.messages.Message;
import com.lordeTia.domain.async.AsyncNotificationMessageType;
import com.lordeTia.service.async.AsyncNotificationMessageDto;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncNotificationStatusDto;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.synchronization.validation.chain.AbstractCommand;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;

/**
 * This class should be used for every Test Step used for synchronization or configuration test.
 * It uses asynchronous notification service to add messages that are shown to a user.
 * Each test step is responsible for adding messages - both success and error.
 */
public abstract class AbstractTesterCommand<I extends TesterInput, C extends TesterContext<I>> extends AbstractCommand<C> {

  private static final String KEY_SUCCESS_SUFFIX = ".success";
  private static final String KEY_WARNING_SUFFIX = ".warning";

  private static final String KEY_DESCRIPTION_SUFFIX = ".description";

  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Autowired
  private AsyncNotificationService asyncNotificationService;

  @Autowired
  private MessageSourceAccessor messages;

  /**
   * Every notification call of this step uses the returned type, and the summary reads the event
   * found by it, so all steps of one chain report into the same event only if they return the same
   * type.
   */
  protected abstract AsyncProcessType getEventType();

  @Override
  public void execute(final C chainContext) {
    // Incrementing first means the first step reads 1 and step n reads n, which is the progress
    // logged against getStepsCount.
    chainContext.incrementCurrentStep();
    // first component in the chain, so it should create event
    if (chainContext.getCurrentStep() == 1) {
      // Only the first step creates the event, sized with the total step count and described by
      // that step's own description key.
      logger.info("Creating a new asynchronous event with total steps count = {}", chainContext.getStepsCount());
      asyncNotificationService.createEvent(getEventType(), chainContext.getStepsCount(),
          new Message(this.stepDescriptionMessageKey(), new Object[0]), null);
    }
    final boolean shouldExecute = shouldExecute(chainContext.getInput(), chainContext);
    // A step that will run shows its own description and also records it as an info line; a
    // skipped step shows the generic description instead.
    if (shouldExecute) {
      asyncNotificationService.updateEvent(getEventType(), stepDescriptionMessageKey(), null);
      asyncNotificationService.addInfoMessage(getEventType(), stepDescriptionMessageKey());
    }
    else {
      // default description
      asyncNotificationService.updateEvent(getEventType(), "application.validation.generic.description",null);
    }
    // A skipped step still passes the context on below, so failed preconditions suppress only this
    // step's test and never stop the chain.
    if (shouldExecute) {
      test(chainContext.getInput(), chainContext);
    }
    else {
      logger.info("Not executing {} because it does not meet preconditions.", this.getClass().getSimpleName());
    }
    logger.info("Done: {}/{}. Executing next step.", chainContext.getCurrentStep(), chainContext.getStepsCount());
    executeNextCommand(chainContext);
  }

  @Override
  protected void executeNextCommand(final C context) {
    // Read before the rest of the chain runs: the nested calls return here, and earlier steps,
    // which saw false, must not repeat the finishing work that the halting step already did.
    final boolean halted = context.isHaltExecution();
    if (!halted) {
      super.executeNextCommand(context);
    }
    // Whichever step has no successor finishes the event, whether it was halted or not.
    if (getNextCommand() == null) {
      logger.info("Last test step was successfully finished. Marking asynchronous process done.");
      asyncNotificationService.updateEvent(getEventType(), AsyncNotificationStatusDto.DONE);
      addEventSummary(context);
    }
    else if (halted) {
      logger.info("Not executing any other steps because the tester was halted.");
      asyncNotificationService.updateEvent(getEventType(), context.getStepsCount(), new Message(
          "application.validation.generic.description", new Object[0])
          , null);
      asyncNotificationService.updateEvent(getEventType(), AsyncNotificationStatusDto.DONE);
      addEventSummary(context);
    }
  }

  /**
   * Counts the WARN and ERROR messages already recorded on the event, then appends a title, both
   * counts and, only if either is non-zero, a recommendation. Example: 2 warnings and 0 errors
   * give the title, warnings 2, errors 0 and a recommendation with 2 and 0.
   */
  private void addEventSummary(final C context) {
    int warnCount = 0;
    int errorCount = 0;
    for (AsyncNotificationMessageDto messageDto : asyncNotificationService.findEventByType(this.getEventType()).getMessages()) {
      // The DTO type is mapped onto the domain enum by its name; Enum.valueOf throws if a name has
      // no matching constant.
      if (AsyncNotificationMessageType.WARN == AsyncNotificationMessageType.valueOf(messageDto.getType().name())) {
        warnCount++;
      }
      else if (AsyncNotificationMessageType.ERROR == AsyncNotificationMessageType.valueOf(messageDto.getType().name())) {
        errorCount++;
      }
    }
    logger.info("Summary: warnings - {}, errors - {}", warnCount, errorCount);
    asyncNotificationService.addSummaryMessage(getEventType(), "application.validation.generic.summary.title");
    asyncNotificationService.addSummaryMessage(getEventType(), "application.validation.generic.summary.warnings", warnCount);
    asyncNotificationService.addSummaryMessage(getEventType(), "application.validation.generic.summary.errors", errorCount);
    if (warnCount > 0 || errorCount > 0) {
      asyncNotificationService.addSummaryMessage(getEventType(), "application.validation.generic.summary.recommendation", warnCount, errorCount);
    }
  }

  /**
   * Performs the step's actual check. Findings are reported through the add methods below, and
   * context.haltExecution() stops all later steps.
   */
  protected abstract void test(I testerInput, C context);

  /**
   * By default every step runs; override this to skip the test when preconditions fail, without
   * stopping the chain.
   */
  protected boolean shouldExecute(final I testerInput, final C context) {
    return true;
  }

  /**
   * Example: prefix "p." and step name "s" give "p.s.description".
   */
  private String stepDescriptionMessageKey() {
    return getKeyPrefix() + getStepName() + KEY_DESCRIPTION_SUFFIX;
  }

  protected abstract String getStepName();


  /**
   * Chooses the level from the key itself: keys ending in ".warning", such as the result of
   * getMessageKey(false), become warnings and all others become infos.
   */
  protected void addInfoOrWarning(final String messageKey, final Object... params) {
    if (messageKey.endsWith(KEY_WARNING_SUFFIX)) {
      addWarning(messageKey, params);
    }
    else {
      addInfo(messageKey, params);
    }
  }

  /**
   * Resolves the key with its parameters in the current thread's locale and stores the resolved
   * text as a raw message; addWarning and addError do the same at their own levels.
   */
  protected void addInfo(final String messageKey, final Object... params) {
    final String message = messages.getMessage(messageKey, params, LocaleContextHolder.getLocale());
    asyncNotificationService.addInfoRawMessage(getEventType(), message);
  }

  protected void addWarning(final String messageKey, final Object... params) {
    final String message = messages.getMessage(messageKey, params, LocaleContextHolder.getLocale());
    asyncNotificationService.addWarningRawMessage(getEventType(), message);
  }

  protected void addError(final String messageKey, final Object... params) {
    final String message = messages.getMessage(messageKey, params, LocaleContextHolder.getLocale());
    asyncNotificationService.addErrorRawMessage(getEventType(), message);
  }

  /**
   * Passes the text unchanged to the service's non-raw variant; the plural forms below do this for
   * each element in iteration order.
   */
  protected void addErrorMessage(final String message) {
    asyncNotificationService.addErrorMessage(getEventType(), message);
  }

  protected void addErrorMessages(final Collection<String> messages) {
    for (String message : messages) {
      addErrorMessage(message);
    }
  }

  protected void addWarningMessage(final String message) {
    asyncNotificationService.addWarningMessage(getEventType(), message);
  }

  protected void addWarningMessages(final Collection<String> messages) {
    for (String message : messages) {
      addWarningMessage(message);
    }
  }

  protected void addInfoMessage(final String message) {
    asyncNotificationService.addInfoMessage(getEventType(), message);
  }

  protected void addInfoMessages(final Collection<String> messages) {
    for (String message : messages) {
      addInfoMessage(message);
    }
  }

  /**
   * Example with prefix "p." and step "s": true gives "p.s.success", false gives "p.s.warning" and
   * null gives just "p.s".
   */
  protected String getMessageKey(final Boolean success) {
    return getKeyPrefix() + getStepName() + getSuffix(success);
  }

  /**
   * Inserts the dot itself, so suffix "x" gives "p.s.x".
   */
  protected String getMessageKey(final String suffix) {
    return getKeyPrefix() + getStepName() + "." + suffix;
  }

  protected abstract String getKeyPrefix();

  private String getSuffix(final Boolean success) {
    if (success == null) {
      return "";
    }
    if (success) {
      return KEY_SUCCESS_SUFFIX;
    }
    return KEY_WARNING_SUFFIX;
  }

  /**
   * These setters let callers replace the field-injected collaborators.
   */
  public void setAsyncNotificationService(final AsyncNotificationService asyncNotificationService) {
    this.asyncNotificationService = asyncNotificationService;
  }

  public void setMessages(final MessageSourceAccessor messages) {
    this.messages = messages;
  }

}
