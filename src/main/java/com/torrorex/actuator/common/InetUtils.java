/*
 * Finds the IPv4 address and host name that this machine reports about itself, using java.net
 * lookups, and falls back to the defaults in the injected InetUtilsProperties when nothing matches
 * or a lookup throws. ConsulDiscoveryProperties calls both finders once, in its constructor.
 */
package com.torrorex.actuator.common;

import com.torrorex.actuator.consul.InetUtilsProperties;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本机地址查找
 */
public class InetUtils {

    private static final Logger log = LoggerFactory.getLogger(InetUtils.class);

    private final InetUtilsProperties properties;

    public InetUtils(InetUtilsProperties properties) {
        this.properties = properties;
    }

    /**
     * @return 本机第一个非回环的 IPv4 地址，找不到时取配置的默认地址
     */
    public String findFirstNonLoopbackIpAddress() {
        try {
            // Interfaces are visited in the order the platform lists them, so which address counts
            // as first depends on that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped even on an up interface, so a host with only IPv6
                    // addresses gets the default.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A failure ends the whole scan, so the default is returned even if a later interface
            // would have matched.
            log.error("cannot get first non-loopback address", e);
        }
        return properties.getDefaultIpAddress();
    }

    /**
     * @return 本机主机名，取不到时取配置的默认主机名
     */
    public String findHostname() {
        try {
            // The host name comes from the local host lookup, which can involve name resolution.
            // Any exception from it leads to the configured default.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.error("cannot get host name", e);
        }
        return properties.getDefaultHostname();
    }
}
