/*
 * Declares the localized message texts the executors use for failures, timeouts, cancellation and
 * logging. The {0} and {1} placeholders in each @DefaultString text correspond to the method's
 * parameters by index.
 */
package com._1c.chassis.gears.process.executors;

import com._1c.g5.i18n.DefaultString;
import com._1c.g5.i18n.Localizable;
import com._1c.g5.i18n.LocalizableFactory;

/**
 * A list of localized messages.
 */
@Localizable
public interface IMessagesList {

  /**
   * Single shared instance, built once by LocalizableFactory when the interface is initialized; as
   * an interface field it is implicitly public static final.
   */
  IMessagesList Messages = (IMessagesList) LocalizableFactory.create(IMessagesList.class);

  @DefaultString("Failed to create and start the process to execute routine \"{0}\".")
  String failedToCreateAndStartProcess(String routineName);

  @DefaultString("Routine \"{0}\" execution has failed.")
  String executionFailed(String routineName);

  /**
   * timeoutSeconds fills {1}, so a caller holding a Duration must convert it to whole seconds
   * first.
   */
  @DefaultString("Routine \"{0}\" failed to complete executions in {1} seconds.")
  String timeoutElapsed(String routineName, long timeoutSeconds);

  @DefaultString("Process \"{0}\" execution cancelled.")
  String processExecutionCancelled(String processName);

  @DefaultString("Failed to await process \"{0}\" execution.")
  String processInterrupted(String processName);

  @DefaultString("Process \"{0}\" failed.")
  String processExecutionFailed(String processName);

  /**
   * Unlike timeoutElapsed, the second argument here is in milliseconds.
   */
  @DefaultString("Failed to destroy process \"{0}\" in {1} millis.")
  String failedToDestroyProcess(String processName, long waitForMillis);

  @DefaultString("Failed to destroy process \"{0}\" since the thread was interrupted.")
  String failedToDestroyProcessDueToInterruption(String processName);

  @DefaultString(value = "Was not able to change the thread name.")
  String cantChangeThreadName();

  @DefaultString(value = "Pool for command \"{0}\" might not have stopped.")
  String failedToStopPool(String command);

  @DefaultString(value = "Failed to stop process for command \"{0}\".")
  String failedToStopProcess(String command);

  @DefaultString(value = "Process for command \"{0}\" failed to completed.")
  String processHasntCompleted(String command);

  @DefaultString(value = "Process for command \"{0}\" did not start.")
  String processDidntStart(String command);

  @DefaultString(value = "Subscriber has thrown an exception from one of its methods.")
  String subscriberException();

  @DefaultString(value = "discarded due to the buffer size limitation")
  String discarded();

  @DefaultString(value = "Process starter has failed to process output (command \"{0}\").")
  String outBytesStreamerFailure(String command);

  @DefaultString(value = "Failed to read process output (command \"{0}\").")
  String failedToScanForLines(String command);

  /**
   * Arguments map by index, not by their position in the text: threadName fills {1} although it
   * appears first, and command fills {0}.
   */
  @DefaultString(value = "Auxiliary thread \"{1}\" for process output reader is still alive (command \"{0}\").")
  String routineThreadStillAlive(String command, String threadName);
}
