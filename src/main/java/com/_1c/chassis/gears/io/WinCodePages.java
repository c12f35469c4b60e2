/*
 * Maps the Windows code page names that Java's Charset.forName rejects, such as cp65001, to the
 * Java charsets they stand for.
 */
package com._1c.chassis.gears.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Windows code pages unknown to Java under their Windows names.
 */
public final class WinCodePages {

  private static final Map<String, Charset> CODE_PAGES = Map.of(
    "cp65001", StandardCharsets.UTF_8,
    "cp1200", StandardCharsets.UTF_16LE,
    "cp1201", StandardCharsets.UTF_16BE,
    "cp20127", StandardCharsets.US_ASCII,
    "cp28591", StandardCharsets.ISO_8859_1
  );

  private WinCodePages() {
  }

  /**
   * Returns whether the name is a Windows code page that this class maps.
   */
  public static boolean isKnownCodePage(String codePage) {
    return CODE_PAGES.containsKey(codePage.toLowerCase(Locale.ROOT));
  }

  /**
   * Returns the Java charset of a Windows code page, or {@code null} if it is not known.
   */
  @Nullable
  public static Charset getCharsetForCodePage(String codePage) {
    return CODE_PAGES.get(codePage.toLowerCase(Locale.ROOT));
  }
}
