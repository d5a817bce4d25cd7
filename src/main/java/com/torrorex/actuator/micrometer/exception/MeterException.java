/*
 * Unchecked exception that carries a metric name, description, tag pairs, module and stack index,
 * with Lombok generating the accessors. The constructor leaves the strings and the array null and
 * the index 0.
 */
package com.torrorex.actuator.micrometer.exception;

import lombok.Getter;
import lombok.Setter;

/**
 * 可被指标记录的业务异常
 * <p>
 * 抛出时覆盖注解上的名称、描述、标签与模块；手动记录时作为记录参数。
 */
@Getter
@Setter
public class MeterException extends RuntimeException {

    /**
     * 指标名称
     */
    private String name;

    /**
     * 指标描述
     */
    private String description;

    /**
     * 自定义tag，成对 key,value
     */
    private String[] tags;

    /**
     * 模块
     */
    private String module;

    /**
     * 取调用位置的堆栈下标
     */
    private int stackIndex;

    public MeterException() {
        super();
    }
}
