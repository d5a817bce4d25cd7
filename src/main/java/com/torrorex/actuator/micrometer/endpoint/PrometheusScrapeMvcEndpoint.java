/*
 * Adapts PrometheusScrapeEndpoint to Spring MVC, binding its settings from the
 * endpoints.prometheus properties.
 */
package com.torrorex.actuator.micrometer.endpoint;

import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.web.bind.annotation.GetMapping;

@ConfigurationProperties("endpoints.prometheus")
public class PrometheusScrapeMvcEndpoint extends EndpointMvcAdapter {

	public PrometheusScrapeMvcEndpoint(PrometheusScrapeEndpoint delegate) {
		super(delegate);
	}

	/**
	 * The override only adds GetMapping, so the delegate's output is served on a GET request.
	 */
	@Override
	@GetMapping
	public Object invoke() {
		return super.invoke();
	}
}
