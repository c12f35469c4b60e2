package com._1c.chassis.gears.process;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Result of complete routine execution.
 */
@Immutable
public interface IRoutineOut {

  /**
   * Retrieves output of routine and drops it from {@link IRoutineResult}.
   * Use this method to decrease process heap size for long-running processes with a lot of (or big) output lines.
   * @return routine output or {@code null} if the routine finished abnormally
   */
  @Nullable
  String content();
  
  /**
   * Returns whether routine output fully covers output stream of the process.
   * @see #content()
   * @return {@code true} if routine output fully covers output stream of the process
   *  or if the routine finished abnormally
   */
  boolean entire();
  
  /**
   * Returns whether the routine finished normally and provided an output entry.
   */
  boolean exists();
}
