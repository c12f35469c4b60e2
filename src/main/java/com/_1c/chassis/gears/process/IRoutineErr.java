package com._1c.chassis.gears.process;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Result of complete routine execution.
 */
@Immutable
public interface IRoutineErr {

  /**
   * Retrieves err of routine and drops it from {@link IRoutineResult}.
   * Use this method to decrease process heap size for long-running processes with a lot of (or big) err lines.
   * @return routine err or {@code null} if the routine finished abnormally
   */
  @Nullable
  String content();

  /**
   * Returns whether routine err fully covers output stream of the process.
   * @see #content()
   * @return {@code true} if routine err fully covers output stream of the process
   *  or if the routine finished abnormally
   */
  boolean entire();

  /**
   * Returns whether the routine finished normally and provided an err entry.
   */
  boolean exists();
}
