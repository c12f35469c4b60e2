/*
 * Declares a one-shot external command runner and its builder. A caller configures
 * IRoutineExecutorBuilder with the command, environment, working directory, how much stdout and
 * stderr text to keep, timeout, failure message and log level for scanned lines, then calls build
 * to get a RoutineExecutor. The command is then launched through one of the run methods, which
 * differ only in how they report the outcome: check reduces it to a boolean, optionally tested
 * against a predicate over the output; proc returns nothing; func returns the captured output;
 * exec returns an IRoutineResult with the exit code, output, error output and any background
 * exception. Neither the executor nor its builder is marked for concurrent use.
 */
package com._1c.chassis.gears.process;

import com._1c.chassis.gears.bytesize.ByteSize;
import com._1c.chassis.gears.process.executors.RoutineExecutor;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Routine executor. Executes routine as separate process:
 * <ul>
 *   <li>File system related ({@link ProcessBuilder#redirectInput(File)},
 *   {@link ProcessBuilder#redirectOutput(File)}, {@link ProcessBuilder#redirectError(File)})</li>
 *   <li>Working directory ({@link ProcessBuilder#directory()}</li>
 *   <li>Environment variables could be redefined ({@link ProcessBuilder#environment()}</li>
 * </ul>
 * Provides several methods to launch routine which handle errors in a different way.
 */
@NotThreadSafe
public interface IRoutineExecutor {

  /**
   * Checks if something goes wrong during the process execution.
   *
   * @return {@code true} if process terminates with a zero code and doesn't print anything to standard error
   * @throws CancellationException if the process was stopped
   * @throws ProcessInterruptedException if this thread was interrupted
   */
  boolean check();

  /**
   * Checks if something goes wrong during the process execution.
   *
   * @param isRoutineSuccess additional predicate for checking specific conditions
   * @return {@code true} if process terminates with a zero code,
   *         doesn't print anything to standard error and the passed predicate returns {@code true} for the routine
   *         output
   * @throws CancellationException if the process was stopped
   * @throws ProcessInterruptedException if this thread was interrupted
   */
  boolean check(Predicate<String> isRoutineSuccess);

  /**
   * Launches the routine and waits until it terminates.
   * <p>
   * As this methods uses {@link ProcessBuilder#inheritIO()} standard output, standard error and standard input
   * streams are connected to parent process's streams.
   * <p>
   * Any error check is responsibility of a user.
   *
   * @throws RoutineExecutionException is an alias for {@link IllegalStateException} that contains an additional
   *                                   error information in case of process failure
   * @throws ProcessInterruptedException if this thread was interrupted
   */
  void proc();

  /**
   * Launches the routine and waits until it terminates.
   * <p>
   * As this methods uses {@link ProcessBuilder#redirectErrorStream(boolean)} it will fail when routine will print
   * something into standard error stream.
   *
   * @throws RoutineExecutionException if process terminates with non-zero code.
   * @throws ProcessInterruptedException if this thread was interrupted
   */
  @Nonnull
  IRoutineOut func();

  /**
   * Launches the routine and waits until it terminates.
   * @throws ProcessInterruptedException if this thread was interrupted
   */
  @Nonnull
  IRoutineResult exec();

  /**
   * Routine executor builder.
   * Creates routine executor instances on {@link #build()} call.
   */
  @NotThreadSafe
  interface IRoutineExecutorBuilder {

    /**
     * Interface fields are implicitly public static final, so this is a compile-time constant that
     * implementations and callers can read without an instance. 1024 * 1024 gives 1,048,576
     * symbols, the size of the stdout, stdin and stderr tails that the errorMessage documentation
     * says accompany a logged failure. As a product of two small int literals it is folded at
     * compile time and cannot overflow.
     */
    int DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT = 1024 * 1024;

    /**
     * Logger to use. If not set, no logging will be performed and
     * {@link org.apache.tools.ant.types.Commandline#toString command line},
     * {@link #errorMessage(String) error message} will not be logged.
     *
     * @param logger SLF4J logger to be used
     * @return builder itself
     */
    @Nonnull
    IRoutineExecutorBuilder logger(Logger logger);

    /**
     * Id of the process, which will be used in logging statements and threads names.
     */
    @Nonnull
    IRoutineExecutorBuilder id(String id);

    /**
     * Command to be executed.
     *
     * @param command executable and it's arguments
     * @return builder itself
     * @throws IllegalArgumentException if <code> command == null || command.length == 0 || command.contains(null)</code> 
     */
    @Nonnull
    IRoutineExecutorBuilder command(String... command);

    /**
     * Command to be executed.
     *
     * @param command executable and it's arguments
     * @return builder itself
     * @throws IllegalArgumentException if <code> command == null || command.isEmpty() || command.contains(null)</code>
     */
    @Nonnull
    IRoutineExecutorBuilder command(List<String> command);

    /**
     * Environment variables to set before the routine execution.
     * <p>
     * This is optional: by default, parent process environment is passed to child processes.
     * @param environment named environment variables
     * @return builder itself
     * @throws IllegalArgumentException if <code>environment == null || environment.containsKey(null)</code>
     */
    @Nonnull
    IRoutineExecutorBuilder environment(Map<String, String> environment);

    /**
     * Working directory of the process.
     * <p>
     * Note that the actual process working directory might depend on the current OS. For example,
     * if a relative path were passed - for some OS it is relative to the {@code user.dir} system property,
     * for others - relative to the the initial working directory of the parent process.
     * @param workingDirectory working directory for process
     * @return builder itself
     */
    @Nonnull
    IRoutineExecutorBuilder directory(File workingDirectory);

    /**
     * Number of symbols (only if default encoding is UTF-8) of standard output and standard error lines that will be
     * saved. Note that this number does not take into account the symbols which will be really consumed during process
     * execution by built-in lines subscriber.
     * <p>
     * Note, that if you will never use {@link IRoutineOut#content()} or {@link IRoutineErr#content()},
     * near all process output, except last {@code outErrSymbolsLimit}
     * characters will be discarded as soon as read).
     * @see Subscribers#lastLinesInChars(int)
     * @param outErrSymbolsLimit number of process output symbols to keep (must be >= 0)
     * @return builder itself
     * @throws IllegalArgumentException If {@code outErrSymbolsLimit <= 0}
     */
    @Nonnull
    IRoutineExecutorBuilder outErrSymbolsLimit(int outErrSymbolsLimit);

    /**
     * Bytes size of standard output and standard error lines that will be saved. Please note that this argument
     * duplicates an {@link #outErrSymbolsLimit(int)} option and it is more preferable to use it.
     *
     * @param size bytes limit for process out err buffers
     * @return builder itself
     */
    @Nonnull
    IRoutineExecutorBuilder outErrBytesLimit(ByteSize size);

    /**
     * Timeout for process execution.
     * <p>
     * Note that in process timeout will be reached, an exception will be thrown
     * immediately even if the process was still open, i.e. neither {@code close()} nor {@code destroy()} will be
     * called and {@code stdin}, {@code stdout} and {@code stderr} will not be closed.
     * @param timeout process execution timeout
     * @return builder itself
     */
    @Nonnull
    IRoutineExecutorBuilder timeout(Duration timeout);

    /**
     * Error message to be logged on failure.
     * If not specified, default one is used.
     * @param errorMessage error message to be added to assertions,
     *                     near every failure will be log command, working directory, environment variables, stdout,
     *                     stdin and err tails (see {@link #DEFAULT_ROUTINE_OUTPUT_SYMBOLS_LIMIT})
     * @return builder itself
     */
    @Nonnull
    IRoutineExecutorBuilder errorMessage(String errorMessage);


    /**
     * Which log level should be used to log all outputs and errors which are scanned.
     * <p>
     * Note, that do not log all info - only that which is read by built-in subscriber.
     * @param outErrLogLevel output errors log level to be used for all outputs and errors logging. Should not be lower
     * than INFO since a lot of output lines can be transferred
     * @return builder itself
     */
    @Nonnull
    IRoutineExecutorBuilder outErrLogLevel(Level outErrLogLevel);

    /**
     * Builds routine executor.
     */
    @Nonnull
    RoutineExecutor build();
  }
}
