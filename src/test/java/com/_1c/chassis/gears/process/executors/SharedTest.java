/*
 * Covers the shared helpers. Message templates fill their placeholders by argument index, and
 * CommandExecutorBase derives the console encodings from the sun.stdout.encoding and
 * sun.stderr.encoding system properties.
 */
package com._1c.chassis.gears.process.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SharedTest {

  @Test
  void messagesFillArgumentsByIndex() {
    assertEquals("Routine \"r\" failed to complete executions in 5 seconds.",
      IMessagesList.Messages.timeoutElapsed("r", 5));
    // Placement follows the index, not the argument order: the command is passed first yet appears
    // after the thread name.
    assertEquals("Auxiliary thread \"t\" for process output reader is still alive (command \"c\").",
      IMessagesList.Messages.routineThreadStillAlive("c", "t"));
  }

  @Test
  void stdEncodingComesFromSunProperties() {
    String out = System.getProperty("sun.stdout.encoding");
    String err = System.getProperty("sun.stderr.encoding");
    // System properties are global to the JVM, so the original values are saved above and put back
    // in finally.
    try {
      System.setProperty("sun.stdout.encoding", "ISO-8859-1");
      assertEquals(StandardCharsets.ISO_8859_1, CommandExecutorBase.getStdOutEncoding());
      // cp65001 maps to UTF-8, and an unknown name or a missing property falls back to the default
      // charset.
      System.setProperty("sun.stdout.encoding", "cp65001");
      assertEquals(StandardCharsets.UTF_8, CommandExecutorBase.getStdOutEncoding());
      System.setProperty("sun.stdout.encoding", "no-such-charset");
      assertEquals(Charset.defaultCharset(), CommandExecutorBase.getStdOutEncoding());
      System.clearProperty("sun.stdout.encoding");
      assertEquals(Charset.defaultCharset(), CommandExecutorBase.getStdOutEncoding());
      System.setProperty("sun.stderr.encoding", "UTF-16BE");
      assertEquals(StandardCharsets.UTF_16BE, CommandExecutorBase.getStdErrEncoding());
    } finally {
      restore("sun.stdout.encoding", out);
      restore("sun.stderr.encoding", err);
    }
  }

  /**
   * System.setProperty rejects a null value, so a property that was originally absent is cleared
   * instead.
   */
  private static void restore(String property, String value) {
    if (value == null) {
      System.clearProperty(property);
    } else {
      System.setProperty(property, value);
    }
  }
}
