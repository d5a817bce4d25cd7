/*
 * Holds the Consul agent host and port bound under spring.cloud.consul. They default to localhost
 * and 8500 when neither is configured.
 */
package com.torrorex.actuator.consul;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * consul 代理的地址
 */
@ConfigurationProperties(prefix = "spring.cloud.consul")
public class ConsulProperties {

    private String host = "localhost";

    private int port = 8500;

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
