/*
 * Exercises process executors from ProcessExecutorsFactory against real POSIX commands (sh, cat,
 * echo, sleep). Each test builds an executor through the builder helper and wires its input from a
 * publisher, a file or a byte streamer. Output goes to line subscribers, files or byte streamers.
 * The test then calls waitFor, waitForAndDestroy or close and checks exit codes, collected lines
 * and messages. Lines is the shared subscriber that records each line with the name of the thread
 * delivering it. recordingLogger turns every logger call into a string so that log output can be
 * asserted.
 */
package com._1c.chassis.gears.process.executors;

import static com._1c.chassis.gears.process.executors.IMessagesList.Messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.ProcessInterruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

class ProcessExecutorTest {

  @TempDir
  Path dir;

  /**
   * Every test starts from a fresh factory builder with the command already set, and chains its
   * other options on the returned builder before build.
   */
  private static IProcessExecutor.IProcessExecutorBuilder builder(String... command) {
    return new ProcessExecutorsFactory().processExecutorBuilder().command(command);
  }

  /** Collects lines, requesting one at a time. */
  static class Lines implements Flow.Subscriber<String> {
    /**
     * These lists are synchronized because onNext runs on an executor thread rather than the test
     * thread; threads holds the delivering thread's name at the same index as its line.
     */
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    final List<String> threads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so that the test thread sees the write made in onComplete once waitFor has
     * returned.
     */
    volatile boolean completed;
    private Flow.Subscription subscription;

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
      this.subscription = subscription;
      // Demand starts at one; without this request no onNext call would arrive.
      subscription.request(1);
    }

    @Override
    public void onNext(String line) {
      lines.add(line);
      threads.add(Thread.currentThread().getName());
      // The next line is requested only after this one is stored, so at most one line is
      // outstanding at a time.
      subscription.request(1);
    }

    /**
     * Errors are ignored here; the tests observe failures through the exception thrown by waitFor
     * instead.
     */
    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onComplete() {
      completed = true;
    }
  }

  /** A logger that records every call with its arguments. */
  static Logger recordingLogger(List<String> records) {
    // Methods returning boolean, such as isInfoEnabled, answer true so no level is filtered out.
    // Every other call is recorded as its name plus its arguments, so info called with "a" records
    // "info [a]".
    return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
      (proxy, method, args) -> {
        if (method.getReturnType() == boolean.class) {
          return true;
        }
        records.add(method.getName() + " " + Arrays.deepToString(args));
        return null;
      });
  }

  @Test
  void startsAndWaitsForExitCode() {
    // The exit status 5 from sh comes back unchanged from waitFor.
    assertEquals(5, builder("sh", "-c", "exit 5").build().waitFor());
  }

  @Test
  void feedsInputFromPublisherFileAndStreamer() throws IOException {
    Lines out = new Lines();
    // Closing the publisher ends cat's input so it reaches end of file and exits; the later close
    // by try-with-resources has no further effect.
    try (SubmissionPublisher<String> publisher = new SubmissionPublisher<>()) {
      IProcessExecutor executor = builder("cat").inLinesPublisher(publisher)
        .inLinesPublisherEncoding(StandardCharsets.UTF_8).outLinesSubscriber(out).build();
      publisher.submit("a");
      publisher.submit("b");
      publisher.close();
      // The assertions below expect all lines and the completion signal to have been delivered by
      // the time waitFor returns.
      assertEquals(0, executor.waitFor());
    }
    assertEquals(List.of("a", "b"), out.lines);
    assertTrue(out.completed);

    Path in = Files.writeString(dir.resolve("in"), "x\n");
    Path copy = dir.resolve("copy");
    // The file route copies bytes unchanged, including the trailing newline that line subscribers
    // drop.
    builder("cat").inFile(in).outFile(copy).build().waitFor();
    assertEquals("x\n", Files.readString(copy));

    List<String> read = new ArrayList<>();
    // The input streamer must close its stream so that cat sees end of input, while the output
    // streamer reads its stream to the end.
    builder("cat")
      .inBytesStreamer(stream -> {
        try (stream) {
          stream.write("bytes".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      })
      .outBytesStreamer(stream -> read.add(readAll(stream)))
      .build().waitFor();
    assertEquals(List.of("bytes"), read);
  }

  @Test
  void readsErrorsSeparatelyMergedOrToFile() throws IOException {
    Lines out = new Lines();
    Lines err = new Lines();
    // printf writes the two UTF-8 bytes of é. Decoding them as ISO-8859-1 yields the two
    // characters Ã and ©, which shows that the configured output encoding is applied.
    builder("sh", "-c", "printf '\\303\\251\\n'; echo e >&2").outLinesSubscriber(out)
      .outLinesSubscriberEncoding(StandardCharsets.ISO_8859_1).errLinesSubscriber(err).build().waitFor();
    assertEquals(List.of("\u00c3\u00a9"), out.lines);
    assertEquals(List.of("e"), err.lines);

    Lines merged = new Lines();
    // With redirectErr, stderr joins stdout, so one subscriber receives both lines in the order
    // they were written.
    builder("sh", "-c", "echo o; echo e >&2").redirectErr(true).outLinesSubscriber(merged).build().waitFor();
    assertEquals(List.of("o", "e"), merged.lines);

    Path errFile = dir.resolve("err");
    builder("sh", "-c", "echo e >&2").errFile(errFile).build().waitFor();
    assertEquals("e\n", Files.readString(errFile));
  }

  @Test
  void waitForAndDestroyStopsRunningChild() {
    IProcessExecutor executor = builder("sleep", "30").build();
    long start = System.nanoTime();
    // The child gets 100 ms to finish and then up to 5 s to end after being destroyed. The 10 s
    // bound shows the 30 s sleep was cut short, and the non-zero code shows it did not exit
    // normally.
    int code = executor.waitForAndDestroy(Duration.ofMillis(100), Duration.ofSeconds(5));
    assertTrue(Duration.ofNanos(System.nanoTime() - start).toSeconds() < 10);
    assertTrue(code != 0);
  }

  @Test
  void closeStopsChildAndCancelsWaiting() {
    IProcessExecutor executor = builder("sleep", "30").id("p").build();
    // A close made before any wait ends the child, after which waitFor throws
    // CancellationException with the message built from the id "p".
    executor.close();
    CancellationException e = assertThrows(CancellationException.class, executor::waitFor);
    assertEquals(Messages.processExecutionCancelled("p"), e.getMessage());
  }

  @Test
  void failuresOfSubscribersStreamersAndInterruption() {
    // A subscriber that throws on its first line makes waitFor throw IllegalStateException, whose
    // message is built from the id.
    Lines failing = new Lines() {
      @Override
      public void onNext(String line) {
        throw new IllegalArgumentException("boom");
      }
    };
    IProcessExecutor executor = builder("echo", "x").id("p").outLinesSubscriber(failing).build();
    IllegalStateException e = assertThrows(IllegalStateException.class, executor::waitFor);
    assertEquals(Messages.processExecutionFailed("p"), e.getMessage());

    IProcessExecutor streamer = builder("echo", "x").outBytesStreamer(stream -> {
      throw new IllegalArgumentException("boom");
    }).build();
    assertThrows(IllegalStateException.class, streamer::waitFor);

    IProcessExecutor input = builder("cat").inBytesStreamer(stream -> {
      throw new IllegalArgumentException("boom");
    }).build();
    assertThrows(IllegalStateException.class, input::waitFor);

    IProcessExecutor sleeping = builder("sleep", "30").id("p").build();
    // With the interrupt flag already set, the wait fails at once. Thread.interrupted then checks
    // that the flag was restored and clears it so that later tests are unaffected.
    Thread.currentThread().interrupt();
    ProcessInterruptedException interrupted = assertThrows(ProcessInterruptedException.class, sleeping::waitFor);
    assertTrue(Thread.interrupted());
    assertEquals(Messages.processInterrupted("p"), interrupted.getMessage());
    // Ends the sleep child that is still running after the interrupted wait.
    sleeping.close();
  }

  @Test
  void runsOnGivenPoolWithNamedThreadsAndLogsLines() {
    ExecutorService pool = Executors.newFixedThreadPool(3);
    List<String> records = Collections.synchronizedList(new ArrayList<>());
    Lines out = new Lines();
    // The 33-character id is cut to its first 25 characters plus "..." in the scanner thread's
    // name, while the log record keeps the whole id. The given pool is used but left running, so
    // the test shuts it down.
    builder("echo", "one").id("a-process-id-longer-than-25-chars").threadPool(pool)
      .logger(recordingLogger(records)).outLinesSubscriber(out).build().waitFor();
    assertEquals(List.of("a-process-id-longer-than-... process stdout scanner"), out.threads);
    assertFalse(pool.isShutdown());
    pool.shutdown();
    assertTrue(records.contains("info [a-process-id-longer-than-25-chars[stdout]one]"), records::toString);
  }

  /**
   * Reads the whole stream as UTF-8 and wraps IOException so the method can be called inside a
   * lambda.
   */
  private static String readAll(InputStream stream) {
    try {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
