/*
 * Empty public class with no fields, methods or state.
 */
package com.torrorex.actuator.micrometer.annotation;

public class Meter {
}
