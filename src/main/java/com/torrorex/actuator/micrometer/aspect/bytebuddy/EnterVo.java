/*
 * Carries a start time and a random UUID fingerprint, both set at construction, from the enter
 * advice to the exit advice of one woven call.
 */
package com.torrorex.actuator.micrometer.aspect.bytebuddy;

import java.util.UUID;

public class EnterVo {
    private long start = System.currentTimeMillis();
    private String fingerprint = UUID.randomUUID().toString();

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }
}
