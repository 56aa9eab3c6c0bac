package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets this field metadata be read reflectively.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigProp {
  String group();
  String flat();
  String key() default "";        // nested key within group, if present
  boolean redact() default false; // redact if sensitive
}
