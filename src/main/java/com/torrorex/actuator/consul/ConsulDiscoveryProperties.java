/*
 * Holds the spring.cloud.consul.discovery settings that ConsulAutoRegistration turns into a
 * service registration. The constructor needs an InetUtils and fills the address and host name
 * from it first. Properties bound later through the setters replace those detected values, and
 * settings that are not configured keep them. The health path and interval have defaults, and the
 * critical timeout stays null unless it is set.
 */
package com.torrorex.actuator.consul;

import com.torrorex.actuator.common.InetUtils;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * consul 服务注册配置
 */
@ConfigurationProperties(prefix = "spring.cloud.consul.discovery")
public class ConsulDiscoveryProperties {

    /**
     * 服务名，未配置时取 spring.application.name
     */
    private String serviceName;

    /**
     * 注册的地址，未配置时取本机第一个非回环地址
     */
    private String ipAddress;

    /**
     * 注册的主机名
     */
    private String hostname;

    /**
     * 注册的端口
     */
    private int port;

    /**
     * 健康检查路径
     */
    private String healthCheckPath = "/actuator/health";

    /**
     * 健康检查间隔
     */
    private String healthCheckInterval = "10s";

    /**
     * 健康检查持续失败多久后注销服务，如 30s、1m；配置后开启重新注册任务
     */
    private String healthCheckCriticalTimeout;

    /**
     * Both network lookups run here, once per instance. On failure InetUtils substitutes its
     * configured defaults, so these fields are non-null as long as those defaults are.
     */
    public ConsulDiscoveryProperties(InetUtils inetUtils) {
        this.ipAddress = inetUtils.findFirstNonLoopbackIpAddress();
        this.hostname = inetUtils.findHostname();
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Stays 0 when not configured. ConsulAutoRegistration puts it into the check URL and the
     * service id unchanged.
     */
    public int getPort() {
        return port;
    }

    public String getHealthCheckPath() {
        return healthCheckPath;
    }

    public String getHealthCheckInterval() {
        return healthCheckInterval;
    }

    /**
     * Null unless configured. ConsulAutoRegistration passes it to the check unchanged.
     */
    public String getHealthCheckCriticalTimeout() {
        return healthCheckCriticalTimeout;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setIpAddress(String ipAddress) {
        // Replaces the address found in the constructor, and the check URL then points here.
        this.ipAddress = ipAddress;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHealthCheckPath(String healthCheckPath) {
        this.healthCheckPath = healthCheckPath;
    }

    public void setHealthCheckInterval(String healthCheckInterval) {
        this.healthCheckInterval = healthCheckInterval;
    }

    public void setHealthCheckCriticalTimeout(String healthCheckCriticalTimeout) {
        this.healthCheckCriticalTimeout = healthCheckCriticalTimeout;
    }
}
