/*
 * An amount of bytes, such as the size of a buffer.
 */
package com._1c.chassis.gears.bytesize;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Byte size.
 */
@Immutable
public final class ByteSize {

  private final long bytes;

  private ByteSize(long bytes) {
    this.bytes = bytes;
  }

  /**
   * Returns the size of the given number of bytes.
   */
  @Nonnull
  public static ByteSize ofBytes(long bytes) {
    return new ByteSize(bytes);
  }

  /**
   * Returns the number of bytes.
   */
  public long toBytes() {
    return bytes;
  }
}
