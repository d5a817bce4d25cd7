/*
 * Holds two package-path strings, a prefix to include and a prefix to ignore. They are exposed
 * through plain getters and setters with no validation, and both start null.
 */
package com.torrorex.actuator.micrometer.config;

/**
 *字节码增强配置
 *
 */
public class ByteBuddyConfig {

    /**
     *指定包路径
     */
    private String packagePrefix;

    /**
     * 忽略包路径
     */
    private String ignorePackagePrefix;

    public String getPackagePrefix() {
        return packagePrefix;
    }

    public String getIgnorePackagePrefix() {
        return ignorePackagePrefix;
    }

    public void setPackagePrefix(String packagePrefix) {
        this.packagePrefix = packagePrefix;
    }

    public void setIgnorePackagePrefix(String ignorePackagePrefix) {
        this.ignorePackagePrefix = ignorePackagePrefix;
    }
}
