/*
 * Stand-in for the outside i18n library, which no registry serves: builds a proxy of a Localizable
 * interface whose methods return their @DefaultString text formatted with java.text.MessageFormat.
 */
package com._1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

  private LocalizableFactory() {
  }

  public static Object create(Class<?> type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
      (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(), args));
  }
}
