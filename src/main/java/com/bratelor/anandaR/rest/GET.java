/*
 * Runtime-visible annotation whose value is the path template for a GET call.
 */
package com.bratelor.anandaR.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface GET {
    String value() default "";
}
