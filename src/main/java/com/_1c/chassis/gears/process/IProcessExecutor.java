package com._1c.chassis.gears.process;

import com._1c.chassis.gears.process.executors.ProcessExecutor;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Process executor.
 */
@NotThreadSafe
public interface IProcessExecutor extends AutoCloseable {

  /**
   * Wait for completion of the process and returns its exit code.
   * <p>
   * Note that the completion of the process means that its input, output and error streams are consumed,
   * not only that the process has become inactive.
   * <p>
   * In some strange cases it might not be true.
   * Check process state using {@link #close()}, {@link Process#isAlive()}.
   * If process is still alive on call to close, it might be destroying.
   * @return process completion code
   * @throws IllegalStateException if the process execution has fail
   * @throws CancellationException if {@link #close()} was called
   * @throws ProcessInterruptedException if the thread on which this method was called became interrupted while waiting
   * for the process completion
   */
  int waitFor();


  /**
   * Wait for completion of the process and returns its exit code, but as soon as {@code timeoutToWait} milliseconds
   * elapsed, destroy process and wait again at most {@code waitAfterDestroyTimeout} milliseconds.
   * <p>
   * Note that the completion of the process means that its input, output and error streams are consumed,
   * not only that the process has become inactive.
   * <p>
   * In some strange cases it might not be true.<br>
   * Check process state using {@link #close()}, {@link Process#isAlive()}.
   * If process is still alive on call to close, it might be destroying.
   * <p>
   * Note that the return parameter must not imply particular completion state.
   * <p>
   * Note that all exceptions except {@link ProcessInterruptedException} are catch and logged and result code is returned.
   * <p>
   * Note that the completion of the process means that its input, output and error streams are consumed,
   * not only that the process has become inactive.
   * @param timeoutToWait if the process has not completed in this number of millis, destroy() will be called
   * @param waitAfterDestroyTimeout after destroy() it will be waited for {@code waitAfterDestroyTimeout} millis
   * @return process completion code or some code after destroy
   * @throws ProcessInterruptedException if the thread on which this method was called became interrupted while waiting
   * for the process completion or for destroying the process
   */
  int waitForAndDestroy(Duration timeoutToWait, Duration waitAfterDestroyTimeout);


  /**
   * Stops running process.
   * <p>
   * When either {@link Process#waitFor} or waitAndDestroy used, the process should have time to complete.
   * After execution is completed, {@link #close} can be called, but there will not be any result.
   * If the process is still running:
   * <ul>
   *   <li>The process will be tried to stop by {@link Process#destroy()}.</li>
   *   <li>Then, if the process has not become inactive, {@link Process#destroyForcibly()} will be attempted.</li>
   * </ul>
   * This method will not return while the process is alive after tried to destroy it.
   */
  @Override
  void close();


  /**
   * Executable process builder.
   * <p>
   * Note that the build method will not return while the process is running.
   */
  @NotThreadSafe
  interface IProcessExecutorBuilder {

    /**
     * Logger to use, if any output or error lines will be produced.
     * If not set, no logging will be performed.
     * @param logger SLF4J logger to be used
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder logger(Logger logger);

    /**
     * Id of the process, which will be used in logging statements and threads names.
     */
    @Nonnull
    ProcessExecutor.ProcessExecutorBuilder id(String id);

    /**
     * Command to be executed.
     * @param command executable and it's arguments
     * @return builder itself
     * @throws IllegalArgumentException if <code> command == null || command.isEmpty() || command.contains(null)</code> 
     */
    @Nonnull
    IProcessExecutorBuilder command(String... command);

    /**
     * Command to be executed.
     * @param command executable and it's arguments
     * @return builder itself
     * @throws IllegalArgumentException if <code> command == null || command.isEmpty() || command.contains(null)</code>
     */
    @Nonnull
    IProcessExecutorBuilder command(List<String> command);

    /**
     * Environment variables to set before process execution.
     * <p>
     * This is optional - by default, parent process environment is passed to child processes.
     * @param environment named environment variables to set before process execution
     * @return builder itself
     * @throws IllegalArgumentException if <code>environment == null || environment.containsKey(null)</code>
     */
    @Nonnull
    IProcessExecutorBuilder environment(Map<String, String> environment);

    /**
     * Working directory of the process.
     * <p>
     * By default, parent process working directory is inherited.
     * <p>
     * @param workingDirectory working directory for process
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder directory(Path workingDirectory);

    /**
     * Encoding to be used for input.
     */
    @Nonnull
    IProcessExecutorBuilder inLinesPublisherEncoding(Charset inEncoding);

    /**
     * Input lines to be piped into process at start.
     * @param inLinesPublisher published lines
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder inLinesPublisher(Flow.Publisher<String> inLinesPublisher);

    /**
     * Input streamed ({@code stdin}) from a file to the process at start.
     * It can be any file, for example one with {@link #inLinesPublisher}.
     * <p>
     * File will be opened for read.
     * Any IO errors during process execution will cause abnormal completion
     * for it.
     * @param inputFile input file
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder inFile(Path inputFile);

    /**
     * Streams a byte stream to the process at start.
     * <p>
     * Nothing will be done if not set.
     * <p>
     * Any exception, including EPIPE on write, might be thrown and, most possible, will cause waitFor and close to 
     * return abnormal completion. 
     * <p>
     * Postcondition: the function must release (i.e. close) input stream.
     * <p>
     * Consequently, if this byte stream publisher implements {@link AutoCloseable}, it cannot and will not
     * be called by {@link IProcessExecutor}. 
     * @param inputBytesStreamer async byte stream consumer (i.e. it will return and the stream will be closed before
     * process start)
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder inBytesStreamer(Consumer<OutputStream> inputBytesStreamer);

    /**
     * Encoding of process output.
     * <p>
     * If scanner cannot read some bytes as text chars by using this encoding, [unknown character] will be returned.
     * <p>
     * If not set, {@code sun.stdout.encoding} is used.
     * If invalid or not set, {@link Charset#defaultCharset} is used.
     */
    @Nonnull
    IProcessExecutorBuilder outLinesSubscriberEncoding(Charset outEncoding);

    /**
     * Subscriber for process output, or set null to do nothing.
     * <p>
     * Any exception, including EPIPE on write, might be thrown and, most possible, will cause waitFor and close to 
     * return abnormal completion.
     * <p>
     * In methods like waitFor (but not close(force), abnormal completion will not be set or thrown, 
     * if onError on the subscriber will fail.
     * @param outLinesSubscriber subscriber for process output
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder outLinesSubscriber(Flow.Subscriber<String> outLinesSubscriber);

    /**
     * Redirects {@code stdout} stream to file.
     * <p>
     * If set, lines won't be read unless redirected explicitly, thus
     * {@link #outLinesSubscriberEncoding} settings will take no effect.
     * <p>
     * Any IO error might occur during log file writing, will cause abnormal completion for the process.
     *
     * @param outputFile output file
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder outFile(Path outputFile);

    /**
     * Streams process output byte stream via consumer, or set null to do nothing.
     * <p>
     * Any error might occur during log file writing, will cause abnormal completion for the process.
     * <p>
     * This takes only effect if {@link #outFile(Path)} is not set.
     * Specifying both {@link #outBytesStreamer} and {@link #outLinesSubscriberEncoding},
     * {@link #outLinesSubscriber(Flow.Subscriber)} will potentially lead to errors during
     * simultaneous reading.
     * <p>
     * Note that with this {@link #redirectErr}, {@link #errLinesSubscriberEncoding} and
     * {@link #errLinesSubscriber(Flow.Subscriber)} will take no effect.
     * 
     * @param outputBytesStreamer async byte stream consumer (i.e. it will return and the stream will be closed when
     * the process will complete)
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> outputBytesStreamer);

    /**
     * Redirect {@code stderr} stream to {@code stdout} stream.
     * <p>
     * If set to {@code true}, {@link #errFile} and {@link #errLinesSubscriber} will take no effect and
     * should not be called.
     * If called, case of exception won't be considered failure, but it won't be thrown either.
     *
     * @param redirect whether to perform redirection
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder redirectErr(boolean redirect);

    /**
     * Encoding of process output for error stream.
     * Make sense only if {@link #errFile} is not set.
     * See {@link #outLinesSubscriberEncoding} for more details.
     */
    @Nonnull
    IProcessExecutorBuilder errLinesSubscriberEncoding(Charset errEncoding);

    /**
     * Subscriber for {@code stderr} stream reader, or set null to do nothing. Make sense only if
     * {@link #errFile} is not set.
     * <p>
     * Any exception, including EPIPE on write, might be thrown and, most possible, will cause waitFor and close to 
     * return abnormal completion.
     * <p>
     * In methods like waitFor (but not close(force), abnormal completion will not be set or thrown, 
     * if onError on the subscriber will fail.
     * @param errLinesSubscriber subscriber for process error
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder errLinesSubscriber(Flow.Subscriber<String> errLinesSubscriber);

    /**
     * Redirects {@code stderr} stream to file.
     * <p>
     * If set, lines won't be read unless redirected explicitly, thus
     * {@link #errLinesSubscriberEncoding} settings will take no effect.
     * <p>
     * Any IO error might occur during log file writing, will cause abnormal completion for the process.
     * @param errorFile error output file
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder errFile(Path errorFile);

    /**
     * Streams process error output byte stream via consumer, or set null to do nothing. Make sense only if
     * {@link #errFile} is not set.
     * <p>
     * This takes only effect if {@link #errFile} is not set.
     * Specifying both {@link #errBytesStreamer} and {@link #errLinesSubscriberEncoding},
     * {@link #errLinesSubscriber(Flow.Subscriber)} will potentially lead to errors during
     * simultaneous reading.
     * <p>
     * Any exception might be thrown and, most possible, will cause waitFor and close to
     * return abnormal completion.
     * 
     * @param errBytesStreamer async byte stream consumer (i.e. it will return and the stream will be closed when
     * the process will complete)
     * @return builder itself
     */
    @Nonnull
    IProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> errBytesStreamer);

    /**
     * Pool to be used to read process output in separate threads.
     * <p>
     * This pool will not be closed.
     * Thread name prefix will be id of the process, thread names will be:
     * <ul>
     *   <li>{@code [id, ellipsized if len > 25] process thread} for waiting process completion.</li>
     *   <li>{@code [id, ellipsized if len > 25] process stdout scanner} for reading process stdout lines.</li>
     *   <li>{@code [id, ellipsized if len > 25] process stderr reader} for reading process stderr lines.</li>
     * </ul>
     * @param threadPool pool to be used for in new threads execution
     * @return builder itself
     */
    @Nonnull
    ProcessExecutor.ProcessExecutorBuilder threadPool(ExecutorService threadPool);


    /**
     * Which log level should be used to log all outputs and errors which are scanned.
     *
     * @param outErrLogLevel output errors log level to be used for all outputs and errors logging. Should not be lower
     * than INFO since a lot of output lines can be transferred
     * @return builder itself
     */
    @Nonnull
    ProcessExecutor.ProcessExecutorBuilder outErrLogLevel(Level outErrLogLevel);

    /**
     * Builds process executor.
     */
    @Nonnull
    ProcessExecutor build();
  }
}
