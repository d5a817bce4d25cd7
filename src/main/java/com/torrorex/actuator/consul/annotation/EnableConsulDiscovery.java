/*
 * Marker annotation for configuration classes. Through @Import it brings
 * ConsulDiscoveryAutoConfiguration into the Spring context, and it has no attributes.
 */
package com.torrorex.actuator.consul.annotation;

import com.torrorex.actuator.consul.ConsulDiscoveryAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ConsulDiscoveryAutoConfiguration.class)
public @interface EnableConsulDiscovery {
}
