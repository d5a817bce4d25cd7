/*
 * Runtime-retained method annotation that configures an exception/success timer. MeterResultEntity
 * reads its name, description, module, tags and level, and MeterResultRecorder reads its overwrite
 * flag and success way.
 */
package com.torrorex.actuator.micrometer.annotation;

import com.torrorex.actuator.micrometer.config.MeterExceptionLevel;
import com.torrorex.actuator.micrometer.config.MeterSuccessWay;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MeterException {

    String name();

    String description();

    String module() default "";
    //SPEL KV
    String[] tags() default {};

    boolean enable() default true;

    /**
     * When true, withFunctionIntoTag and meterSuccessWay replace the values from the global meter
     * config.
     */
    boolean overwrite() default false;

    boolean withFunctionIntoTag() default false;

    MeterSuccessWay meterSuccessWay() default MeterSuccessWay.None;

    /**
     * Its lower-cased enum name becomes the level tag value, e.g. S4 gives "s4".
     */
    MeterExceptionLevel exceptionLevel() default MeterExceptionLevel.S4;
}
