/*
 * Starts a child process on build and connects its stdin, stdout and stderr to what the builder
 * was given: Flow publishers and subscribers of lines, files or byte streamers. Reader tasks and a
 * waiter task run on the given pool or on the executor's own one; the waiter completes the result
 * once the process has exited and its output has been consumed.
 */
package com._1c.chassis.gears.process.executors;

import static com._1c.chassis.gears.process.executors.IMessagesList.Messages;

import com._1c.chassis.gears.process.IProcessExecutor;
import com._1c.chassis.gears.process.ProcessInterruptedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.tools.ant.types.Commandline;
import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Executor of a started process.
 */
@NotThreadSafe
public final class ProcessExecutor extends CommandExecutorBase implements IProcessExecutor {

  /**
   * Grace period that close() gives the process after a normal destroy before it falls back to
   * destroyForcibly.
   */
  private static final Duration DESTROY_TIMEOUT = Duration.ofSeconds(5);

  private final String name;
  private final Logger logger;
  private final Level outErrLogLevel;
  private final boolean logLines;
  private final Process process;
  private final ExecutorService pool;
  private final boolean ownPool;
  /**
   * Completed only by the waiter task in awaitCompletion, with the exit code or with the first
   * recorded failure; close() cancels it, so a later wait reports cancellation.
   */
  private final CompletableFuture<Integer> completion = new CompletableFuture<>();
  /**
   * Holds the first failure from a reader, a bytes streamer, a line subscriber or the stdin
   * writer; fail() uses compareAndSet, so later failures do not replace it, and a non-null value
   * turns the exit code into an exceptional completion.
   */
  private final AtomicReference<Throwable> failure = new AtomicReference<>();
  /**
   * Line subscriptions for stdout and stderr, kept so that close() can cancel them and release a
   * reader blocked waiting for demand.
   */
  private final List<LinesDelivery> deliveries = new ArrayList<>();
  /**
   * Volatile so that a close() on one thread is seen by waitFor on another.
   */
  private volatile boolean closed;

  private ProcessExecutor(ProcessExecutorBuilder builder) {
    // An id given to the builder names the process in messages and thread names; without one, the
    // command joined into one command line is used.
    name = builder.id != null ? builder.id : commandLine(builder.command);
    logger = builder.logger;
    outErrLogLevel = builder.outErrLogLevel;
    // Lines are logged only when a logger and a level are both set and outputLogEnabled approves;
    // then both streams must be piped even with no consumer, so that the reader can log them.
    logLines = logger != null && outErrLogLevel != null && outputLogEnabled(logger, outErrLogLevel);
    // A stream is piped when something in this executor reads it; redirect() discards it
    // otherwise, unless a file is given.
    boolean outPiped = builder.outBytesStreamer != null || builder.outLinesSubscriber != null || logLines;
    boolean errPiped = builder.errBytesStreamer != null || builder.errLinesSubscriber != null || logLines;

    ProcessBuilder processBuilder = new ProcessBuilder(builder.command);
    // The entries are added on top of the environment inherited from this JVM rather than
    // replacing it.
    processBuilder.environment().putAll(builder.environment);
    if (builder.directory != null) {
      processBuilder.directory(builder.directory.toFile());
    }
    // With inheritIO the child uses this JVM's standard streams, and the file, redirect and piping
    // settings below are skipped.
    if (builder.inheritIO) {
      processBuilder.inheritIO();
    } else {
      if (builder.inFile != null) {
        processBuilder.redirectInput(builder.inFile.toFile());
      }
      processBuilder.redirectOutput(redirect(builder.outFile, outPiped));
      processBuilder.redirectError(redirect(builder.errFile, errPiped));
      // When true, stderr is merged into stdout, so no separate stderr reader is started below.
      processBuilder.redirectErrorStream(builder.redirectErr);
    }
    try {
      // The process starts before any pool or reader exists, so a start failure surfaces as
      // IllegalStateException with nothing else created.
      process = processBuilder.start();
    } catch (IOException | RuntimeException e) {
      throw new IllegalStateException(Messages.processDidntStart(name), e);
    }

    // A pool that the builder did not supply belongs to this executor, which shuts it down after
    // completion or on close; a supplied pool is not shut down here.
    ownPool = builder.threadPool == null;
    pool = ownPool ? Executors.newCachedThreadPool() : builder.threadPool;
    List<Future<?>> readers = new ArrayList<>();
    // stdout gets a reader only if it is really piped: not inherited, not sent to a file, and with
    // a consumer or logging. Without an explicit encoding, getStdOutEncoding is used.
    if (!builder.inheritIO && builder.outFile == null && outPiped) {
      readers.add(read(process.getInputStream(), " process stdout scanner", "stdout", builder.outBytesStreamer,
        builder.outLinesSubscriber, builder.outEncoding != null ? builder.outEncoding : getStdOutEncoding()));
    }
    // stderr also needs redirectErr off, because merged error output arrives through the stdout
    // reader.
    if (!builder.inheritIO && !builder.redirectErr && builder.errFile == null && errPiped) {
      readers.add(read(process.getErrorStream(), " process stderr reader", "stderr", builder.errBytesStreamer,
        builder.errLinesSubscriber, builder.errEncoding != null ? builder.errEncoding : getStdErrEncoding()));
    }
    // The waiter is submitted before stdin is fed, so completion is tracked even if feeding stdin
    // blocks or fails.
    submit(" process thread", () -> awaitCompletion(readers));

    // stdin is fed in one of three ways, checked in this order: a line publisher, a bytes streamer
    // run on the constructing thread, or nothing, in which case it is handed to
    // closeProcessInputQuietly at once.
    OutputStream stdin = process.getOutputStream();
    if (builder.inLinesPublisher != null) {
      Charset inEncoding = builder.inEncoding != null ? builder.inEncoding : Charset.defaultCharset();
      // The publisher drives writing from its own thread; LinesWriter closes stdin when the
      // publisher completes or fails.
      builder.inLinesPublisher.subscribe(new LinesWriter(stdin, inEncoding));
    } else if (builder.inBytesStreamer != null) {
      try {
        // The streamer runs inside the constructor, so build() returns only after it has returned;
        // a RuntimeException from it is recorded and stdin is closed, while the process keeps
        // running.
        builder.inBytesStreamer.accept(stdin);
      } catch (RuntimeException e) {
        fail(e);
        closeProcessInputQuietly(stdin);
      }
    } else {
      closeProcessInputQuietly(stdin);
    }
  }

  /**
   * Returns a new process executor builder.
   */
  @Nonnull
  public static ProcessExecutorBuilder builder() {
    return new ProcessExecutorBuilder();
  }

  /**
   * Joins the arguments with Ant's quoting into one command line, used as the default name and in
   * log messages.
   */
  static String commandLine(List<String> command) {
    return Commandline.toString(command.toArray(new String[0]));
  }

  /**
   * Waits with no limit; completion.get() without a timeout does not throw TimeoutException, so
   * the wrapping only satisfies the checked signature.
   */
  @Override
  public int waitFor() {
    try {
      return waitFor(null);
    } catch (TimeoutException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Waits for the completion at most the given time, or with no limit if it is null.
   * @throws TimeoutException if the process has not completed in time; it is left running
   */
  int waitFor(@Nullable Duration timeout) throws TimeoutException {
    // Gives the same cancellation message whether or not the cancelled future has been reached.
    if (closed) {
      throw cancelled();
    }
    try {
      // For example, a 2-second timeout waits up to 2,000,000,000 ns. An interruption restores the
      // flag before throwing, and a failure recorded by a task comes out as the cause of an
      // IllegalStateException.
      return timeout == null ? completion.get() : completion.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ProcessInterruptedException(Messages.processInterrupted(name), e);
    } catch (CancellationException e) {
      throw cancelled();
    } catch (ExecutionException e) {
      throw new IllegalStateException(Messages.processExecutionFailed(name), e.getCause());
    }
  }

  /**
   * Escalates in three steps: wait timeoutToWait, then destroy and wait waitAfterDestroyTimeout,
   * then destroyForcibly and wait with no limit. With (10s, 2s), a process that ignores
   * termination is killed after about 12 seconds.
   */
  @Override
  public int waitForAndDestroy(Duration timeoutToWait, Duration waitAfterDestroyTimeout) {
    try {
      try {
        return waitFor(timeoutToWait);
      } catch (TimeoutException e) {
        // destroy() only requests termination; the second wait still needs the readers to drain
        // the output before completion holds a code.
        process.destroy();
      }
      try {
        return waitFor(waitAfterDestroyTimeout);
      } catch (TimeoutException e) {
        log(Messages.failedToDestroyProcess(name, waitAfterDestroyTimeout.toMillis()), e);
        process.destroyForcibly();
        // The forcible path returns the process's own exit value, bypassing the completion future
        // and any recorded failure.
        return process.waitFor();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ProcessInterruptedException(Messages.processInterrupted(name), e);
    } catch (ProcessInterruptedException e) {
      throw e;
    } catch (RuntimeException e) {
      log(e.getMessage(), e);
      return process.isAlive() ? -1 : process.exitValue();
    }
  }

  /**
   * Marks the executor closed first, so that new waits fail at once. It then cancels the future
   * and the line deliveries, so that blocked readers return, and terminates the process with up to
   * DESTROY_TIMEOUT of grace.
   */
  @Override
  public void close() {
    closed = true;
    completion.cancel(false);
    deliveries.forEach(LinesDelivery::cancel);
    try {
      process.destroy();
      if (!process.waitFor(DESTROY_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
        process.destroyForcibly().waitFor();
      }
    } catch (InterruptedException e) {
      // On interruption the process is killed without waiting, and the interrupt flag is restored
      // for the caller.
      process.destroyForcibly();
      Thread.currentThread().interrupt();
      log(Messages.failedToDestroyProcessDueToInterruption(name), e);
    }
    if (ownPool) {
      // shutdownNow interrupts the pool's running reader and waiter tasks.
      pool.shutdownNow();
    }
  }

  private static Redirect redirect(@Nullable Path file, boolean piped) {
    // A file takes priority over piping; a stream with neither is discarded, so no unread pipe is
    // left.
    return file != null ? Redirect.to(file.toFile()) : piped ? Redirect.PIPE : Redirect.DISCARD;
  }

  private CancellationException cancelled() {
    return new CancellationException(Messages.processExecutionCancelled(name));
  }

  private void fail(Throwable cause) {
    failure.compareAndSet(null, cause);
  }

  private void log(String message, Throwable cause) {
    if (logger != null) {
      logger.error(message, cause);
    }
  }

  /**
   * Runs the task under a thread name made of the normalized id plus the suffix, and restores the
   * previous name afterwards because pool threads are reused.
   */
  private Future<?> submit(String threadName, Runnable task) {
    return pool.submit(() -> {
      Thread thread = Thread.currentThread();
      String previousName = thread.getName();
      thread.setName(normalizeId(name) + threadName);
      try {
        task.run();
      } finally {
        thread.setName(previousName);
      }
    });
  }

  private Future<?> read(InputStream stream, String threadName, String streamName,
                         @Nullable Consumer<InputStream> bytesStreamer,
                         @Nullable Flow.Subscriber<String> subscriber, Charset encoding) {
    // A bytes streamer takes precedence over the line subscriber and gets the raw stream; in that
    // case the stream's lines are neither delivered nor logged.
    if (bytesStreamer != null) {
      return submit(threadName, () -> {
        try {
          bytesStreamer.accept(stream);
        } catch (RuntimeException e) {
          fail(e);
        }
      });
    }
    // The delivery is registered before the task is submitted, so close() can cancel it even if
    // the task has not started yet.
    LinesDelivery delivery = subscriber != null ? new LinesDelivery(subscriber) : null;
    if (delivery != null) {
      deliveries.add(delivery);
    }
    return submit(threadName, () -> {
      if (delivery != null) {
        // onSubscribe runs on the reader thread; if it throws, call() cancels the delivery and
        // records the failure, and reading goes on with lines still logged but not delivered.
        delivery.call(() -> subscriber.onSubscribe(delivery));
      }
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding))) {
        String line;
        // Each line is logged before delivery.next, which may block until the subscriber requests
        // more, so reading pauses while demand is zero.
        while ((line = reader.readLine()) != null) {
          if (logLines) {
            logOutput(name, streamName, line, logger, outErrLogLevel);
          }
          if (delivery != null) {
            delivery.next(line);
          }
        }
        // onComplete follows only a fully read stream; after an IOException the subscriber gets
        // onError instead.
        if (delivery != null) {
          delivery.complete();
        }
      } catch (IOException e) {
        fail(e);
        if (delivery != null) {
          delivery.error(e);
        }
      } catch (InterruptedException e) {
        // An interruption while waiting for demand ends the task with the flag restored; no
        // failure is recorded, and the subscriber gets no terminal signal.
        Thread.currentThread().interrupt();
      }
    });
  }

  /**
   * Runs on the pool. It waits for the exit and then for each reader, so completion holds the code
   * only after all output has been consumed; a recorded failure replaces the code.
   */
  private void awaitCompletion(List<Future<?>> readers) {
    try {
      int code = process.waitFor();
      for (Future<?> reader : readers) {
        reader.get();
      }
      Throwable cause = failure.get();
      if (cause == null) {
        completion.complete(code);
      } else {
        completion.completeExceptionally(cause);
      }
    } catch (InterruptedException | ExecutionException | RuntimeException e) {
      completion.completeExceptionally(e);
    } finally {
      // Runs in every case, including failure; shutdown on an own pool lets tasks that are still
      // running finish.
      closeProcessOutputQuietly(process.getInputStream());
      closeProcessOutputQuietly(process.getErrorStream());
      if (ownPool) {
        pool.shutdown();
      }
    }
  }

  /**
   * Subscription through which lines read from a process stream are handed to a subscriber on demand.
   */
  private final class LinesDelivery implements Flow.Subscription {
    /**
     * Implements Flow backpressure: the reader thread blocks in next() until there is demand or a
     * cancellation, while request and cancel come from the subscriber's side; demand and cancelled
     * are guarded by this object's monitor.
     */
    private final Flow.Subscriber<String> subscriber;
    private long demand;
    private boolean cancelled;

    private LinesDelivery(Flow.Subscriber<String> subscriber) {
      this.subscriber = subscriber;
    }

    @Override
    public synchronized void request(long n) {
      // Adds n to demand, saturating at Long.MAX_VALUE; comparing against Long.MAX_VALUE - demand
      // avoids overflow. Demand 5 with n 3 gives 8, and demand 5 with n Long.MAX_VALUE gives
      // Long.MAX_VALUE.
      demand = n >= Long.MAX_VALUE - demand ? Long.MAX_VALUE : demand + n;
      notifyAll();
    }

    @Override
    public synchronized void cancel() {
      cancelled = true;
      notifyAll();
    }

    private void next(String line) throws InterruptedException {
      synchronized (this) {
        // A loop rather than one wait, because wait() can return spuriously.
        while (demand == 0 && !cancelled) {
          wait();
        }
        if (cancelled) {
          return;
        }
        // One unit of demand is taken under the lock, but onNext runs outside it, so a slow onNext
        // does not hold up request or cancel from another thread.
        demand--;
      }
      call(() -> subscriber.onNext(line));
    }

    private synchronized boolean isCancelled() {
      return cancelled;
    }

    private void complete() {
      if (!isCancelled()) {
        call(subscriber::onComplete);
      }
    }

    private void error(Throwable cause) {
      // Unlike call(), a failing onError is ignored rather than recorded, since the IOException
      // was already recorded through fail.
      if (!isCancelled()) {
        try {
          subscriber.onError(cause);
        } catch (RuntimeException ignore) {
          // a failing onError does not make the execution fail
        }
      }
    }

    /**
     * A RuntimeException from a subscriber method cancels this delivery and becomes the recorded
     * failure, so completion ends exceptionally.
     */
    private void call(Runnable method) {
      try {
        method.run();
      } catch (RuntimeException e) {
        cancel();
        fail(e);
      }
    }
  }

  /**
   * Subscriber writing published lines to the process input, one at a time.
   */
  private final class LinesWriter implements Flow.Subscriber<String> {
    /**
     * Requests one line at first and the next one only after the previous line is written and
     * flushed, so the publisher does not run ahead of the process input.
     */
    private final OutputStream stdin;
    private final Charset encoding;
    private Flow.Subscription subscription;

    private LinesWriter(OutputStream stdin, Charset encoding) {
      this.stdin = stdin;
      this.encoding = encoding;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
      this.subscription = subscription;
      subscription.request(1);
    }

    @Override
    public void onNext(String line) {
      try {
        // The system line separator is appended and the text encoded with the chosen charset;
        // flush pushes each line to the process at once.
        stdin.write((line + System.lineSeparator()).getBytes(encoding));
        stdin.flush();
        subscription.request(1);
      } catch (IOException e) {
        // On a write failure the subscription is cancelled so the publisher stops, and onError
        // then records the failure and closes stdin.
        subscription.cancel();
        onError(e);
      }
    }

    @Override
    public void onError(Throwable throwable) {
      fail(throwable);
      closeProcessInputQuietly(stdin);
    }

    @Override
    public void onComplete() {
      closeProcessInputQuietly(stdin);
    }
  }

  /**
   * Builder of process executors; {@link #build()} starts the process.
   */
  @NotThreadSafe
  public static final class ProcessExecutorBuilder implements IProcessExecutorBuilder {
    private Logger logger;
    private String id;
    private List<String> command;
    /**
     * Empty by default, so the child gets exactly the inherited environment.
     */
    private Map<String, String> environment = Map.of();
    private Path directory;
    private Charset inEncoding;
    private Flow.Publisher<String> inLinesPublisher;
    private Path inFile;
    private Consumer<OutputStream> inBytesStreamer;
    private Charset outEncoding;
    private Flow.Subscriber<String> outLinesSubscriber;
    private Path outFile;
    private Consumer<InputStream> outBytesStreamer;
    private boolean redirectErr;
    private Charset errEncoding;
    private Flow.Subscriber<String> errLinesSubscriber;
    private Path errFile;
    private Consumer<InputStream> errBytesStreamer;
    private ExecutorService threadPool;
    /**
     * INFO by default, so logging of output lines depends only on a logger being set and on
     * outputLogEnabled.
     */
    private Level outErrLogLevel = Level.INFO;
    private boolean inheritIO;

    private ProcessExecutorBuilder() {
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder logger(Logger logger) {
      validateLogger(logger);
      this.logger = logger;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder id(String id) {
      this.id = id;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder command(String... command) {
      // A null array is passed on as a null list, so both overloads go through the same
      // validation.
      return command(command == null ? null : Arrays.asList(command));
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder command(List<String> command) {
      validateCommand(command);
      this.command = command;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder environment(Map<String, String> environment) {
      validateEnvironment(environment);
      this.environment = environment;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder directory(Path workingDirectory) {
      this.directory = workingDirectory;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder inLinesPublisherEncoding(Charset inEncoding) {
      this.inEncoding = inEncoding;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder inLinesPublisher(Flow.Publisher<String> inLinesPublisher) {
      this.inLinesPublisher = inLinesPublisher;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder inFile(Path inputFile) {
      this.inFile = inputFile;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder inBytesStreamer(Consumer<OutputStream> inputBytesStreamer) {
      this.inBytesStreamer = inputBytesStreamer;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder outLinesSubscriberEncoding(Charset outEncoding) {
      this.outEncoding = outEncoding;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder outLinesSubscriber(Flow.Subscriber<String> outLinesSubscriber) {
      this.outLinesSubscriber = outLinesSubscriber;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder outFile(Path outputFile) {
      this.outFile = outputFile;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder outBytesStreamer(Consumer<InputStream> outputBytesStreamer) {
      this.outBytesStreamer = outputBytesStreamer;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder redirectErr(boolean redirect) {
      this.redirectErr = redirect;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder errLinesSubscriberEncoding(Charset errEncoding) {
      this.errEncoding = errEncoding;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder errLinesSubscriber(Flow.Subscriber<String> errLinesSubscriber) {
      this.errLinesSubscriber = errLinesSubscriber;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder errFile(Path errorFile) {
      this.errFile = errorFile;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder errBytesStreamer(Consumer<InputStream> errBytesStreamer) {
      this.errBytesStreamer = errBytesStreamer;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder threadPool(ExecutorService threadPool) {
      this.threadPool = threadPool;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutorBuilder outErrLogLevel(Level outErrLogLevel) {
      validateOutputLogLevel(outErrLogLevel);
      this.outErrLogLevel = outErrLogLevel;
      return this;
    }

    /**
     * Connects the standard streams of the process to the ones of this process, as
     * {@link ProcessBuilder#inheritIO()} does; the other stream settings then take no effect.
     */
    @Nonnull
    ProcessExecutorBuilder inheritIO(boolean inheritIO) {
      // Package-private; RoutineExecutor sets it for proc(), whose output goes to this JVM's
      // streams.
      this.inheritIO = inheritIO;
      return this;
    }

    @Nonnull
    @Override
    public ProcessExecutor build() {
      // Checked again here because command has no default and may never have been set.
      validateCommand(command);
      return new ProcessExecutor(this);
    }
  }
}
