/*
 * Registers HealthController in every case. It also registers a BoomIndicator as the health
 * indicator, unless the context already has a bean named boomHealthIndicator.
 */
package com.torrorex.actuator.health;

import com.torrorex.actuator.health.controller.HealthController;
import com.torrorex.actuator.health.indicator.BoomIndicator;

import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HealthWebAutoConfiguration {
    @Bean
    public HealthController healthController() {
        return new HealthController();
    }

    /**
     * The bean takes the method's name, which matches the condition, so defining a bean with this
     * name replaces the default.
     */
    @Bean
    @ConditionalOnMissingBean(name = "boomHealthIndicator")
    public HealthIndicator boomHealthIndicator() {
        return new BoomIndicator();
    }

}
