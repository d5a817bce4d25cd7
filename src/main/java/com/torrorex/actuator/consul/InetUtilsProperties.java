/*
 * Supplies the fallback address and host name that InetUtils returns when detection fails or finds
 * no non-loopback IPv4 address. Both are bound under spring.cloud.inetutils and default to
 * loopback values.
 */
package com.torrorex.actuator.consul;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 本机地址查找配置
 */
@ConfigurationProperties(prefix = "spring.cloud.inetutils")
public class InetUtilsProperties {

    /**
     * 找不到非回环地址时使用的地址
     */
    private String defaultIpAddress = "127.0.0.1";

    /**
     * 找不到主机名时使用的主机名
     */
    private String defaultHostname = "localhost";

    public String getDefaultIpAddress() {
        return defaultIpAddress;
    }

    public String getDefaultHostname() {
        return defaultHostname;
    }

    /**
     * InetUtils returns whatever is bound here without checking it.
     */
    public void setDefaultIpAddress(String defaultIpAddress) {
        this.defaultIpAddress = defaultIpAddress;
    }

    public void setDefaultHostname(String defaultHostname) {
        this.defaultHostname = defaultHostname;
    }
}
