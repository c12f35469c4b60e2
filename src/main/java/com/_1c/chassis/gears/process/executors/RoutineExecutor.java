/*
 * Runs a command once per run method through ProcessExecutor, keeping the tails of its stdout and
 * stderr, and reports the outcome as a boolean, an exception, the output or a whole result.
 */
package com._1c.chassis.gears.process.executors;

import static com._1c.chassis.gears.process.executors.IMessagesList.Messages;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.process.IRoutineErr;
import com._1c.chassis.gears.process.IRoutineExecutor;
import com._1c.chassis.gears.process.IRoutineOut;
import com._1c.chassis.gears.process.IRoutineResult;
import com._1c.chassis.gears.process.RoutineExecutionException;
import com._1c.chassis.gears.process.Subscribers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Routine executor running its command once per run method.
 */
@NotThreadSafe
public final class RoutineExecutor extends CommandExecutorBase implements IRoutineExecutor {

  private final Logger logger;
  private final List<String> command;
  private final String commandLine;
  private final String name;
  private final Map<String, String> environment;
  private final File directory;
  /**
   * Maximum number of characters kept from each of stdout and stderr per run.
   */
  private final int outErrSymbolsLimit;
  /**
   * Null means that each run waits with no limit.
   */
  private final Duration timeout;
  /**
   * Used for failures that carry no message of their own.
   */
  private final String errorMessage;
  private final Level outErrLogLevel;

  private RoutineExecutor(RoutineExecutorBuilder builder) {
    logger = builder.logger;
    command = builder.command;
    // Computed once and reused as the default name and in log messages.
    commandLine = ProcessExecutor.commandLine(command);
    name = builder.id != null ? builder.id : commandLine;
    environment = builder.environment;
    directory = builder.directory;
    outErrSymbolsLimit = builder.outErrSymbolsLimit;
    timeout = builder.timeout;
    errorMessage = builder.errorMessage;
    outErrLogLevel = builder.outErrLogLevel;
  }

  /**
   * Returns a new routine executor builder.
   */
  @Nonnull
  public static RoutineExecutorBuilder builder() {
    return new RoutineExecutorBuilder();
  }

  @Override
  public boolean check() {
    // True only when the process exits with 0 and writes nothing to stderr; the stdout text is not
    // checked.
    return check(out -> true);
  }

  @Override
  public boolean check(Predicate<String> isRoutineSuccess) {
    Result result = run(false);
    // The && keeps the predicate from running on a failed run; out.content is read as a field, not
    // through content(), so it stays available.
    return result.succeeded() && isRoutineSuccess.test(result.out.content);
  }

  @Override
  public void proc() {
    // Runs with inheritIO, so nothing is captured; only completion and exit code 0 are required.
    Result result = run(true);
    if (!result.completed() || result.code != 0) {
      throw failure(result);
    }
  }

  @Nonnull
  @Override
  public IRoutineOut func() {
    Result result = run(false);
    // Fails on no completion, a nonzero code or any stderr text, and otherwise returns the stdout
    // tail.
    if (!result.succeeded()) {
      throw failure(result);
    }
    return result.out;
  }

  @Nonnull
  @Override
  public IRoutineResult exec() {
    // Does not throw for a failed run; failure shows as completed() false, code -1 and
    // inProcessCause.
    return run(false);
  }

  /**
   * Each run builds a new ProcessExecutor with fresh LastLines subscribers, so runs share no
   * output; no pool is passed, so each executor creates and shuts down its own.
   */
  private Result run(boolean inheritIO) {
    Subscribers.LastLines outLines = Subscribers.lastLinesInChars(outErrSymbolsLimit);
    Subscribers.LastLines errLines = Subscribers.lastLinesInChars(outErrSymbolsLimit);
    ProcessExecutor.ProcessExecutorBuilder builder = ProcessExecutor.builder()
      .id(name)
      .command(command)
      .environment(environment)
      .outErrLogLevel(outErrLogLevel)
      .inheritIO(inheritIO)
      .outLinesSubscriber(outLines)
      .errLinesSubscriber(errLines);
    if (directory != null) {
      builder.directory(directory.toPath());
    }
    if (logger != null) {
      builder.logger(logger);
      logger.info("Executing routine \"{}\": {}", name, commandLine);
    }
    ProcessExecutor executor;
    try {
      executor = builder.build();
    } catch (IllegalStateException e) {
      // A start failure becomes a Result without a code rather than an exception.
      return new Result(null, outLines, errLines, e, Messages.failedToCreateAndStartProcess(name));
    }
    try {
      // On timeout the Result records the cause, and the process is not destroyed here.
      return new Result(executor.waitFor(timeout), outLines, errLines, null, null);
    } catch (TimeoutException e) {
      return new Result(null, outLines, errLines, e, Messages.timeoutElapsed(name, timeout.getSeconds()));
    } catch (IllegalStateException e) {
      // An execution failure or cancellation from waitFor keeps a null failure text, so failure()
      // falls back to errorMessage or the default message.
      return new Result(null, outLines, errLines, e, null);
    }
  }

  private RoutineExecutionException failure(Result result) {
    // Message priority: the Result's own failure text, then the configured errorMessage, then the
    // default. The log reads the tails from outLines and errLines, not from the read-once
    // RoutineOutput.
    String message = result.failure != null ? result.failure
      : errorMessage != null ? errorMessage : Messages.executionFailed(name);
    if (logger != null) {
      logger.error("{} Command: {}, directory: {}, environment: {}, stdout tail: {}, stderr tail: {}",
        message, commandLine, directory, environment, result.outLines.content(), result.errLines.content());
    }
    return new RoutineExecutionException(message, result.code, result.err);
  }

  /**
   * Outcome of one run.
   */
  private static final class Result implements IRoutineResult {
    /**
     * Null when the process did not complete; code() maps that to -1.
     */
    private final Integer code;
    private final Subscribers.LastLines outLines;
    private final Subscribers.LastLines errLines;
    private final RoutineOutput out;
    private final RoutineOutput err;
    private final Exception cause;
    private final String failure;

    private Result(@Nullable Integer code, Subscribers.LastLines outLines, Subscribers.LastLines errLines,
                   @Nullable Exception cause, @Nullable String failure) {
      this.code = code;
      this.outLines = outLines;
      this.errLines = errLines;
      // Output is exposed only for a completed run; otherwise RoutineOutput reports exists as
      // false with null content.
      this.out = new RoutineOutput(code != null ? outLines : null);
      this.err = new RoutineOutput(code != null ? errLines : null);
      this.cause = cause;
      this.failure = failure;
    }

    private boolean succeeded() {
      // err.content is read as a field; for a run without a code, completed() is false, so the
      // null content is never reached.
      return completed() && code == 0 && err.content.isEmpty();
    }

    @Override
    public boolean completed() {
      return code != null;
    }

    @Override
    public int code() {
      return code != null ? code : -1;
    }

    @Nonnull
    @Override
    public IRoutineOut out() {
      return out;
    }

    @Nonnull
    @Override
    public IRoutineErr err() {
      return err;
    }

    @Nullable
    @Override
    public Exception inProcessCause() {
      return cause;
    }
  }

  /**
   * Kept output or error output of a run.
   */
  private static final class RoutineOutput implements IRoutineOut, IRoutineErr {
    /**
     * Not final because content() hands the text out once and clears it, so a second call returns
     * null.
     */
    private String content;
    private final boolean entire;
    private final boolean exists;

    private RoutineOutput(@Nullable Subscribers.LastLines lines) {
      exists = lines != null;
      content = exists ? lines.content() : null;
      // Absent output counts as entire, since nothing was dropped from it.
      entire = !exists || lines.entire();
    }

    @Nullable
    @Override
    public String content() {
      String kept = content;
      content = null;
      return kept;
    }

    @Override
    public boolean entire() {
      return entire;
    }

    @Override
    public boolean exists() {
      return exists;
    }
  }

  /**
   * Builder of routine executors; building starts nothing.
   */
  @NotThreadSafe
  public static final class RoutineExecutorBuilder implements IRoutineExecutorBuilder {
    private Logger logger;
    private String id;
    private List<String> command;
    private Map<String, String> environment = Map.of();
    private File directory;
    private int outErrSymbolsLimit = DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT;
    private Duration timeout;
    private String errorMessage;
    private Level outErrLogLevel = Level.INFO;

    private RoutineExecutorBuilder() {
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder logger(Logger logger) {
      validateLogger(logger);
      this.logger = logger;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder id(String id) {
      this.id = id;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder command(String... command) {
      return command(command == null ? null : Arrays.asList(command));
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder command(List<String> command) {
      validateCommand(command);
      this.command = command;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder environment(Map<String, String> environment) {
      validateEnvironment(environment);
      this.environment = environment;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder directory(File workingDirectory) {
      this.directory = workingDirectory;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder outErrSymbolsLimit(int outErrSymbolsLimit) {
      if (outErrSymbolsLimit <= 0) {
        throw new IllegalArgumentException("Output symbols limit must be positive.");
      }
      this.outErrSymbolsLimit = outErrSymbolsLimit;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder outErrBytesLimit(ByteSize size) {
      // Bytes are taken as a character count and capped at Integer.MAX_VALUE; for example
      // 5,000,000,000 bytes becomes 2147483647, and zero or a negative size is rejected by the
      // check above.
      return outErrSymbolsLimit((int) Math.min(size.toBytes(), Integer.MAX_VALUE));
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder timeout(Duration timeout) {
      this.timeout = timeout;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder errorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutorBuilder outErrLogLevel(Level outErrLogLevel) {
      validateOutputLogLevel(outErrLogLevel);
      this.outErrLogLevel = outErrLogLevel;
      return this;
    }

    @Nonnull
    @Override
    public RoutineExecutor build() {
      // Checked again because command has no default; building starts no process.
      validateCommand(command);
      return new RoutineExecutor(this);
    }
  }
}
