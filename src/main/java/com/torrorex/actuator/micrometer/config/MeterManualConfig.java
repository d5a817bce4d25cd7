/*
 * Holds one switch for manually recorded metrics, which is on unless configured false.
 */
package com.torrorex.actuator.micrometer.config;

/**
 * 手动记录指标配置
 *
 */
public class MeterManualConfig {

    /**
     * 是否开启
     */
    private boolean enable = true;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
