/*
 * Builds the service definition sent to the Consul agent: the name, an id made from name, address
 * and port, and an HTTP check that polls this instance's health path at the registered address.
 */
package com.torrorex.actuator.consul;

import com.ecwid.consul.v1.agent.model.NewService;

import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

/**
 * 构建注册到 consul 的服务
 */
public class ConsulAutoRegistration {

    /**
     * @return 服务：id、名称、地址、端口，以及对健康检查地址的 HTTP 检查
     */
    public NewService registration(ApplicationContext context, ConsulDiscoveryProperties properties) {
        String name = properties.getServiceName();
        // A null or empty name falls back to spring.application.name, and then to the literal
        // application.
        if (StringUtils.isEmpty(name)) {
            name = context.getEnvironment().getProperty("spring.application.name", "application");
        }

        NewService.Check check = new NewService.Check();
        check.setHttp(String.format("http://%s:%d%s", properties.getIpAddress(), properties.getPort(), properties.getHealthCheckPath()));
        check.setInterval(properties.getHealthCheckInterval());
        // Passed on as is, so it stays null when the critical timeout is not configured.
        check.setDeregisterCriticalServiceAfter(properties.getHealthCheckCriticalTimeout());

        NewService newService = new NewService();
        newService.setId(String.format("%s-%s-%d", name, properties.getIpAddress(), properties.getPort()));
        newService.setName(name);
        newService.setAddress(properties.getIpAddress());
        newService.setPort(properties.getPort());
        newService.setCheck(check);
        return newService;
    }
}
