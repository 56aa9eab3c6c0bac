/*
 * Runtime-visible field annotation that holds validation rules, defaults, a deprecation pointer
 * and a message as plain values; reflective code reads and applies them, since the annotation
 * itself enforces nothing.
 */
package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
/**
 * Defines configuration metadata.
 */
public @interface ConfigSpec {
  boolean required() default false;
  String regex() default ""; // empty = no regex

  // Scalars
  boolean hasDefaultString() default false;
  // Each default sits beside a hasDefault flag because annotation elements cannot be null, so the
  // flag tells a real default of 0 or "" apart from none.
  String  defaultString()     default "";
  boolean hasDefaultInt()     default false;
  int     defaultInt()        default 0;
  boolean hasDefaultLong()    default false;
  long    defaultLong()       default 0L;
  boolean hasDefaultDouble()  default false;
  double  defaultDouble()     default 0d;
  boolean hasDefaultBoolean() default false;
  boolean defaultBoolean()    default false;

  // Bounds default to the widest range of their type, so an unset bound excludes nothing; the
  // lower double bound is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
  // value.
  long    minLong()        default Long.MIN_VALUE;
  long    maxLong()        default Long.MAX_VALUE;
  double  minDouble()      default -Double.MAX_VALUE;
  double  maxDouble()      default  Double.MAX_VALUE;

  String[] oneOf()         default {}; // Allowed values

  // Collections (Arrays)
  boolean hasDefaultCollection() default false;

  // Maps
  boolean hasDefaultMap() default false;

  // JSON configs (alternate to Collections/Maps, above)
  boolean hasDefaultJson() default false;
  // The default text is an empty JSON object.
  String  defaultJson()    default "{}";


  // If property is deprecated, point to replacement
  String  deprecatedFor() default "";

  String defaultValue() default "";

  String message() default "";  // validation message
}
