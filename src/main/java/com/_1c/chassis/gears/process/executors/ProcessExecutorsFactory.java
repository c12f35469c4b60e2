/*
 * Stateless factory that hands out builders by delegating to the static builder() methods of
 * RoutineExecutor and ProcessExecutor; with no fields, one instance can serve any number of
 * threads.
 */
package com._1c.chassis.gears.process.executors;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.IProcessExecutorsFactory;
import com._1c.chassis.gears.process.IRoutineExecutor;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class ProcessExecutorsFactory implements IProcessExecutorsFactory {

  @Override
  @Nonnull
  public IRoutineExecutor.IRoutineExecutorBuilder routineExecutorBuilder() {
    return RoutineExecutor.builder();
  }

  @Override
  @Nonnull
  public IProcessExecutor.IProcessExecutorBuilder processExecutorBuilder() {
    return ProcessExecutor.builder();
  }

}
