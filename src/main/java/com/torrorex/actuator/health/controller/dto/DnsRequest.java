/*
 * Holds one host value bound from a request, such as the host field of a JSON body.
 */
package com.torrorex.actuator.health.controller.dto;

public class DnsRequest {
    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
