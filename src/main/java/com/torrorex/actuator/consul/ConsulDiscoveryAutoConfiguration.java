/*
 * Registers this application with a Consul agent when spring.cloud.consul.enabled is true, and
 * keeps it registered. Spring builds the address helper and the property beans first, then the
 * client from the host and port properties, then the NewService bean, whose creation itself sends
 * the registration and records its id in newServiceId. The scheduler bean needs that NewService
 * and starts a periodic task that looks the service up in the catalog and registers it again when
 * that id is gone. The task and the bean method share newServiceId, and the executor behind the
 * task is shut down when the context is destroyed.
 */
package com.torrorex.actuator.consul;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.agent.model.NewService;
import com.ecwid.consul.v1.catalog.model.CatalogService;
import com.torrorex.actuator.common.IdUtils;
import com.torrorex.actuator.common.InetUtils;

import io.micrometer.core.instrument.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

/**
 * @description consul集群服务中心启动注册服务
 */
@Configuration
@EnableConfigurationProperties(InetUtilsProperties.class)
@ConditionalOnProperty(prefix = "spring.cloud.consul", name = "enabled", havingValue = "true", matchIfMissing = false)
public class ConsulDiscoveryAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoveryAutoConfiguration.class);

    @Autowired
    private ApplicationContext context;

    @Autowired(required = false)
    private ServerProperties server;

    /**
     * A positive value here takes priority in findPort over the server port.
     */
    private int port = 0;

    /**
     * Id of the last registration sent; the re-register task compares catalog entries against it
     * and updates it.
     */
    private String newServiceId;

    private ScheduledExecutorService reRegisterExecutor;

    @Bean(value = "yvanInetUtils")
    @ConditionalOnMissingBean
    public InetUtils inetUtils(InetUtilsProperties properties) {
        return new InetUtils(properties);
    }

    @Bean(value = "yvanConsulProperties")
    @ConditionalOnMissingBean
    public ConsulProperties consulProperties() {
        return new ConsulProperties();
    }

    @Bean(value = "yvanConsulDiscoveryProperties")
    @ConditionalOnMissingBean
    public ConsulDiscoveryProperties consulDiscoveryProperties(@Autowired @Qualifier("yvanInetUtils") InetUtils inetUtils) {
        return new ConsulDiscoveryProperties(inetUtils);
    }

    @Bean
    public ConsulClient consulClient(@Autowired @Qualifier("yvanConsulProperties") ConsulProperties consulProperties) {
        return new ConsulClient(consulProperties.getHost(), consulProperties.getPort());
    }

    @Bean(value = "consulRegistrationService")
    @ConditionalOnMissingBean
    public NewService newService(ConsulClient client, @Autowired @Qualifier("yvanConsulDiscoveryProperties") ConsulDiscoveryProperties properties) {
        ConsulAutoRegistration registration = new ConsulAutoRegistration();
        // The port is set before the registration is built so that the registration carries it;
        // with no port configured this is 8080.
        properties.setPort(findPort());
        NewService newService = registration.registration(context, properties);

        newServiceId = newService.getId();

        // Registration happens at bean creation, so any bean that depends on NewService starts
        // after the agent has been called.
        client.agentServiceRegister(newService);
        return newService;
    }

    private int findPort() {
        if (port > 0) {
            return port;
        }

        if (server != null && server.getPort() != null && server.getPort() > 0) {
            return server.getPort();
        }
        return 8080;
    }

    @Bean(value = "consulReRegisterScheduler")
    @ConditionalOnMissingBean
    public TaskScheduler consulReRegisterScheduler(ConsulClient client, ConsulDiscoveryProperties properties, NewService newService) {
        // Kept in a field so that shutdownReRegisterExecutor can stop it.
        reRegisterExecutor = Executors.newSingleThreadScheduledExecutor();
        TaskScheduler reRegisterScheduler = new ConcurrentTaskScheduler(reRegisterExecutor);

        // Without a critical timeout no task is scheduled and the scheduler stays idle. Otherwise
        // the timeout string, for example 30s = 30000 ms, is the period between catalog checks.
        if (StringUtils.isNotBlank(properties.getHealthCheckCriticalTimeout())) {
            reRegisterScheduler.scheduleAtFixedRate(new ReRegisterTask(client, newService), parseTimeStringToMillis(properties.getHealthCheckCriticalTimeout()));
        }
        return reRegisterScheduler;
    }

    @PreDestroy
    public void shutdownReRegisterExecutor() {
        if (reRegisterExecutor != null) {
            // shutdownNow stops the pending task so it does not keep calling the agent after the
            // context closes.
            reRegisterExecutor.shutdownNow();
        }
    }

    /**
     * Accepts a number followed by ms, s, m or h, case-insensitive: 500ms gives 500, and 2m gives
     * 2*1000*60 = 120000.
     */
    private long parseTimeStringToMillis(String timeStr) {
        if (timeStr.toLowerCase().endsWith("ms")) {
            return Long.valueOf(timeStr.substring(0, timeStr.length() - 2));
        }
        long value = Long.valueOf(timeStr.substring(0, timeStr.length() - 1));
        String unit = timeStr.substring(timeStr.length() - 1).toLowerCase();
        long scale = 1;

        switch (unit) {
            case "s":
                scale *= 1000;
                break;
            case "m":
                scale = scale * 1000 * 60;
                break;
            case "h":
                scale = scale * 1000 * 60 * 60;
                break;
            // Any other last character is taken as milliseconds, so 5x gives 5.
            default:
                scale = 1;
                break;
        }

        return value * scale;
    }

    /**
     * Declared as an inner class so it can read and update the enclosing newServiceId.
     */
    private class ReRegisterTask implements Runnable {
        private ConsulClient client;

        private NewService newService;

        ReRegisterTask(ConsulClient client, NewService newService) {
            this.client = client;
            this.newService = newService;
        }


        @Override
        public void run() {
            try {
                Response<List<CatalogService>> serviceList = client.getCatalogService(newService.getName(), QueryParams.DEFAULT);

                List<CatalogService> services = serviceList.getValue();

                // The service counts as present only if some catalog entry under its name carries
                // the id that was last registered.
                boolean containServiceId =
                        services.stream().anyMatch(service -> service.getServiceId().equals(newServiceId));
                if (!containServiceId) {
                    // The health check URL is tagged with rd= and the value from
                    // IdUtils.getInstanceRandomValue before the service is registered again.
                    healthCheckRandomValue(newService);
                    client.agentServiceRegister(newService);
                    newServiceId = newService.getId();
                }
            } catch (Exception ex) {
                // Catching everything keeps the task alive, since an exception thrown from a
                // fixed-rate task cancels its later runs.
                log.error("re register task error with " + ex.getMessage(), ex);
            }
        }

        private void healthCheckRandomValue(NewService newService) {
            String urlStr = newService.getCheck().getHttp();
            try {
                String rdParam = "rd=" + IdUtils.getInstanceRandomValue();

                // Skips the append when the parameter is already present, so repeated
                // re-registrations do not stack it.
                if (!urlStr.contains(rdParam)) {
                    URL httpUrl = new URL(urlStr);
                    // Picks the separator from the existing query: a URL with no query gets ?rd=,
                    // and one with a=1 gets &rd=.
                    if (StringUtils.isBlank(httpUrl.getQuery())) {
                        urlStr = urlStr + "?rd=" + IdUtils.getInstanceRandomValue();
                    } else {
                        urlStr = urlStr + "&rd=" + IdUtils.getInstanceRandomValue();
                    }
                }
            } catch (MalformedURLException e) {
                log.error(e.getMessage(), e);
            }
            // On a malformed URL the original string is written back unchanged.
            newService.getCheck().setHttp(urlStr);
        }

    }

}
