/*
 * Replaces the Prometheus scrape endpoint with one that passes each scrape through a rate limiter
 * first. It delegates to the parent scrape only when a permit is granted.
 */
package com.torrorex.actuator.prometheus;

import com.torrorex.actuator.common.concurrent.RateLimiter;
import com.torrorex.actuator.micrometer.ManualMeterExceptionUtil;
import com.torrorex.actuator.micrometer.exception.MeterExceptionBuilder;

import io.prometheus.client.CollectorRegistry;

import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.web.annotation.WebEndpoint;
import org.springframework.boot.actuate.metrics.export.prometheus.PrometheusScrapeEndpoint;

/**
 * 限制Prometheus抓取频率
 *
 */
@WebEndpoint(id = "prometheus")
public class LimitPrometheusScrapeEndpoint extends PrometheusScrapeEndpoint {

    /**
     * 15s内4次
     */
    private RateLimiter rateLimiter;

    public LimitPrometheusScrapeEndpoint(CollectorRegistry collectorRegistry) {
        super(collectorRegistry);
        this.rateLimiter = RateLimiter.create(0.2, 15);
    }

    @Override
    @ReadOperation(produces = "text/plain; version=0.0.4; charset=utf-8")
    public String scrape() {
        if (!this.rateLimiter.tryAcquire()) {
            try {
                // Recording the overload as a meter exception is best-effort. Any failure is
                // swallowed so the caller still gets the RuntimeException below, and the scrape
                // fails rather than returning metrics.
                ManualMeterExceptionUtil.record(new MeterExceptionBuilder()
                        .name("health_scrape_overload")
                        .description("promethus monitor service request me overload(just allow 4 times in 15s)")
                        .build());
            } catch (Exception e) {
            }
            throw new RuntimeException("promethus monitor service request me overload(just allow 4 times in 15s)");
        }
        return super.scrape();
    }
}
