/*
 * Turns any object into text without turning null into the string null.
 */
package com.torrorex.actuator.common;

public class Utils {

    /**
     * @return null 保持 null，其余取字符串形式
     */
    public static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
