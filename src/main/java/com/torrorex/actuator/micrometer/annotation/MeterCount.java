/*
 * Runtime-retained method annotation holding a meter name, a description and an optional tag array
 * that defaults to empty.
 */
package com.torrorex.actuator.micrometer.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MeterCount {

    String name();

    String description();

    String[] tags() default {};

}
