package com.torrorex.actuator.micrometer.config;

/**
 * 异常优先级
 *
 */
public enum MeterExceptionLevel {

    /**
     * 未知
     */
    S0,

    /**
     * 低等级
     */
    S1,

    /**
     * 正常
     */
    S2,

    /**
     * 高等级
     */
    S3,

    /**
     * 灾难
     */
    S4;


}
