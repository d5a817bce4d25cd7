/*
 * Returns "paid <user>" for every user except "bad", for which it throws the exception
 * MeterExceptionBuilder builds, named "pay" and tagged with the user.
 */
package com.torrorex.example.scan;

import com.torrorex.actuator.micrometer.exception.MeterExceptionBuilder;

import org.springframework.stereotype.Service;

/**
 * Timed by the package scan (yvan.meter.package-config.auto-scan-package), with no annotation.
 */
@Service
public class ScanService {

    public String pay(String user) {
        if ("bad".equals(user)) {
            throw new MeterExceptionBuilder().name("pay").description("payment refused").tags("user", user).build();
        }
        return "paid " + user;
    }
}
