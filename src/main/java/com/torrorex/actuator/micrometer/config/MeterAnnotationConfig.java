/*
 * Holds the switch for annotation metrics, the weaving type and the nested Byte Buddy settings. By
 * default it is enabled, uses the Aspect way, and has a ByteBuddyConfig that is never null unless
 * replaced with null.
 */
package com.torrorex.actuator.micrometer.config;

import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * 注解指标采集配置
 *
 */
public class MeterAnnotationConfig {

    /**
     * 是否开启
     */
    private boolean enable = true;

    /**
     * 织入类型
     */
    private AopWay aopWay = AopWay.Aspect;

    /**
     * 字节码增强配置，在 aopWay 为 Bytecode 时生效
     */
    @NestedConfigurationProperty
    private ByteBuddyConfig byteBuddy = new ByteBuddyConfig();

    public boolean isEnable() {
        return enable;
    }

    public AopWay getAopWay() {
        return aopWay;
    }

    public ByteBuddyConfig getByteBuddy() {
        return byteBuddy;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setAopWay(AopWay aopWay) {
        this.aopWay = aopWay;
    }

    public void setByteBuddy(ByteBuddyConfig byteBuddy) {
        this.byteBuddy = byteBuddy;
    }
}
