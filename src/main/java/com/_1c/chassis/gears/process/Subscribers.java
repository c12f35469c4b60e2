/*
 * Line subscribers used by the executors.
 */
package com._1c.chassis.gears.process;

import java.util.concurrent.Flow;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Factory of line subscribers.
 */
public final class Subscribers {

  private Subscribers() {
  }

  /**
   * Returns a subscriber that keeps only the last {@code charsLimit} characters of the lines it receives.
   * @param charsLimit number of characters to keep
   * @return subscriber keeping the tail of the lines
   */
  @Nonnull
  public static LastLines lastLinesInChars(int charsLimit) {
    return new LastLines(charsLimit);
  }

  /**
   * Subscriber requesting all lines and keeping the last characters of them, lines joined with
   * the system line separator.
   */
  @ThreadSafe
  public static final class LastLines implements Flow.Subscriber<String> {
    private final int charsLimit;
    private final StringBuilder tail = new StringBuilder();
    private boolean entire = true;
    private boolean received;

    private LastLines(int charsLimit) {
      this.charsLimit = charsLimit;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
      subscription.request(Long.MAX_VALUE);
    }

    @Override
    public synchronized void onNext(String line) {
      if (received) {
        tail.append(System.lineSeparator());
      }
      received = true;
      tail.append(line);
      if (tail.length() > charsLimit) {
        tail.delete(0, tail.length() - charsLimit);
        entire = false;
      }
    }

    @Override
    public void onError(Throwable throwable) {
      // the executor reports the failure
    }

    @Override
    public void onComplete() {
      // nothing to finish
    }

    /**
     * Returns the kept characters.
     */
    @Nonnull
    public synchronized String content() {
      return tail.toString();
    }

    /**
     * Returns whether nothing was dropped.
     */
    public synchronized boolean entire() {
      return entire;
    }
  }
}
