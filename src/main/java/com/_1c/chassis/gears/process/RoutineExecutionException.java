/*
 * Runtime exception that carries a failed routine's message together with its exit code, if any,
 * and its captured standard error.
 */
package com._1c.chassis.gears.process;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Signals that routine has failed execution.
 * <p>
 * This error is thrown when the exit code of the process is not equal to zero.
 * <p>
 * Also this exception contains additional information regarding process error including
 * standard error lines and line with process execution error message (specified with
 * {@link IRoutineExecutor.IRoutineExecutorBuilder#errorMessage(String)} call or default one if not specified).
 */
public class RoutineExecutionException extends RuntimeException {
  /**
   * Boxed so that null can mean no exit code is known; completed() is derived from this field.
   */
  private final Integer code;
  private final IRoutineErr err;


  public RoutineExecutionException(String message, @Nullable Integer code, IRoutineErr err) {
    super(message);
    this.code = code;
    this.err = err;
  }

  /**
   * Returns whether an exit code of the process is known.
   */
  public boolean completed() {
    // True exactly when the constructor received a non-null code, e.g. code 3 gives true and null
    // gives false.
    return code != null;
  }

  /**
   * An exit code of the process that failed.
   * @return exit code
   */
  @Nullable
  public Integer code() {
    return code;
  }

  /**
   * Standard error from executed process.
   * @return standard error
   */
  @Nonnull
  public IRoutineErr err() {
    return err;
  }
}
