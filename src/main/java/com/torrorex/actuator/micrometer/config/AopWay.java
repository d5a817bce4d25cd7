package com.torrorex.actuator.micrometer.config;

/**
 * 织入类型
 *
 */
public enum AopWay {

    /**
     * Aspect动态代理AOP
     */
    Aspect,

    /**
     * 字节码增强
     */
    Bytecode;
}
