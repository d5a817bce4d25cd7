/*
 * Creates one random hex token, without dashes, when the class initializes and returns that same
 * value for the life of the class.
 */
package com.torrorex.actuator.common;

import java.util.UUID;

public class IdUtils {

    /**
     * 实例随机数，每个运行的实例生成一次
     */
    private static final String INSTANCE_RANDOM_VALUE = UUID.randomUUID().toString().replace("-", "");

    public static String getInstanceRandomValue() {
        return INSTANCE_RANDOM_VALUE;
    }
}
