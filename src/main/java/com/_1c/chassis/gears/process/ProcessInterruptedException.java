/*
 * Runtime exception for a thread that was interrupted while it waited for a process.
 */
package com._1c.chassis.gears.process;

/**
 * Signals that the thread waiting for a process was interrupted; its interrupt flag stays set.
 */
public class ProcessInterruptedException extends RuntimeException {

  public ProcessInterruptedException(String message, Throwable cause) {
    super(message, cause);
  }
}
