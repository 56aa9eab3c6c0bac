/*
 * Runtime-visible annotation on a type or constructor whose value is an ordered array of names,
 * readable through reflection.
 */
package com.dorbefen.locationmanager.config.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR})
/**
 * Optional ordering for positional constructor.
 */
public @interface CtorOrder {
    String[] value();
}
