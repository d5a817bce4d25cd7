package com.torrorex.actuator.micrometer.config;

/**
 * 性能监控成功标识
 *
 */
public enum MeterSuccessWay {

    /**
     * 都不
     */
    None,

    /**
     * 都算
     */
    All,

    /**
     * 父级算
     */
    Parent,

    /**
     * 最后一个子类算成功
     */
    LastChild
}
