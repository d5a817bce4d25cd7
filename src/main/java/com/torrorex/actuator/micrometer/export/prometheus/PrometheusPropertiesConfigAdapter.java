/*
 * Lets Micrometer's PrometheusConfig read its settings from Spring Boot's PrometheusProperties.
 * Each setting uses the property value when it is set and otherwise falls back to
 * PrometheusConfig's own default.
 */
package com.torrorex.actuator.micrometer.export.prometheus;

import io.micrometer.prometheus.PrometheusConfig;

import java.time.Duration;

import org.springframework.boot.actuate.autoconfigure.metrics.export.prometheus.PrometheusProperties;
import org.springframework.boot.actuate.autoconfigure.metrics.export.properties.PropertiesConfigAdapter;

class PrometheusPropertiesConfigAdapter extends PropertiesConfigAdapter<PrometheusProperties>
        implements PrometheusConfig {

    PrometheusPropertiesConfigAdapter(PrometheusProperties properties) {
        super(properties);
    }

    /**
     * Returning null for every key means any setting not overridden here resolves to the
     * PrometheusConfig default.
     */
    @Override
    public String get(String key) {
        return null;
    }

    @Override
    public boolean descriptions() {
        // For example, if isDescriptions is null, the default from PrometheusConfig is used.
        return get(PrometheusProperties::isDescriptions, PrometheusConfig.super::descriptions);
    }

    @Override
    public Duration step() {
        return get(PrometheusProperties::getStep, PrometheusConfig.super::step);
    }

}
