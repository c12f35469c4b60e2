/*
 * Static helpers shared by the process and routine executors. They pick the charset for a child's
 * stdout or stderr, validate builder arguments, close streams while swallowing failures, normalize
 * line endings, shorten ids for thread names and log lines, and write scanned output lines at a
 * configurable SLF4J level. The class holds no instance state: every helper works only on its
 * arguments and the constants below, so subclasses can call them in any order.
 */
package com._1c.chassis.gears.process.executors;

import com._1c.chassis.gears.io.WinCodePages;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Common functionality for {@link ProcessExecutor} and {@link RoutineExecutor}.
 */
abstract class CommandExecutorBase {

  private static final String SUN_STDOUT_ENCODING_PROPERTY = "sun.stdout.encoding";
  private static final String SUN_STDERR_ENCODING_PROPERTY = "sun.stderr.encoding";

  /**
   * Alternation order matters here: \r\n is tried before \r, so a Windows line end becomes a
   * single separator, e.g. "a\r\nb" turns into a, one lineSeparator, b rather than two breaks.
   */
  private static final Pattern EOL_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");

  private static final int ID_LENGTH_LIMIT = 25;


  @Nonnull
  protected static Charset getStdOutEncoding() {
    return getStdEncoding(SUN_STDOUT_ENCODING_PROPERTY);
  }

  @Nonnull
  protected static Charset getStdErrEncoding() {
    return getStdEncoding(SUN_STDERR_ENCODING_PROPERTY);
  }

  @Nonnull
  protected static Charset getStdEncoding(String property) {
    // The property is read inside doPrivileged so that the lookup runs with this code's own
    // permissions when a security manager is installed.
    String encodingName = AccessController.doPrivileged(
      (PrivilegedAction<String>) () -> System.getProperty(property)
    );
    if (null == encodingName) {
      return Charset.defaultCharset();
    }

    // Charset.forName throws for names the JVM does not recognize or cannot support. Such a name
    // is then tried as a Windows code page, and otherwise falls back to the platform default
    // charset.
    try {
      return Charset.forName(encodingName);
    } catch (Exception e) {
      if (WinCodePages.isKnownCodePage(encodingName)) {
        return WinCodePages.getCharsetForCodePage(encodingName);
      }
      return Charset.defaultCharset();
    }
  }

  protected static void validateCommand(List<String> command) {
    // Null and empty are rejected before the element scan, so the stream never runs on a null
    // list.
    if (command == null || command.isEmpty()) {
      throw new IllegalArgumentException("Command must not be null or empty.");
    } else if (command.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("Command must not contain nulls.");
    }
  }

  protected static void validateLogger(Logger logger) {
    if (logger == null) {
      throw new IllegalArgumentException("Logger expected as an argument.");
    }
  }

  protected static void validateEnvironment(Map<String, String> environmentVariables) {
    if (!environmentVariables.isEmpty() && environmentVariables.keySet().stream().anyMatch(Objects::isNull))
      throw new IllegalArgumentException("Environment variables must not contain nulls.");
  }

  protected static void validateOutputLogLevel(Level outErrLogLevel) {
    if (outErrLogLevel == null) {
      // A null level passes validation unchanged. outputLogEnabled and logOutputInternal switch on
      // the level, so callers must pass them only a non-null one.
      return;
    }
    switch (outErrLogLevel) {
      case TRACE:
      case DEBUG:
      case ERROR:
      case INFO:
      case WARN:
        break;
      default:
        throw new UnsupportedOperationException("Log level " + outErrLogLevel + " is unknown.");
    }
  }

  protected static void closeQuietly(InputStream stream) {
    try {
      stream.close();
    } catch (Exception ignore) {
      //it's ok
    }
  }

  protected static void closeQuietly(OutputStream stream) {
    try {
      stream.close();
    } catch (Exception ignore) {
      //it's ok
    }
  }

  protected static void closeProcessInputQuietly(OutputStream stream) {
    try {
      stream.close();
    } catch (Exception ignore) {
      // it's ok
    }
  }

  protected static void closeProcessOutputQuietly(InputStream inputStream) {
    try {
      inputStream.close();
    } catch (Exception ignore) {
      // it's ok
    }
  }

  protected static String replaceEolsWithSystemEol(String line) {
    // Null passes through as null instead of reaching the matcher.
    if (line == null) {
      return null;
    }
    return EOL_PATTERN.matcher(line)
      .replaceAll(System.lineSeparator());
  }

  @Nullable
  protected static String normalizeId(@Nullable String id) {
    if (id == null) {
      return id;
    }
    // A 25-char id is kept as is; a 30-char id becomes its first 25 chars plus "...", 28 chars in
    // all.
    if (id.length() <= ID_LENGTH_LIMIT) {
      return id;
    }
    return id.substring(0, ID_LENGTH_LIMIT) + "...";
  }

  /**
   * Returns whether the logger is enabled for the given level.
   * @return true, if logging is enabled with the given level
   */
  protected static boolean outputLogEnabled(Logger logger, Level outErrLogLevel) {
    switch (outErrLogLevel) {
      case TRACE:
        return logger.isTraceEnabled();
      case DEBUG:
        return logger.isDebugEnabled();
      case ERROR:
        return logger.isErrorEnabled();
      case INFO:
        return logger.isInfoEnabled();
      case WARN:
        return logger.isWarnEnabled();
      default:
        throw new UnsupportedOperationException("Log level " + outErrLogLevel + " is unknown.");
    }
  }

  protected static void logOutput(String name, String streamName, String line, Logger logger,
                                Level outErrLogLevel) {
    // Produces name[stream]line, e.g. name p, stream stdout and line ok give "p[stdout]ok"; the
    // overload below also appends [message] and a period.
    String logMessage = name + "[" + streamName + "]" + line;
    logOutputInternal(logger, outErrLogLevel, logMessage);
  }

  protected static void logOutput(String name, String streamName, String message, String line, Logger logger,
                                Level outErrLogLevel) {
    String logMessage = name + "[" + streamName + "]" + line + "[" + message + "].";
    logOutputInternal(logger, outErrLogLevel, logMessage);
  }

  /**
   * Renders only the first read bytes as signed decimals, e.g. {65, -1, 7} with read 2 gives "[ 65
   * -1 ]", and read 0 gives "[ ]".
   */
  protected static String asString(byte[] buffer, int read) {
    StringBuilder builder = new StringBuilder("[ ");
    for (int i = 0; i < read; i++) {
      builder.append(buffer[i]).append(" ");
    }
    builder.append("]");
    return builder.toString();
  }

  private static void logOutputInternal(Logger logger, Level outErrLogLevel, String logMessage) {
    switch (outErrLogLevel) {
      case TRACE:
        logger.trace(logMessage);
        break;
      case DEBUG:
        logger.debug(logMessage);
        break;
      case ERROR:
        logger.error(logMessage);
        break;
      case INFO:
        logger.info(logMessage);
        break;
      case WARN:
        logger.warn(logMessage);
        break;
      default:
        throw new UnsupportedOperationException("Log level " + outErrLogLevel + " is unknown.");
    }
  }

}
