/*
 * Checks routine executors, which run an sh -c script to the end and report the outcome through
 * check, proc, func and exec. check gives a boolean, proc throws RoutineExecutionException on
 * failure, and func also returns stdout. exec returns the code, the output, the error text and any
 * start failure in one result. Further tests cover timeouts, output limits, environment and
 * directory, logging, and rejection of bad builder arguments. SAMPLE writes two stdout lines and
 * one stderr line and exits with 3, so it fails on both its code and its stderr.
 */
package com._1c.chassis.gears.process.executors;

import static com._1c.chassis.gears.process.executors.IMessagesList.Messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.RoutineExecutionException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.event.Level;

class RoutineExecutorTest {

  /**
   * Multi-line output is joined with the platform line separator, and the final line break is
   * dropped, as the expected strings show.
   */
  private static final String NL = System.lineSeparator();
  private static final String SAMPLE = "echo one; echo two; echo oops >&2; exit 3";

  @TempDir
  Path dir;

  private static IRoutineExecutor.IRoutineExecutorBuilder builder(String script) {
    return new ProcessExecutorsFactory().routineExecutorBuilder().command("sh", "-c", script);
  }

  @Test
  void checkNeedsZeroCodeNoErrorsAndPredicate() {
    // check passes only with exit code 0, empty stderr and, when given, a predicate that accepts
    // stdout; a command that cannot start yields false instead of an exception.
    assertTrue(builder("echo ok").build().check());
    assertTrue(builder("echo ok").build().check("ok"::equals));
    assertFalse(builder("echo ok").build().check("no"::equals));
    assertFalse(builder("exit 1").build().check());
    assertFalse(builder("echo e >&2").build().check());
    assertFalse(new ProcessExecutorsFactory().routineExecutorBuilder().command("/no/such/cmd").build().check());
  }

  @Test
  void procThrowsWithCodeAndMessage() {
    // A zero exit returns normally. A non-zero exit throws with the custom errorMessage, or with a
    // message built from the id, and the exception carries the code.
    builder("exit 0").build().proc();
    RoutineExecutionException e = assertThrows(RoutineExecutionException.class,
      () -> builder("exit 3").errorMessage("it broke").build().proc());
    assertEquals("it broke", e.getMessage());
    assertEquals(3, e.code());
    assertTrue(e.completed());
    e = assertThrows(RoutineExecutionException.class, () -> builder("exit 3").id("r").build().proc());
    assertEquals(Messages.executionFailed("r"), e.getMessage());
  }

  @Test
  void funcReturnsOutputAndFailsOnErrors() {
    IRoutineOut out = builder("echo one; echo two").build().func();
    assertTrue(out.exists());
    assertTrue(out.entire());
    assertEquals("one" + NL + "two", out.content());

    // func fails on any stderr output even when the code is 0, and the exception keeps that stderr
    // text.
    RoutineExecutionException e = assertThrows(RoutineExecutionException.class, () -> builder("echo e >&2").build().func());
    assertEquals(0, e.code());
    assertEquals("e", e.err().content());
    assertThrows(RoutineExecutionException.class, () -> builder("exit 2").build().func());
  }

  @Test
  void execReturnsWholeResult() {
    IRoutineResult result = builder(SAMPLE).build().exec();
    assertTrue(result.completed());
    assertEquals(3, result.code());
    assertEquals("one" + NL + "two", result.out().content());
    assertEquals("oops", result.err().content());
    assertNull(result.inProcessCause());

    // When the command cannot start, exec still returns a result: it is not completed, has no
    // output content and holds the start exception in inProcessCause.
    result = new ProcessExecutorsFactory().routineExecutorBuilder().command("/no/such/cmd").build().exec();
    assertFalse(result.completed());
    assertNull(result.out().content());
    assertNull(result.err().content());
    assertNotNull(result.inProcessCause());
  }

  @Test
  void timeoutThrowsWithoutDestroyingChild() throws InterruptedException {
    Path done = dir.resolve("done");
    // A 100 ms timeout is set against a 1 s script. The expected message carries 0, so the timeout
    // is shown in whole seconds, and the exception has no code.
    RoutineExecutionException e = assertThrows(RoutineExecutionException.class,
      () -> builder("sleep 1; touch " + done).id("r").timeout(Duration.ofMillis(100)).build().func());
    assertEquals(Messages.timeoutElapsed("r", 0), e.getMessage());
    assertNull(e.code());
    assertFalse(e.completed());
    // Polls for up to about 10 s for the marker file; its appearance proves the timed-out child
    // kept running.
    for (int i = 0; i < 100 && !Files.exists(done); i++) {
      Thread.sleep(100);
    }
    assertTrue(Files.exists(done));

    IRoutineResult result = builder("sleep 1").timeout(Duration.ofMillis(100)).build().exec();
    assertFalse(result.completed());
    assertNull(result.out().content());
  }

  @Test
  void outputLimitsKeepLastCharacters() {
    // Limits apply to the joined text, not the raw stream. Six characters of "abcdef" NL "ghij"
    // leave "f" NL "ghij", three bytes of "abcdef" leave "def", and entire turns false in both
    // cases.
    IRoutineOut out = builder("echo abcdef; echo ghij").outErrSymbolsLimit(6).build().func();
    assertEquals("f" + NL + "ghij", out.content());
    assertFalse(out.entire());
    IRoutineResult result = builder("echo abcdef >&2").outErrBytesLimit(ByteSize.ofBytes(3)).build().exec();
    assertEquals("def", result.err().content());
    assertFalse(result.err().entire());
  }

  @Test
  void environmentAndDirectory() throws Exception {
    File directory = dir.toFile();
    IRoutineOut out = builder("echo $FOO; pwd; echo $HOME").environment(Map.of("FOO", "bar")).directory(directory)
      .build().func();
    // pwd prints the resolved path, so the directory is compared in canonical form. HOME is still
    // inherited, which shows the given map adds to the environment rather than replacing it.
    assertEquals(String.join(NL, "bar", directory.getCanonicalPath(), System.getenv("HOME")), out.content());
  }

  @Test
  void logsCommandLinesAndFailure() {
    List<String> records = Collections.synchronizedList(new ArrayList<>());
    // At WARN, each output line is logged as id[stream]line. The command line is logged at info
    // with the script quoted, and the failure is logged at error with its message and the captured
    // output.
    assertThrows(RoutineExecutionException.class, () -> builder(SAMPLE).id("r").outErrLogLevel(Level.WARN)
      .logger(ProcessExecutorTest.recordingLogger(records)).build().func());
    assertTrue(records.contains("warn [r[stdout]one]"), records::toString);
    assertTrue(records.contains("warn [r[stderr]oops]"), records::toString);
    assertTrue(records.stream().anyMatch(r -> r.startsWith("info") && r.contains("sh -c \"" + SAMPLE + "\"")),
      records::toString);
    assertTrue(records.stream().anyMatch(r -> r.startsWith("error") && r.contains(Messages.executionFailed("r"))
      && r.contains("two") && r.contains("oops")), records::toString);
  }

  @Test
  void startFailureThrowsWithoutCode() {
    // A start failure gets a message built from the command and has no exit code.
    IRoutineExecutor executor = new ProcessExecutorsFactory().routineExecutorBuilder().command("/no/such/cmd").build();
    RoutineExecutionException e = assertThrows(RoutineExecutionException.class, executor::proc);
    assertEquals(Messages.failedToCreateAndStartProcess("/no/such/cmd"), e.getMessage());
    assertNull(e.code());
    assertThrows(RoutineExecutionException.class, executor::func);
  }

  @Test
  void builderRejectsBadArguments() {
    IRoutineExecutor.IRoutineExecutorBuilder builder = new ProcessExecutorsFactory().routineExecutorBuilder();
    // Each bad argument is rejected by its setter at once, and build without a command also
    // throws.
    assertThrows(IllegalArgumentException.class, () -> builder.command());
    assertThrows(IllegalArgumentException.class, () -> builder.command((List<String>) null));
    assertThrows(IllegalArgumentException.class, () -> builder.command(Arrays.asList("sh", null)));
    Map<String, String> environment = new HashMap<>();
    environment.put(null, "x");
    assertThrows(IllegalArgumentException.class, () -> builder.environment(environment));
    assertThrows(IllegalArgumentException.class, () -> builder.logger(null));
    assertThrows(IllegalArgumentException.class, () -> builder.outErrSymbolsLimit(0));
    assertThrows(IllegalArgumentException.class, builder::build);
  }
}
