/*
 * Holds an on/off switch, off by default, and a package string meant to take effect only when the
 * switch is on. The setters store values unchecked, and autoScanPackage starts null.
 */
package com.torrorex.actuator.micrometer.config;

/**
 * 自动配置指标采集
 *
 */
public class MeterPackageConfig {

    /**
     * 是否开启
     */
    private boolean enable = false;

    /**
     * 自动扫描的性能扫描包
     * 在 enable 为 true 的情况下生效
     */
    private String autoScanPackage;


    public boolean isEnable() {
        return enable;
    }

    public String getAutoScanPackage() {
        return autoScanPackage;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setAutoScanPackage(String autoScanPackage) {
        this.autoScanPackage = autoScanPackage;
    }
}
