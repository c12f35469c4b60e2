package com._1c.chassis.gears.process;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Factory for process executors.
 * Provides routine and process executor builders.
 */
@ThreadSafe
public interface IProcessExecutorsFactory {

  /**
   * Return routine executor builder.
   * @return routine executor builder
   */
  @Nonnull
  IRoutineExecutor.IRoutineExecutorBuilder routineExecutorBuilder();

  /**
   * Returns process executor builder.
   * @return process executor builder
   */
  @Nonnull
  IProcessExecutor.IProcessExecutorBuilder processExecutorBuilder();
}
