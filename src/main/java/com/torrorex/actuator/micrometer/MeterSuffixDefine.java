/*
 * Constant strings for meters: a name suffix and a description marker for the exception case and
 * for the success case.
 */
package com.torrorex.actuator.micrometer;

public interface MeterSuffixDefine {
    String Exception = ".ept";
    String SUCCESS = ".suc";
    String ExceptionDesc = "[e-desc]";
    String SuccessDesc = "[s-desc]";
}
