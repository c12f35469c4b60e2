/*
 * Stand-in for the outside i18n library, which no registry serves: the text a method of a
 * Localizable interface returns, with {0}, {1} filled from its arguments.
 */
package com._1c.g5.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {

  String value();
}
