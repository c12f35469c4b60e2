package com._1c.chassis.gears.process;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Result of complete routine execution.
 */
@Immutable
public interface IRoutineResult {

  /**
   * Returns whether the process has terminated normally.
   */
  boolean completed();

  /**
   * Returns exit code.
   * Any specified value will be returned, if process finished normally or not.
   */
  int code();

  /**
   * Returns process output.
   */
  @Nonnull
  IRoutineOut out();

  /**
   * Returns process err output.
   */
  @Nonnull
  IRoutineErr err();

  /**
   * Exception which has occurred during executor background processing.
   * e.g. some exceptions from subscriber, {@link IOException} from draining or sending input stream.
   * <p>
   * Process execution is aborted upon same criteria as execution can be interrupted,
   * if an exception will be thrown from other executor's method,
   * e.g. {@link IProcessExecutor#waitFor},
   * {@link IProcessExecutor#waitForAndDestroy(Duration, Duration)} or
   * {@link IRoutineExecutor#proc},
   * {@link IRoutineExecutor#exec},
   * {@link IRoutineExecutor#func},
   * {@link IRoutineExecutor#check}.
   * <p>
   * Invoke to learn whether this background process communication
   * has completed exceptionally, e.g. such that it could lead to data loss.
   */
  @Nullable
  Exception inProcessCause();
}
